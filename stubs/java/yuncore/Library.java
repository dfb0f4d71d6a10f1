/*
 * Part of the stand-in for the native core "yuncore": the dictionaries on the device (table
 * "dicts", see Store). Library list and info (17, 56, PACKET_TYPE_GET_DICT_LIST, 28, 422 groups,
 * 1024 delete, NOTEDICTVSORT), browsing (8 directories, 10, DICT_FILTER, 88 shuffle, 411/412 settings, 69 and
 * RESETDICTTYPE read state), lookup (CHECKLOCALDATA, its warm-up 27, 79 suggestions, search list),
 * entry pages (content URL, 86, HTTP /altavel/dict/?id=&k=), audio (426, PLAYWORD, HTTP
 * /altavel/<dict id>/<md5 of "<dict id>/<headword>">), DOWNLOAD_DICT_ITEM and DOWNUPDATEFILE, 408,
 * IS_REVIEW_FW, CREATESHARE; the cloud side: 63 what is
 * left to download (type 2 entries, 4 audio), 23 download with progress, 24/68 stop, 29, 415 pace,
 * 43/85 import a data file or pack, SYNREADLOG, 1026/1025 comments on an entry (table "comments"
 * {"<dict id>/<headword>": [rows]}). The shipped data in stubs/data/yuncore plays the maker's cloud copy.
 */
package yuncore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.altavel.mwdao.common.RemwordApp;

final class Library {

	static final String HOST = "http://127.0.0.1:8089/altavel/";
	/** Tables whose "list" rows NOTEDICTVSORT orders by "pos". */
	static final List<String> SORTED = new ArrayList<>(List.of("dicts", "books"));
	/** Dictionary settings before the user changes them (opt 411). */
	private static final Object[] DEFAULTS = { "remember_mode", 0, "randnum", 0, "reviewcount", 0, "study_tmpl", 0,
			"order", 0, "reviewtype", 1, "reviewbegin", 0, "reviewend", 0, "readpos", new BasicBSONList(),
			"default_bookid", "" };

	static void install() {
		Core.Op library = (req, c) -> {
			String g = Store.str(req, "groupid");
			BasicBSONList rows = new BasicBSONList();
			List<BasicBSONObject> all = dicts();
			for (BasicBSONObject d : all) {
				if (g.isEmpty() || g.equals("all") || g.equals(d.getString("groupid"))) {
					rows.add(row(d));
				}
			}
			return Core.ok(1).append("dicts", rows).append("total", all.size()).append("groupcount", groups(1).size());
		};
		Core.OPS.put(17, library);
		Core.OPS.put(56, library);
		Core.OPS.put(RemwordApp.PACKET_TYPE_GET_DICT_LIST, library);
		Core.OPS.put(28, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			return d == null ? none() : Core.ok(1).append("info", row(d));
		});
		Core.OPS.put(8, (req, c) -> {
			if (Store.find("dicts", Store.str(req, "dict_id")) == null) {
				return none();
			}
			List<String[]> tree = tree(Store.str(req, "dict_id"));
			BasicBSONList l = new BasicBSONList(); // the directories under parent ("" the top), count: their own
			for (String[] t : tree) {
				if (t[1].equals(Store.str(req, "parent"))) {
					l.add(new BasicBSONObject("id", t[0]).append("name", t[2]).append("desc", t.length > 3 ? t[3] : "")
							.append("type", 1).append("count", (int) tree.stream().filter(x -> x[1].equals(t[0])).count()));
				}
			}
			return Core.ok(1).append("list", l).append("online", 0);
		});
		Core.OPS.put(10, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			if (d == null) {
				return none();
			}
			List<String[]> all = entries(d.getString("id"));
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < all.size(); i++) {
				order.add(i);
			}
			int o = req.getInt("order", 0);
			if (set(d).getInt("order", 0) != o) { // the order the dictionary is browsed in (opt 411 "order")
				set(d).put("order", o);
				Store.save("dicts");
			}
			if (o == 2) {
				Collections.reverse(order);
			} else if (o == 3 && set(d).get("perm") instanceof BasicBSONList) {
				order.clear();
				for (Object i : (BasicBSONList) set(d).get("perm")) {
					order.add((Integer) i);
				}
			}
			for (String[] t : tree(d.getString("id"))) { // a directory's entries
				if (t[0].equals(Store.str(req, "tree_id"))) {
					List<String> words = List.of(t.length > 4 ? t[4].split(",") : new String[0]);
					order.removeIf(i -> !words.contains(all.get(i)[0]));
				}
			}
			int at = req.containsField("pos") ? order.indexOf(req.getInt("pos")) : -1, dir = req.getInt("skip", 1);
			List<Integer> l = dir < 0 ? new ArrayList<>(order.subList(0, Math.max(at, 0)))
					: new ArrayList<>(order.subList(at + 1, order.size()));
			if (dir < 0) {
				Collections.reverse(l);
			}
			int state = req.getInt("state", 2);
			BasicBSONList read = Store.list(d, "read"), rows = new BasicBSONList();
			for (int i : l) {
				if (rows.size() < req.getInt("limit", 20) && (state == 2 || read.contains(all.get(i)[0]) == (state == 1))) {
					BasicBSONObject r = entryRow(d.getString("id"), all.get(i)).append("pos", i);
					r.removeField("content_url"); // BookItemDetail then asks for it, which logs the reading
					rows.add(r);
				}
			}
			return Core.ok(1).append("list", rows);
		});
		Core.OPS.put(RemwordApp.DICT_FILTER, (req, c) -> {
			String id = Store.str(req, "dict_id"), k = Store.str(req, "key").trim().toLowerCase();
			BasicBSONList rows = new BasicBSONList();
			List<String[]> all = entries(id);
			for (int i = 0; i < all.size() && rows.size() < req.getInt("limit", 50); i++) {
				if (!k.isEmpty() && all.get(i)[0].toLowerCase().contains(k)) {
					rows.add(entryRow(id, all.get(i)).append("pos", i));
				}
			}
			return Core.ok(1).append("list", rows);
		});
		Core.OPS.put(411, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			if (d == null) {
				return none();
			}
			BasicBSONObject r = Core.ok(1);
			for (int i = 0; i < DEFAULTS.length; i += 2) {
				r.put((String) DEFAULTS[i], DEFAULTS[i + 1]);
			}
			BasicBSONObject tmpl = tmpl(d.getString("id"));
			if (!tmpl.isEmpty()) {
				r.put("tmplsetting", tmpl); // what the user set (412) comes over it
			}
			r.putAll(set(d).toMap());
			r.removeField("perm");
			int[] p = r.getInt("reviewtype") == 2 ? Tasks.plan(d) : null; // a date range: today's number
			r.put("reviewcount", p == null ? r.get("reviewcount") : p[0]);
			if (Store.user.isEmpty()) {
				r.put("default_bookid", ""); // the signed-in user's setting: with nobody signed in, none
			}
			BasicBSONObject b = Store.find("books", r.getString("default_bookid"));
			return r.append("default_bookname", b == null ? "" : b.getString("name"));
		});
		Core.OPS.put(412, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			if (d == null) {
				return none();
			}
			for (String k : req.keySet()) {
				if (!k.equals("opt") && !k.equals("dict_id")) {
					set(d).put(k, req.get(k));
				}
			}
			Store.save("dicts");
			return Core.ok(1);
		});
		Core.OPS.put(88, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			if (d == null) {
				return none();
			}
			BasicBSONList perm = new BasicBSONList();
			int n = entries(d.getString("id")).size();
			for (int i = 0; i < n; i++) {
				perm.add(i);
			}
			Collections.shuffle(perm);
			set(d).append("perm", perm).append("randnum", 1);
			Store.save("dicts");
			c.send(Core.ok(2).append("opt", 88).append("current", n).append("total", n));
			return Core.ok(1).append("opt", 88);
		});
		Core.OPS.put(69, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			return d == null ? none() : Core.ok(1).append("count", studied(d));
		});
		Core.OPS.put(RemwordApp.RESETDICTTYPE, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			if (d == null) {
				return none();
			}
			d.append("read", new BasicBSONList()).append("todays", new BasicBSONList());
			Store.save("dicts");
			return Core.ok(1);
		});
		Core.OPS.put(1024, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			if (d == null) {
				return none();
			}
			Store.list(Store.table("dicts"), "list").remove(d);
			Store.save("dicts");
			File[] files = dir(d.getString("id")).listFiles();
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
			dir(d.getString("id")).delete();
			return Core.ok(1);
		});
		Core.OPS.put(RemwordApp.NOTEDICTVSORT, (req, c) -> {
			for (Object o : req.get("list") instanceof BasicBSONList ? (BasicBSONList) req.get("list") : new BasicBSONList()) {
				BasicBSONObject p = (BasicBSONObject) o;
				for (String t : SORTED) {
					BasicBSONObject x = Store.find(t, Store.str(p, "id"));
					if (x != null) {
						x.put("pos", p.getInt("pos", 0));
						Store.save(t);
					}
				}
			}
			return Core.ok(1);
		});
		Core.OPS.put(63, (req, c) -> {
			String id = Store.str(req, "dict_id");
			if (Store.find("dicts", id) == null) {
				return none();
			}
			BasicBSONList l = new BasicBSONList();
			for (int t : new int[] { 2, 4 }) {
				long all = size(parts(id, t, true));
				if (t == 2 || all > 0) {
					l.add(new BasicBSONObject("type", t).append("name", t == 2 ? "词条" : "发音").append("datalength", all)
							.append("dataoffset", all - size(missing(id, t))));
				}
			}
			return Core.ok(1).append("list", l);
		});
		Core.OPS.put(23, (req, c) -> {
			String id = Store.str(req, "dict_id");
			int type = req.getInt("type", 2);
			CANCEL.remove(id);
			new Thread(() -> download(id, type, c), "yuncore-download").start();
			return null;
		});
		Core.OPS.put(24, (req, c) -> {
			CANCEL.add(Store.str(req, "dict_id"));
			return Core.ok(1);
		});
		Core.OPS.put(68, (req, c) -> {
			CANCEL.addAll(RUNNING);
			return Core.ok(1);
		});
		Core.OPS.put(29, (req, c) -> Store.find("dicts", Store.str(req, "dict_id")) == null ? none()
				: Core.ok(1).append("count", pending(Store.str(req, "dict_id"))));
		Core.OPS.put(415, (req, c) -> {
			pace = req.getDouble("time", pace);
			return Core.ok(1);
		});
		Core.OPS.put(43, Library::importFile);
		Core.OPS.put(85, Library::importFile);
		Core.OPS.put(RemwordApp.SYNREADLOG, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			return d == null ? none() : Store.user.isEmpty() ? Core.error(-3, "请先登录")
					: Core.ok(1).append("count", Store.list(d, "read").size());
		});
		Core.OPS.put(1026, (req, c) -> {
			BasicBSONList all = comments(req), l = new BasicBSONList();
			for (int i = all.size() - 1 - req.getInt("skip", 0); i >= 0 && l.size() < req.getInt("limit", 10); i--) {
				l.add(all.get(i));
			}
			return Core.ok(1).append("count", all.size()).append("list", l);
		});
		Core.OPS.put(1025, (req, c) -> {
			if (Store.user.isEmpty()) {
				return Core.error(-3, "请先登录");
			}
			if (Store.str(req, "content").trim().isEmpty()) {
				return Core.error(-1, "评论内容不能为空");
			}
			BasicBSONList all = comments(req);
			all.add(new BasicBSONObject("index", all.size() + 1).append("user_name", Store.user)
					.append("ct", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
					.append("content", Store.str(req, "content")).append("level", req.getInt("level", 0)));
			Store.save("comments");
			return Core.ok(1).append("count", all.size());
		});
		Core.OPS.put(422, (req, c) -> Core.ok(1).append("group", req.getInt("type", 1) == 2 ? Notebooks.groups()
				: groups(req.getInt("type", 1))));
		Core.Op lookup = (req, c) -> {
			int skip = req.getInt("skip", 0), limit = req.getInt("limit", 1000);
			String key = Store.str(req, "key").trim();
			return Core.ok(1).append("list", req.getInt("type", 4) == 2 ? Notebooks.lookup(key, skip, limit)
					: lookup(key, skip, limit));
		};
		Core.OPS.put(27, lookup);
		Core.OPS.put(RemwordApp.CHECKLOCALDATA, lookup);
		Core.OPS.put(79, (req, c) -> {
			String key = Store.str(req, "key").trim().toLowerCase();
			TreeSet<String> words = new TreeSet<>();
			for (BasicBSONObject d : dicts()) {
				for (String[] e : entries(d.getString("id"))) {
					if (!key.isEmpty() && e[0].toLowerCase().startsWith(key)) {
						words.add(e[0]);
					}
				}
			}
			BasicBSONList list = new BasicBSONList();
			words.stream().limit(req.getInt("limit", 20)).forEach(list::add);
			return Core.ok(1).append("list", list);
		});
		Core.OPS.put(RemwordApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL, (req, c) -> {
			String did = Store.str(req, "dict_id"), k = Store.str(req, "item_id"), bid = Store.str(req, "book_id");
			if (!bid.isEmpty() && Notebooks.note(bid, did, k) != null) {
				return Core.ok(1).append("content_url", Notebooks.url(bid, did, k));
			}
			String[] e = entry(did, k);
			if (e == null) {
				return Core.error(req.getInt("review", 0) == 1 ? -102 : -7, "本地没有这个词条");
			}
			if (bid.isEmpty() && !req.containsField("review")) {
				read(Store.find("dicts", did), e[0]);
			}
			return Core.ok(1).append("content_url", url(did, e[0]));
		});
		Core.OPS.put(86, (req, c) -> {
			String html = page(Store.str(req, "dict_id"), Store.str(req, "item_id"));
			return html == null ? Core.error(-1, "没有这个词条") : Core.ok(1).append("html", html);
		});
		Core.OPS.put(426, (req, c) -> {
			File f = audio(Store.str(req, "id"), Store.str(req, "md5"));
			if (f == null) {
				return Core.error(-1, "没有这个音频");
			}
			if (req.getInt("write", 0) == 1) {
				File to = new File(Store.str(req, "path"));
				to.getParentFile().mkdirs();
				Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return Core.ok(1);
		});
		Core.OPS.put(RemwordApp.PLAYWORD, (req, c) -> {
			String did = Store.str(req, "dict_id"), w = Store.str(req, "word").trim();
			for (BasicBSONObject d : dicts()) {
				String[] e = did.isEmpty() || did.equals(Notebooks.OWN) || did.equals(d.getString("id")) ? entry(d.getString("id"), w) : null;
				File f = e == null ? null : new File(dir(d.getString("id")), e[0] + ".mp3");
				if (f != null && f.isFile()) {
					return Core.ok(1).append("data", Files.readAllBytes(f.toPath()));
				}
			}
			return Core.error(-1, "没有这个词的发音");
		});
		Core.OPS.put(408, (req, c) -> {
			String url = Store.str(req, "url");
			Object[] p = url.startsWith(HOST) ? Core.page(url.substring(HOST.length() - 9)) : null;
			return p == null ? Core.error(-1, "没有这个图片") : Core.ok(1).append("data", p[1]);
		});
		Core.OPS.put(RemwordApp.DOWNLOAD_DICT_ITEM, (req, c) -> {
			String id = Store.str(req, "dict_id"), k = Store.str(req, "item_id");
			for (String[] e : Store.find("dicts", id) == null || entry(id, k) != null ? new ArrayList<String[]>()
					: Store.tsv(Store.shipped(id + "/words.tsv"))) {
				if (e[0].equalsIgnoreCase(k)) {
					Files.write(new File(dir(id), "words.tsv").toPath(), (String.join("\t", e) + "\n").getBytes(StandardCharsets.UTF_8),
							StandardOpenOption.CREATE, StandardOpenOption.APPEND);
					try (InputStream in = Store.shipped(id + "/" + e[0] + ".mp3")) {
						if (in != null) {
							Files.copy(in, new File(dir(id), e[0] + ".mp3").toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
					return Core.ok(1).append("content_url", url(id, e[0])).append("did", id).append("name", e[0]);
				}
			}
			return Core.error(-1, entry(id, k) != null ? "词条已在本地" : "词典中没有这个词条");
		});
		Core.OPS.put(RemwordApp.DOWNUPDATEFILE, (req, c) -> {
			String url = Store.str(req, "url");
			File to = new File(Store.str(req, "path"));
			c.send(Core.ok(1).append("opt", RemwordApp.DOWNUPDATEFILE)); // taken: the progress and the end follow
			new Thread(() -> {
				int ok = 0, n = 0;
				try {
					Object[] p = url.startsWith(HOST) ? Core.page(url.substring(HOST.length() - 9)) : null;
					byte[] b = p != null ? (byte[]) p[1] : url.startsWith(HOST) ? null : new URL(url).openStream().readAllBytes();
					n = b == null ? 0 : b.length;
					c.send(Core.ok(1).append("opt", 414).append("current", 0).append("total", n));
					if (b != null) {
						to.getParentFile().mkdirs();
						Files.write(to.toPath(), b);
						c.send(Core.ok(1).append("opt", 414).append("current", n).append("total", n));
						ok = 1;
					}
				} catch (Exception e) {
				}
				try {
					c.send((ok == 1 ? Core.ok(1) : Core.error(-1, "下载失败")).append("opt", 413).append("success", ok));
				} catch (IOException e) {
				}
			}, "yuncore-download").start();
			return null;
		});
		Core.OPS.put(RemwordApp.IS_REVIEW_FW, (req, c) -> {
			BasicBSONObject d = Store.find("dicts", Store.str(req, "dict_id"));
			return d == null || set(d).getInt("remember_mode", 0) == 1 ? Core.error(0, "先显示词头") : Core.ok(1);
		});
		Core.OPS.put(RemwordApp.CREATESHARE, (req, c) -> {
			String id = Store.str(req, "dict_id"), k = Store.str(req, "item_id");
			BasicBSONObject n = Notebooks.note(Store.str(req, "book_id"), id, k);
			String[] e = n != null ? new String[] { n.getString("name"), "", Store.str(n, "desc") } : entry(id, k);
			if (e == null) {
				return Core.error(-1, "没有这个词条");
			}
			String desc = (e[1] + " " + e[2]).trim();
			return Core.ok(1).append("name", e[0]).append("desc", desc).append("text", e[0] + " " + desc);
		});
		Core.OPS.put(RemwordApp.GET_SEARCHLIST, (req, c) -> Core.ok(1).append("list", searchList(req.getInt("type", 0))));
		Core.OPS.put(RemwordApp.SET_SEARCHLIST, (req, c) -> {
			Store.table("search").put("" + req.getInt("type", 0), req.get("list") instanceof BasicBSONList ? req.get("list")
					: new BasicBSONList());
			Store.save("search");
			return Core.ok(1);
		});
		Core.PAGES.put("dict", (seg, q) -> {
			String html = page(q.getOrDefault("id", ""), q.getOrDefault("k", ""));
			return html == null ? null : new Object[] { "text/html; charset=utf-8", html.getBytes("UTF-8") };
		});
		Core.PAGES.put("", (seg, q) -> {
			File f = seg.length < 2 ? null : audio(seg[0], seg[1]);
			return f == null ? null : new Object[] { "audio/mpeg", Files.readAllBytes(f.toPath()) };
		});
	}

	/** Seconds between two downloaded parts (opt 415). */
	static double pace = 0.05;
	/** Dictionaries downloading, and those asked to stop (opt 24, 68). */
	static final java.util.Set<String> RUNNING = new TreeSet<>(), CANCEL = new TreeSet<>();

	/** Opt 23: takes a dictionary's missing parts of a type one by one, reporting progress on c. */
	static void download(String id, int type, Core.Conn c) {
		BasicBSONObject end = Core.ok(1).append("state", 0).append("success", 1);
		try {
			long total, done = 0;
			synchronized (Store.class) {
				total = size(missing(id, type));
				RUNNING.add(id);
			}
			while (true) {
				Thread.sleep((long) (pace * 1000));
				synchronized (Store.class) {
					List<Object[]> m = CANCEL.remove(id) ? null : missing(id, type);
					if (m == null || m.isEmpty()) {
						end.put("success", m == null ? 0 : 1);
						break;
					}
					done += ((byte[]) m.get(0)[1]).length;
					fetch(id, type, 1);
					Store.save("dicts");
				}
				c.send(Core.ok(1).append("state", 1).append("step", 1).append("current", (double) done)
						.append("total", (double) total));
			}
		} catch (Exception e) {
			end = Core.error(-1, "下载失败");
		}
		synchronized (Store.class) {
			RUNNING.remove(id);
		}
		try {
			c.send(end);
		} catch (IOException e) {
		}
	}

	/**
	 * Opts 43 and 85: a dictionary data file (.ycd) or an extension pack (.yce) at path. Both are zip
	 * files laid out as the shipped data: "dicts.tsv" with the dictionary's row {id, name, desc,
	 * publisher, group name and expiry (both optional: the group it goes into, "" the default one;
	 * the end of its licence term, "" none)}, then "words.tsv" (.ycd only) and "<headword>.mp3" files. The first request
	 * answers what the file holds; the same request with goon:1 imports it, with progress (opt 74).
	 * A .ycd may carry the dictionary's directory ("tree.tsv") and display template ("tmpl.tsv"), as
	 * the shipped data does.
	 */
	static BasicBSONObject importFile(BasicBSONObject req, Core.Conn c) throws Exception {
		int opt = req.getInt("opt");
		java.util.Map<String, byte[]> files = new java.util.LinkedHashMap<>();
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new FileInputStream(Store.str(req, "path")))) {
			for (java.util.zip.ZipEntry z = in.getNextEntry(); z != null; z = in.getNextEntry()) {
				files.put(z.getName(), in.readAllBytes());
			}
		} catch (IOException e) {
		}
		List<String[]> head = Store.tsv(files.containsKey("dicts.tsv") ? new java.io.ByteArrayInputStream(files.remove("dicts.tsv")) : null);
		if (head.isEmpty() || head.get(0).length < 3 || opt == 43 && !files.containsKey("words.tsv")) {
			return Core.error(-1, "不是词典资料文件");
		}
		String[] s = head.get(0);
		BasicBSONObject d = Store.find("dicts", s[0]);
		if (opt == 85 && !s[0].equals(Store.str(req, "dict_id"))) {
			return Core.error(-23, "该离线资源包不属于该资料");
		}
		if (req.getInt("goon", 0) != 1) {
			return Core.ok(1).append("info", new BasicBSONObject("id", s[0]).append("name", s[1]).append("desc", s[2]))
					.append("exists", d == null ? 0 : 1).append("dict_id", s[0]).append("name", s[1]);
		}
		if (opt == 43) { // the file's data replaces what the dictionary had
			d = record(s, s.length > 4 && !s[4].isEmpty() ? group(1, s[4]) : d == null ? "000" : d.getString("groupid"));
			for (File f : dir(s[0]).listFiles()) {
				f.delete();
			}
			d.put("voice", 0);
		}
		double total = files.size(), n = 0;
		for (java.util.Map.Entry<String, byte[]> f : files.entrySet()) {
			if (opt == 43 || f.getKey().endsWith(".mp3")) {
				Files.write(new File(dir(s[0]), new File(f.getKey()).getName()).toPath(), f.getValue());
				d.put("voice", f.getKey().endsWith(".mp3") ? 1 : d.getInt("voice", 0));
			}
			c.send(Core.ok(1).append("opt", 74).append("current", ++n).append("total", total).append("step", 2));
		}
		Store.save("dicts");
		return Core.ok(1).append("opt", opt).append("groupid", d.getString("groupid"));
	}

	/** The comments on one entry (opts 1025, 1026), oldest first. */
	static BasicBSONList comments(BasicBSONObject req) throws IOException {
		return Store.list(Store.table("comments"), Store.str(req, "dict_id") + "/" + Store.str(req, "key"));
	}

	static BasicBSONObject none() {
		return Core.error(-1, "没有这个词典");
	}

	static BasicBSONObject set(BasicBSONObject d) {
		if (!(d.get("set") instanceof BasicBSONObject)) {
			d.put("set", new BasicBSONObject());
		}
		return (BasicBSONObject) d.get("set");
	}

	/** An entry as lists and lookups show it. */
	static BasicBSONObject entryRow(String id, String[] e) {
		return new BasicBSONObject("name", e[0]).append("desc", e[1] + " " + e[2]).append("content_url", url(id, e[0]))
				.append("mp3url", mp3url(id, e[0]));
	}

	/** Entries the shipped copy (the "cloud") has and this one lacks. */
	static int pending(String id) throws IOException {
		TreeSet<String> have = new TreeSet<>();
		for (String[] e : entries(id)) {
			have.add(e[0]);
		}
		int n = 0;
		for (String[] e : Store.tsv(Store.shipped(id + "/words.tsv"))) {
			n += have.contains(e[0]) ? 0 : 1;
		}
		return n;
	}

	/** Ids of the dictionaries the lookup uses, in order (type 0 library; by default all of it). */
	static BasicBSONList searchList(int type) throws IOException {
		if (Store.table("search").get("" + type) instanceof BasicBSONList) {
			return (BasicBSONList) Store.table("search").get("" + type);
		}
		BasicBSONList l = new BasicBSONList();
		for (BasicBSONObject d : type == 0 ? dicts() : new ArrayList<BasicBSONObject>()) {
			l.add(d.getString("id"));
		}
		return l;
	}

	/** First start: the shipped sample dictionary is in the library. */
	static void seed() throws IOException {
		Store.list(Store.table("dicts"), "list");
		add("sample", "000");
		Store.save("dicts");
	}

	/** Installs a shipped dictionary (stubs/data/yuncore/<id>) into core/dict/<id> and the library. */
	static BasicBSONObject add(String id, String groupid) throws IOException {
		BasicBSONObject d = acquire(id, groupid);
		if (d != null) {
			fetch(id, 2, Integer.MAX_VALUE);
			fetch(id, 4, Integer.MAX_VALUE);
		}
		return d;
	}

	/** Puts a shipped dictionary in the library (or moves it to groupid), without its data; null if none is shipped. */
	static BasicBSONObject acquire(String id, String groupid) throws IOException {
		for (String[] s : Store.tsv(Store.shipped("dicts.tsv"))) {
			if (s[0].equals(id)) {
				BasicBSONObject d = record(s, groupid);
				for (String f : new String[] { "tree.tsv", "tmpl.tsv" }) { // its directory and display template
					try (InputStream in = Store.shipped(id + "/" + f)) {
						if (in != null) {
							Files.copy(in, new File(dir(id), f).toPath(), StandardCopyOption.REPLACE_EXISTING);
						}
					}
				}
				return d;
			}
		}
		return null;
	}

	/** The library's record of the dictionary s = {id, name, desc, publisher}, made when missing. */
	static BasicBSONObject record(String[] s, String groupid) throws IOException {
		dir(s[0]).mkdirs();
		BasicBSONObject d = Store.find("dicts", s[0]);
		if (d == null) {
			BasicBSONList list = Store.list(Store.table("dicts"), "list");
			d = new BasicBSONObject("id", s[0]).append("pos", list.size()).append("read", new BasicBSONList());
			list.add(d);
		}
		return d.append("name", s[1]).append("desc", s[2]).append("user", s.length > 3 ? s[3] : "")
				.append("groupid", groupid).append("expire", s.length > 5 ? s[5] : "");
	}

	/** The shipped rows (type 2) or MP3s (type 4) of a dictionary that it lacks, as {name, bytes} parts. */
	static List<Object[]> missing(String id, int type) throws IOException {
		return parts(id, type, false);
	}

	/** The shipped parts of a type, all of them or only the missing ones. */
	static List<Object[]> parts(String id, int type, boolean all) throws IOException {
		List<Object[]> l = new ArrayList<>();
		for (String[] e : Store.tsv(Store.shipped(id + "/words.tsv"))) {
			if (type == 2 && (all || entry(id, e[0]) == null)) {
				l.add(new Object[] { e[0], (String.join("\t", e) + "\n").getBytes(StandardCharsets.UTF_8) });
			} else if (type == 4 && (all || !new File(dir(id), e[0] + ".mp3").isFile())) {
				try (InputStream in = Store.shipped(id + "/" + e[0] + ".mp3")) {
					if (in != null) {
						l.add(new Object[] { e[0] + ".mp3", in.readAllBytes() });
					}
				}
			}
		}
		return l;
	}

	/** Bytes of parts. */
	static long size(List<Object[]> parts) {
		long n = 0;
		for (Object[] p : parts) {
			n += ((byte[]) p[1]).length;
		}
		return n;
	}

	/** Takes up to n missing parts of a type from the shipped copy; the number taken. */
	static int fetch(String id, int type, int n) throws IOException {
		List<Object[]> parts = missing(id, type);
		int i = 0;
		for (; i < n && i < parts.size(); i++) {
			Object[] p = parts.get(i);
			if (type == 2) {
				Files.write(new File(dir(id), "words.tsv").toPath(), (byte[]) p[1], StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			} else {
				Files.write(new File(dir(id), (String) p[0]).toPath(), (byte[]) p[1]);
				Store.find("dicts", id).put("voice", 1);
			}
		}
		return i;
	}

	/** The library, in its order. */
	static List<BasicBSONObject> dicts() throws IOException {
		return Store.ordered("dicts");
	}

	static BasicBSONList groups(int type) throws IOException {
		BasicBSONList l = Store.list(Store.table("groups"), "" + type);
		if (l.isEmpty()) {
			l.add(new BasicBSONObject("group_id", "000").append("group_name", "默认分组"));
		}
		return l;
	}

	/** The id of the group (type 1 dictionaries, 2 notebooks) with this name, made when missing. */
	static String group(int type, String name) throws IOException {
		BasicBSONList l = groups(type);
		for (Object o : l) {
			if (((BasicBSONObject) o).getString("group_name").equals(name)) {
				return ((BasicBSONObject) o).getString("group_id");
			}
		}
		String id = String.format("%03d", l.size());
		l.add(new BasicBSONObject("group_id", id).append("group_name", name));
		Store.save("groups");
		return id;
	}

	static File dir(String id) {
		return new File(Store.root, "dict/" + id);
	}

	/** Directory rows {id, parent id ("" at the top), name, desc, headwords "a,b" of a leaf} of an installed dictionary. */
	static List<String[]> tree(String id) throws IOException {
		File f = new File(dir(id), "tree.tsv");
		return Store.tsv(f.isFile() ? new FileInputStream(f) : null);
	}

	/**
	 * The display template settings (opt 411 "tmplsetting") of an installed dictionary, from its
	 * tmpl.tsv rows {group key, group name, item, "turn" or "radio", default, the radio's items "a,b"}.
	 */
	static BasicBSONObject tmpl(String id) throws IOException {
		File f = new File(dir(id), "tmpl.tsv");
		BasicBSONObject t = new BasicBSONObject();
		for (String[] r : Store.tsv(f.isFile() ? new FileInputStream(f) : null)) {
			if (!t.containsField(r[0])) {
				t.put(r[0], new BasicBSONObject("name", r[1]));
			}
			BasicBSONList set = new BasicBSONList(), items = new BasicBSONList();
			set.add(Integer.parseInt(r[4]));
			items.addAll(List.of(r.length > 5 ? r[5].split(",") : new String[0]));
			Store.list((BasicBSONObject) t.get(r[0]), "items").add(new BasicBSONObject("name", r[2]).append("type", r[3])
					.append("set", set).append("items", items));
		}
		return t;
	}

	/** {headword, phonetic, meaning} rows of an installed dictionary. */
	static List<String[]> entries(String id) throws IOException {
		File f = new File(dir(id), "words.tsv");
		return Store.tsv(id.isEmpty() || !f.isFile() ? null : new FileInputStream(f));
	}

	static String[] entry(String id, String k) throws IOException {
		for (String[] e : entries(id)) {
			if (e[0].equalsIgnoreCase(k)) {
				return e;
			}
		}
		return null;
	}

	static String url(String id, String k) {
		return HOST + "dict/?id=" + id + "&k=" + URLEncoder.encode(k, StandardCharsets.UTF_8);
	}

	/** The audio URL of an entry, "" when it has none. */
	static String mp3url(String id, String k) {
		return new File(dir(id), k + ".mp3").isFile() ? HOST + id + "/" + Store.md5(id + "/" + k) : "";
	}

	static File audio(String id, String md5) throws IOException {
		for (String[] e : entries(id)) {
			if (Store.md5(id + "/" + e[0]).equals(md5)) {
				File f = new File(dir(id), e[0] + ".mp3");
				return f.isFile() ? f : null;
			}
		}
		return null;
	}

	/** A library row as opt 17 gives it ("size": bytes still to download, as RemwordApp.SDcardNeedSpace reads it). */
	static BasicBSONObject row(BasicBSONObject d) throws IOException {
		String id = d.getString("id");
		return new BasicBSONObject("id", id).append("name", d.get("name")).append("desc", d.get("desc"))
				.append("size", "" + (size(missing(id, 2)) + size(missing(id, 4)))).append("count", pending(id))
				.append("private", 0).append("order", set(d).getInt("order", 0)).append("total_count", entries(id).size())
				.append("read_count", Store.list(d, "read").size()).append("voice", d.getInt("voice", 0))
				.append("user", d.get("user")).append("expire", Store.str(d, "expire")).append("logo", "").append("logo_md5", "");
	}

	/** Marks an entry read, also in today's count. */
	static void read(BasicBSONObject d, String k) throws IOException {
		if (!Store.today().equals(d.get("day"))) {
			d.put("day", Store.today());
			d.put("todays", new BasicBSONList());
		}
		for (BasicBSONList l : new BasicBSONList[] { Store.list(d, "read"), Store.list(d, "todays") }) {
			if (!l.contains(k)) {
				l.add(k);
			}
		}
		Store.save("dicts");
	}

	/** Entries read today in a dictionary. */
	static int studied(BasicBSONObject d) {
		return Store.today().equals(d.get("day")) ? Store.list(d, "todays").size() : 0;
	}

	/** Groups {id, name, voice, items} of entries whose headword starts with key, exact match first. */
	static BasicBSONList lookup(String key, int skip, int limit) throws IOException {
		BasicBSONList list = new BasicBSONList();
		String k = key.toLowerCase();
		for (Object o : key.isEmpty() ? new BasicBSONList() : searchList(0)) {
			String id = (String) o;
			BasicBSONObject d = Store.find("dicts", id);
			if (d == null) {
				continue;
			}
			List<String[]> hits = entries(id).stream().filter(e -> e[0].toLowerCase().startsWith(k))
					.sorted(Comparator.comparing((String[] e) -> !e[0].equalsIgnoreCase(k))
							.thenComparing(e -> e[0].length()).thenComparing(e -> e[0]))
					.skip(skip).limit(limit).collect(Collectors.toList());
			BasicBSONList items = new BasicBSONList();
			for (String[] e : hits) {
				items.add(entryRow(id, e).append("did", id).append("voice", d.getInt("voice", 0)));
			}
			if (!items.isEmpty()) {
				list.add(new BasicBSONObject("id", id).append("name", d.get("name")).append("voice", d.getInt("voice", 0))
						.append("items", items));
			}
		}
		return list;
	}

	/** The HTML page of an entry, as the dictionary's display template is set (412), null when the dictionary has no such entry. */
	static String page(String id, String k) throws IOException {
		String[] e = entry(id, k);
		if (e == null) {
			return null;
		}
		String mp3 = mp3url(id, e[0]);
		BasicBSONObject d = Store.find("dicts", id);
		BasicBSONObject t = set(d).get("tmplsetting") instanceof BasicBSONObject ? (BasicBSONObject) set(d).get("tmplsetting") : tmpl(id);
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(e[0]) + "</title></head><body><h2>" + esc(e[0]) + "</h2><p>" + (option(t, "显示音标", 1) == 1 ? esc(e[1]) : "")
				+ (mp3.isEmpty() ? "" : " <a href=\"" + mp3.replace("http:", "mp3:") + "\">&#9654;</a>") + "</p><p style=\"font-size:"
				+ new String[] { "small", "medium", "large" }[option(t, "释义字号", 1)] + "\">" + Search.links(e[2])
				+ "</p><p style=\"color:gray\">" + esc(Store.str(d, "name")) + "</p></body></html>";
	}

	/** What the display template's option named so is set to (a switch 0 or 1, a choice's index), dflt when it has none. */
	static int option(BasicBSONObject tmpl, String name, int dflt) {
		for (Object g : tmpl.values()) {
			for (Object o : Store.list((BasicBSONObject) g, "items")) {
				if (((BasicBSONObject) o).getString("name").equals(name)) {
					return ((Number) Store.list((BasicBSONObject) o, "set").get(0)).intValue();
				}
			}
		}
		return dflt;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Library() {
	}
}
