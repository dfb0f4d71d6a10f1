/*
 * Part of the stand-in for the native core "yuncore": notebooks and their notes (table "books",
 * see Store). Notebooks are made, renamed, deleted, listed and set up; notes are added from a
 * dictionary entry or written by the user, listed, searched, shown (GET_NOTES_HTML, HTTP
 * /altavel/note/?bid=&id=&k=), edited, moved, deleted and graded; a notebook keeps its review
 * curve ("curve": REVIEWLEVEL/REVIEWTIEMSET) and has its index repaired (ModitfyNoteData). A note
 * is known by its dictionary id (OWN for the user's own) and its name (headword or title).
 */
package yuncore;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.altavel.mwdao.common.RemwordApp;

final class Notebooks {

	/** Notebook settings before the user changes them (GET_NOTES_SETTING). */
	private static final Object[] DEFAULTS = { "note_sort", 1, "remember_type", 0, "defaultview", 1, "reviewplay", 1,
			"listreviewcount", 20, "play_count", 1, "play_delay", 1000, "select_menu", 0 };

	/** The dictionary id of the notes that the user writes. */
	static final String OWN = "own";

	/** Review intervals (seconds) of levels 1-8 before the user changes them (REVIEWLEVEL). */
	private static final long[] CURVE = { 300, 1800, 43200, 86400, 172800, 345600, 604800, 1296000 };

	static void install() {
		Core.OPS.put(RemwordApp.GETBOOKLIST, (req, c) -> {
			if (Store.user.isEmpty()) {
				return Core.error(-100, "请先登录");
			}
			String g = Store.str(req, "groupid");
			BasicBSONList rows = new BasicBSONList();
			for (BasicBSONObject b : books()) {
				if (g.isEmpty() || g.equals("all") || g.equals(b.getString("groupid"))) {
					rows.add(row(b, b.getInt("update", 0)));
				}
			}
			return Core.ok(1).append("books", rows).append("groupcount", groups().size());
		});
		Core.OPS.put(RemwordApp.NOTEBOOKCREATE, (req, c) -> {
			String name = Store.str(req, "name").trim();
			if (name.isEmpty() || named(name) != null) {
				return Core.error(-104, "生词本名称已存在");
			}
			String id = "b" + UUID.randomUUID(); // no other phone of the user gives it: each notebook meets only its own cloud copy
			String g = Store.str(req, "groupid");
			create(id, name, g.isEmpty() || g.equals("all") ? "000" : g, req.getInt("booktype", 2), req.getInt("logo", 1));
			Store.save("books");
			return Core.ok(1).append("id", id);
		});
		Core.OPS.put(RemwordApp.MODIFYNOTENAME, (req, c) -> {
			BasicBSONObject b = book(req), other = named(Store.str(req, "name").trim());
			if (b == null || other != null && other != b || Store.str(req, "name").trim().isEmpty()) {
				return Core.error(-111, "生词本名称已存在");
			}
			b.put("name", Store.str(req, "name").trim());
			return saved();
		});
		Core.OPS.put(RemwordApp.DELNOTE, (req, c) -> {
			BasicBSONObject b = book(req);
			if (b != null && Store.list(Store.table("cloud"), "list").removeIf(o -> ((BasicBSONObject) o).get("id").equals(Store.user + "/" + b.get("id")))) {
				Store.save("cloud"); // deleted on the device, it leaves the user's cloud copy too
			}
			return b == null ? none() : Store.list(Store.table("books"), "list").remove(b) ? saved() : none();
		});
		Core.OPS.put(RemwordApp.GET_BOOK_INFO, (req, c) -> {
			BasicBSONObject b = book(req);
			return b == null ? none() : Core.ok(1).append("info", new BasicBSONObject("id", b.get("id"))
					.append("name", b.get("name")).append("booktype", b.getInt("booktype", 2))
					.append("count", notes(b).size()).append("last_time", Store.str(b, "last_time")));
		});
		Core.OPS.put(RemwordApp.OPENLOCALNOTE, (req, c) -> {
			BasicBSONObject b = book(req);
			if (b == null) {
				return none();
			}
			b.put("booktype", req.getInt("open", 0) == 1 ? 2 : 1);
			return saved();
		});
		Core.OPS.put(RemwordApp.GET_NOTES_SETTING, (req, c) -> {
			BasicBSONObject b = book(req);
			if (b == null) {
				return none();
			}
			BasicBSONObject r = Core.ok(1).append("readpos", new BasicBSONList());
			for (int i = 0; i < DEFAULTS.length; i += 2) {
				r.put((String) DEFAULTS[i], DEFAULTS[i + 1]);
			}
			r.putAll(set(b).toMap());
			return r;
		});
		Core.OPS.put(RemwordApp.SET_NOTES_SETTING, (req, c) -> {
			BasicBSONObject b = book(req);
			if (b == null) {
				return none();
			}
			for (String k : req.keySet()) {
				if (!k.equals("opt") && !k.equals("book_id")) {
					set(b).put(k, req.get(k));
				}
			}
			return saved();
		});
		Core.OPS.put(RemwordApp.PACKET_TYPE_DICT_ITEM_ADD_TO_BOOK, (req, c) -> {
			BasicBSONObject b = book(req);
			String did = Store.str(req, "dict_id"), name = Store.str(req, "name");
			if (b == null || name.isEmpty()) {
				return Core.error(-1, "没有这个生词本");
			}
			if (note(b, did, name) != null) {
				return Core.error(-3, "该词已在生词本中");
			}
			notes(b).add(newNote(did, name, Store.str(req, "desc")).append("voice", req.getInt("voice", 0))
					.append("online", req.getInt("online", 0)));
			return saved();
		});
		Core.OPS.put(RemwordApp.ADDCUSTOMZINE, (req, c) -> {
			BasicBSONObject b = book(req);
			String title = Store.str(req, "title").trim(), html = Store.str(req, "content");
			if (b == null || title.isEmpty()) {
				return Core.error(-1, "没有这个生词本");
			}
			if (note(b, OWN, title) != null) {
				return Core.error(-3, "该笔记已存在");
			}
			String desc = req.containsField("desc") ? Store.str(req, "desc") : summary(html);
			for (Object o : req.get("files") instanceof BasicBSONList ? (BasicBSONList) req.get("files") : new BasicBSONList()) {
				BasicBSONObject f = (BasicBSONObject) o;
				String key = Store.md5(b.get("id") + "/" + title) + "_" + new File(Store.str(f, "path")).getName();
				File to = new File(Store.root, "files/" + key);
				to.getParentFile().mkdirs();
				Files.write(to.toPath(), (byte[]) f.get("data"));
				String src = Library.HOST + "file/" + key;
				html += f.getInt("type", 1) == 2 ? "<p><a href=\"" + src.replace("http:", "mp3:") + "\">&#9654; "
						+ Library.esc(Store.str(f, "name")) + "</a></p>" : "<p><img src=\"" + src + "\"/></p>";
			}
			notes(b).add(newNote(OWN, title, desc.length() > 20 ? desc.substring(0, 20) : desc).append("voice", 0)
					.append("html", html));
			return saved();
		});
		Core.OPS.put(RemwordApp.GET_BOOK_NOTE_DATA, (req, c) -> {
			BasicBSONObject b = book(req);
			return b != null && note(b, OWN, Store.str(req, "item_id")) != null ? Core.ok(1) : Core.error(0, "没有这个笔记");
		});
		Core.OPS.put(RemwordApp.PACKET_TYPE_LIST_NOTE_LIST, (req, c) -> {
			BasicBSONObject b = book(req);
			if (b == null) {
				return none();
			}
			int order = req.getInt("order", 1);
			Comparator<BasicBSONObject> by = Math.abs(order) == 2 ? Comparator.comparing(n -> n.getString("name").toLowerCase())
					: Comparator.comparingLong(n -> n.getLong(Math.abs(order) == 3 ? "level" : Math.abs(order) == 4 ? "et" : "ct", 0));
			List<BasicBSONObject> l = list(b);
			l.sort(order < 0 ? by.reversed() : by);
			return page(b, l, req);
		});
		Core.OPS.put(RemwordApp.NOTES_FILTER, (req, c) -> {
			BasicBSONObject b = book(req);
			if (b == null) {
				return none();
			}
			String k = Store.str(req, "key").trim().toLowerCase();
			List<BasicBSONObject> l = list(b);
			l.removeIf(n -> !n.getString("name").toLowerCase().contains(k) && !Store.str(n, "desc").toLowerCase().contains(k));
			return page(b, l, req);
		});
		Core.OPS.put(RemwordApp.GET_NOTES_HTML, (req, c) -> {
			String html = html(Store.find("books", Store.str(req, "book_id")), Store.str(req, "dict_id"),
					Store.str(req, "item_id"));
			return html == null ? Core.error(-1, "没有这个笔记") : Core.ok(1).append("html", html);
		});
		Core.OPS.put(RemwordApp.SET_NOTES_HTML, (req, c) -> {
			BasicBSONObject b = book(req);
			BasicBSONObject n = b == null ? null : note(b, Store.str(req, "dict_id"), Store.str(req, "old_id"));
			String name = Store.str(req, "item_id").trim();
			if (n == null || name.isEmpty()) {
				return none();
			}
			n.put("name", name);
			if (req.containsField("html")) {
				n.append("html", Store.str(req, "html")).append("desc", summary(Store.str(req, "html")));
			}
			return saved();
		});
		Core.OPS.put(330, (req, c) -> {
			BasicBSONObject from = Store.find("books", Store.str(req, "src_bookid"));
			BasicBSONObject to = Store.find("books", Store.str(req, "des_bookid"));
			String did = Store.str(req, "dict_id"), k = Store.str(req, "item_id");
			BasicBSONObject n = from == null ? null : note(from, did, k);
			if (n == null || to == null) {
				return none();
			}
			if (note(to, did, k) != null) {
				return Core.error(-24, "目标生词本中已有这个笔记");
			}
			notes(from).remove(n);
			notes(to).add(n);
			return saved();
		});
		Core.OPS.put(RemwordApp.DICTITEMOPT, (req, c) -> {
			BasicBSONObject b = book(req);
			BasicBSONObject n = b == null ? null : note(b, Store.str(req, "dict_id"), Store.str(req, "item_id"));
			int what = req.getInt("do_what", 0);
			if (b == null || n == null && what != 1 || what < 1 || what > 6) { // a note moved away is deleted already
				return n == null ? none() : Core.error(-1, "do_what " + what + " not supported");
			}
			if (what == 1) {
				notes(b).remove(n);
			} else {
				grade(b, n, what);
			}
			Store.save("books");
			List<BasicBSONObject> due = Review.due(b);
			return due.isEmpty() ? Core.ok(1) : Core.ok(1).append("info", row(due.get(0)));
		});
		Core.OPS.put(RemwordApp.REVIEWLEVEL, (req, c) -> {
			BasicBSONObject b = book(req);
			return b == null ? none() : Core.ok(1).append("list", curve(b));
		});
		Core.OPS.put(RemwordApp.REVIEWTIEMSET, (req, c) -> {
			BasicBSONObject b = book(req);
			int level = req.getInt("level", 0);
			if (b == null || level < 1 || level > 8 || req.getDouble("time", -1) < 0) {
				return none();
			}
			((BasicBSONObject) curve(b).get(level - 1)).append("time", req.getDouble("time"))
					.append("customize", req.getInt("customize", 0));
			return saved();
		});
		Core.OPS.put(RemwordApp.ModitfyNoteData, (req, c) -> {
			BasicBSONObject b = book(req);
			int opt = RemwordApp.ModitfyNoteData;
			if (b == null || notes(b).isEmpty()) {
				return b == null ? none().append("opt", opt) : Core.ok(1).append("opt", 325);
			}
			c.send(Core.ok(1).append("opt", opt));
			List<BasicBSONObject> l = list(b);
			long now = System.currentTimeMillis() / 1000;
			notes(b).clear();
			for (int i = 0; i < l.size(); i++) { // drops nameless and repeated notes, dates the undated
				BasicBSONObject n = l.get(i);
				if (!Store.str(n, "name").isEmpty() && note(b, Store.str(n, "dict_id"), n.getString("name")) == null) {
					for (String k : new String[] { "ct", "et" }) {
						n.put(k, n.getLong(k, now));
					}
					notes(b).add(n.append("level", n.getInt("level", 0)));
				}
				c.send(Core.ok(1).append("opt", 326).append("current", i + 1).append("total", l.size()));
			}
			Store.save("books");
			return Core.ok(1).append("opt", opt);
		});
		Core.PAGES.put("note", (seg, q) -> {
			String html = html(Store.find("books", q.getOrDefault("bid", "")), q.getOrDefault("id", ""),
					q.getOrDefault("k", ""));
			return html == null ? null : new Object[] { "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8) };
		});
		Core.PAGES.put("file", (seg, q) -> {
			File f = new File(Store.root, "files/" + (seg.length > 1 ? new File(seg[1]).getName() : ""));
			String type = URLConnection.guessContentTypeFromName(f.getName());
			return f.isFile() ? new Object[] { type == null ? "application/octet-stream" : type,
					Files.readAllBytes(f.toPath()) } : null;
		});
	}

	/** The notebooks, in their order. */
	static List<BasicBSONObject> books() throws IOException {
		return Store.ordered("books");
	}

	/** A new notebook in the list. */
	static BasicBSONObject create(String id, String name, String groupid, int booktype, int logo) throws IOException {
		BasicBSONObject t = Store.table("books");
		BasicBSONObject b = new BasicBSONObject("id", id).append("name", name).append("groupid", groupid)
				.append("booktype", booktype).append("logo", logo).append("pos", Store.list(t, "list").size())
				.append("update", 0).append("notes", new BasicBSONList()).append("set", new BasicBSONObject());
		Store.list(t, "list").add(b);
		return b;
	}

	/** The notebook groups that hold notebooks (op 422 type 2). */
	static BasicBSONList groups() throws IOException {
		BasicBSONList l = new BasicBSONList();
		for (Object g : Library.groups(2)) {
			for (BasicBSONObject b : books()) {
				if (b.getString("groupid").equals(((BasicBSONObject) g).getString("group_id")) && !l.contains(g)) {
					l.add(g);
				}
			}
		}
		return l;
	}

	static BasicBSONObject book(BasicBSONObject req) throws IOException {
		return Store.find("books", Store.str(req, "book_id"));
	}

	static BasicBSONObject named(String name) throws IOException {
		for (BasicBSONObject b : books()) {
			if (b.getString("name").equals(name)) {
				return b;
			}
		}
		return null;
	}

	static BasicBSONList notes(BasicBSONObject b) {
		return Store.list(b, "notes");
	}

	static List<BasicBSONObject> list(BasicBSONObject b) {
		List<BasicBSONObject> l = new ArrayList<>();
		for (Object o : notes(b)) {
			l.add((BasicBSONObject) o);
		}
		return l;
	}

	static BasicBSONObject set(BasicBSONObject b) {
		if (!(b.get("set") instanceof BasicBSONObject)) {
			b.put("set", new BasicBSONObject());
		}
		return (BasicBSONObject) b.get("set");
	}

	/** A notebook as the notebook lists show it. */
	static BasicBSONObject row(BasicBSONObject b, int update) {
		return new BasicBSONObject("id", b.get("id")).append("name", b.get("name"))
				.append("booktype", b.getInt("booktype", 2)).append("count", notes(b).size())
				.append("logo", b.getInt("logo", 1)).append("update", update);
	}

	/** The review interval (seconds) of levels 1-8 with the forget/total counts of grades there. */
	static BasicBSONList curve(BasicBSONObject b) {
		BasicBSONList l = Store.list(b, "curve");
		for (int i = l.size(); i < CURVE.length; i++) {
			l.add(new BasicBSONObject("level", i + 1).append("time", (double) CURVE[i]).append("forget", 0)
					.append("total", 0).append("customize", 1));
		}
		return l;
	}

	/**
	 * Grades note n of notebook b (do_what 2 forgot, 3 and 4 remembered, 5 vague, 6 skipped): forgot
	 * goes back to level 1, remembered one level up, vague stays (at least at level 1), skipped
	 * stays; it is due again after the interval of that level. Each grade but a skip counts at the
	 * note's level (forget, total).
	 */
	static void grade(BasicBSONObject b, BasicBSONObject n, int what) {
		int level = n.getInt("level", 0), at = Math.max(1, Math.min(level, 8));
		int next = what == 2 ? 1 : what == 3 || what == 4 ? Math.min(level + 1, 8) : what == 5 ? at : level;
		BasicBSONObject count = (BasicBSONObject) curve(b).get(at - 1);
		if (what != 6) {
			count.put("forget", count.getInt("forget") + (what == 2 ? 1 : 0));
			count.put("total", count.getInt("total") + 1);
		}
		n.put("level", next);
		n.put("et", System.currentTimeMillis() / 1000
				+ (long) ((BasicBSONObject) curve(b).get(Math.max(1, next) - 1)).getDouble("time"));
	}

	static BasicBSONObject saved() throws IOException {
		Store.save("books");
		return Core.ok(1);
	}

	static BasicBSONObject none() {
		return Core.error(-1, "没有这个生词本或笔记");
	}

	/** A note's summary: the text of its HTML (tags dropped, characters written as &#n; or &name; back), its first 20 characters. */
	static String summary(String html) {
		String s = Pattern.compile("&#(\\d+);").matcher(html.replaceAll("<[^>]*>", " "))
				.replaceAll(m -> Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(1))))))
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
		return s.length() > 20 ? s.substring(0, 20) : s;
	}

	/** A new note, due for review now. */
	static BasicBSONObject newNote(String did, String name, String desc) {
		long now = System.currentTimeMillis() / 1000;
		return new BasicBSONObject("dict_id", did).append("name", name).append("desc", desc).append("ct", now)
				.append("et", now).append("level", 0);
	}

	/** The note of entry (or title) k of dictionary did (OWN for the user's own notes) in notebook b, or null. */
	static BasicBSONObject note(BasicBSONObject b, String did, String k) {
		for (Object o : notes(b)) {
			BasicBSONObject n = (BasicBSONObject) o;
			if (Store.str(n, "dict_id").equals(did) && n.getString("name").equalsIgnoreCase(k)) {
				return n;
			}
		}
		return null;
	}

	static BasicBSONObject note(String bid, String did, String k) throws IOException {
		BasicBSONObject b = Store.find("books", bid);
		return b == null ? null : note(b, did, k);
	}

	static String url(String bid, String did, String k) {
		return Library.HOST + "note/?bid=" + bid + "&id=" + did + "&k=" + URLEncoder.encode(k, StandardCharsets.UTF_8);
	}

	static String time(long sec) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(sec * 1000));
	}

	/** A note as the note lists show it. */
	static BasicBSONObject row(BasicBSONObject n) {
		String did = Store.str(n, "dict_id"), name = n.getString("name");
		return new BasicBSONObject("did", did).append("name", name).append("desc", Store.str(n, "desc"))
				.append("voice", n.getInt("voice", 0)).append("mp3url", Library.mp3url(did, name))
				.append("level", n.getInt("level", 0)).append("ct", time(n.getLong("ct", 0)))
				.append("et", time(n.getLong("et", 0)));
	}

	/** The skip/limit page of notes l of notebook b. */
	static BasicBSONObject page(BasicBSONObject b, List<BasicBSONObject> l, BasicBSONObject req) {
		BasicBSONList rows = new BasicBSONList();
		l.stream().skip(req.getInt("skip", 0)).limit(req.getInt("limit", 20)).forEach(n -> rows.add(row(n)));
		return Core.ok(1).append("list", rows).append("total", l.size());
	}

	/** The page of a note: its own HTML, else its dictionary entry's page, else its name and meaning. */
	static String html(BasicBSONObject b, String did, String k) throws IOException {
		BasicBSONObject n = b == null ? null : note(b, did, k);
		if (n == null) {
			return null;
		}
		String page = Library.page(did, n.getString("name")), own = Store.str(n, "html");
		if (own.isEmpty() && page != null || own.contains("<html")) {
			return own.isEmpty() ? page : own;
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<style>head,title{display:block;font-weight:bold}</style><title>" + Library.esc(n.getString("name"))
				+ "</title></head><body>" // the name shows, and the note editor leaves it out
				+ (own.isEmpty() ? "<p>" + Library.esc(Store.str(n, "desc")) + "</p>" : own) + "</body></html>";
	}

	/** Groups {id: notebook id, name, items} of notes whose name starts with key. */
	static BasicBSONList lookup(String key, int skip, int limit) throws IOException {
		BasicBSONList list = new BasicBSONList();
		String k = key.toLowerCase();
		for (BasicBSONObject b : key.isEmpty() ? new ArrayList<BasicBSONObject>() : books()) {
			String bid = b.getString("id");
			BasicBSONList items = new BasicBSONList();
			int s = skip;
			for (BasicBSONObject n : list(b)) {
				if (n.getString("name").toLowerCase().startsWith(k) && s-- <= 0 && items.size() < limit) {
					items.add(row(n).append("content_url", url(bid, Store.str(n, "dict_id"), n.getString("name")))
							.append("bid", bid));
				}
			}
			if (!items.isEmpty()) {
				list.add(new BasicBSONObject("id", bid).append("name", b.get("name")).append("items", items));
			}
		}
		return list;
	}

	private Notebooks() {
	}
}
