/*
 * Part of the stand-in for the native core "yuncore": the offline packs. Tables "offdicts" (offline
 * dictionaries), "voices" and "images" (voice and picture packs), each {list: [{id, name, pos}]};
 * a pack's files are in core/packs/<id>. The packs on the cloud are made from the shipped
 * dictionaries (stubs/data/yuncore): for a dictionary X the offline dictionary "oX" (sub-packs 2
 * entries = words.tsv, 3 pictures = <headword>.png, 4 audio = <headword>.mp3), the voice pack "vX"
 * (its MP3s) and the picture pack "pX" (its PNGs). Lists 600/603, 45, 700 and 1052, 1030, 1053;
 * add 1043 (isdict), 601, 51, 701; details 1010; 63 (one file while none of the dictionary is here,
 * else its sub-packs); downloads 23, 46, cancel 24, 54;
 * delete 1024, 50, 702; order through Library's NOTEDICTVSORT; import of pack files 43 (.ycq),
 * 85 (.yce), 49 (.ycm, .ycp) with progress 74. A pack file is a ZIP: "pack.tsv" (id, name) and
 * the pack's files. The ops that installed dictionaries share (1010, 1043, 63, 23, 24, 1024, 43,
 * 85) take a request only when it is about an offline dictionary and hand the others on to the op
 * installed before, so install() runs after the other areas.
 */
package yuncore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

final class Packs {

	private static final String[] TABLE = { "offdicts", "voices", "images" };
	private static final String KINDS = "ovp";
	private static final String[] SUB = { "", "", "词条", "图片", "音频" };
	/** The time (ms) the cloud takes to answer what a dictionary has (63) or to start a download. */
	private static final long CLOUD = 500;
	/** What a shared op answers to hand the request on. */
	private static final BasicBSONObject PASS = new BasicBSONObject();
	/** Packs being downloaded or imported, and those asked to stop. */
	private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet(), STOP = ConcurrentHashMap.newKeySet();

	static void install() {
		Library.SORTED.addAll(List.of(TABLE));
		Core.OPS.put(603, (req, c) -> Core.ok(1));
		for (int k = 0; k < 3; k++) {
			int kind = k;
			Core.OPS.put(new int[] { 600, 45, 700 }[k], (req, c) -> Core.ok(1).append("list", local(kind)));
			Core.OPS.put(new int[] { 1052, 1030, 1053 }[k], (req, c) -> Core.ok(1).append("list", remote(kind)));
		}
		Core.OPS.put(601, (req, c) -> add(Store.str(req, "id"), (BasicBSONObject) req.get("info")));
		Core.Op add = (req, c) -> add(Store.str((BasicBSONObject) req.get("info"), "id"), (BasicBSONObject) req.get("info"));
		Core.OPS.put(51, add);
		Core.OPS.put(701, add);
		Core.OPS.put(50, (req, c) -> delete(Store.str(req, "mp3_id")));
		Core.OPS.put(702, (req, c) -> delete(Store.str(req, "image_id")));
		Core.OPS.put(46, (req, c) -> download(Store.str(req, "mp3_id"), 0, c));
		Core.OPS.put(54, (req, c) -> stop(Store.str(req, "mp3_id")));
		Core.OPS.put(49, (req, c) -> {
			String[] h = head(req); // a file that is no pack: -2, which the import dialog shows
			return h == null || h[0].isEmpty() || KINDS.indexOf(h[0].charAt(0)) < 1 ? Core.error(-2, "不是资源包")
					: req.containsField("goon") ? unpack(req, h, Core.ok(1).append("success", 1), c)
							: Core.ok(1).append("info", new BasicBSONObject("id", h[0]).append("name", h[1]));
		});
		share(1010, (req, c) -> {
			String id = Store.str(req, "dict_id");
			return !id.startsWith("o") || files(id, 0).isEmpty() ? PASS : Core.ok(1).append("info", card(id)
					.append("comment_count", 0).append("down_count", 0).append("create_time", "").append("pubnum", "0")
					.append("buy", 1).append("voice", files(id, 4).isEmpty() ? 0 : 1)
					.append("img", files(id, 3).isEmpty() ? 0 : 1));
		});
		share(1043, (req, c) -> req.getInt("isdict", 0) != 1 ? PASS
				: files(Store.str(req, "dict_id"), 0).isEmpty() ? Core.error(-13, "词典不存在") : Core.ok(1));
		share(63, (req, c) -> {
			String id = Store.str(req, "dict_id");
			if (Store.find(TABLE[0], id) == null) {
				return PASS;
			}
			Store.class.wait(CLOUD); // the cloud's answer; the other connections go on meanwhile
			BasicBSONList l = new BasicBSONList();
			if (bytes(id, 0, true) == 0) { // none of it here: the whole dictionary as one file
				l.add(new BasicBSONObject("id", id).append("size", bytes(id, 0, false)));
				return Core.ok(1).append("files", l);
			}
			for (int t = 2; t < 5; t++) {
				if (!files(id, t).isEmpty()) {
					l.add(new BasicBSONObject("type", t).append("name", SUB[t])
							.append("datalength", (double) bytes(id, t, false)).append("dataoffset", (double) bytes(id, t, true)));
				}
			}
			return Core.ok(1).append("list", l);
		});
		share(23, (req, c) -> Store.find(TABLE[0], Store.str(req, "dict_id")) == null ? PASS
				: download(Store.str(req, "dict_id"), req.containsField("file") ? 0 : req.getInt("type", 0), c));
		share(24, (req, c) -> RUNNING.contains(Store.str(req, "dict_id")) ? stop(Store.str(req, "dict_id")) : PASS);
		share(1024, (req, c) -> Store.find(TABLE[0], Store.str(req, "dict_id")) == null ? PASS
				: delete(Store.str(req, "dict_id")));
		Core.Op imp = (req, c) -> {
			String[] h = head(req);
			String id = Store.str(req, "dict_id");
			if (req.getInt("opt") == 43 ? !Store.str(req, "path").toLowerCase().endsWith(".ycq")
					: Store.find(TABLE[0], id) == null) {
				return PASS;
			} else if (h == null || !h[0].startsWith("o") || req.getInt("opt") == 85 && !h[0].equals(id)) {
				return h == null && req.getInt("opt") == 85 ? Core.error(-1, "不是离线包") : Core.error(-23, "该资源包不属于该词典");
			}
			return req.containsField("goon") ? unpack(req, h, Core.ok(1).append("opt", req.getInt("opt")).append("groupid", "000"), c)
					: Core.ok(1).append("info", new BasicBSONObject("id", h[0]).append("name", h[1]))
							.append("exists", Store.find(TABLE[0], h[0]) == null ? 0 : 1).append("dict_id", h[0])
							.append("name", h[1]);
		};
		share(43, imp);
		share(85, imp);
	}

	/** Puts mine before the op that had opt: it answers PASS to hand a request on. */
	private static void share(int opt, Core.Op mine) {
		Core.Op prev = Core.OPS.get(opt);
		Core.OPS.put(opt, (req, c) -> {
			BasicBSONObject r = mine.run(req, c);
			return r != PASS ? r : prev != null ? prev.run(req, c) : Core.error(-1, "unknown opt " + opt);
		});
	}

	private static int kind(String id) {
		return Math.max(0, KINDS.indexOf(id.isEmpty() ? 'o' : id.charAt(0)));
	}

	private static File dir(String id) {
		return new File(Store.root, "packs/" + id);
	}

	/**
	 * Names of the shipped files of a pack of the cloud (of an offline dictionary: of the sub-pack
	 * type, 0 all), in stubs/data/yuncore/<id without its kind letter>.
	 */
	static List<String> files(String id, int type) throws IOException {
		List<String> l = new ArrayList<>();
		String x = id.isEmpty() ? "" : id.substring(1) + "/";
		boolean dict = id.startsWith("o");
		List<String[]> words = Store.tsv(id.isEmpty() ? null : Store.shipped(x + "words.tsv"));
		if (dict && type % 2 == 0 && type < 3 && !words.isEmpty()) {
			l.add("words.tsv");
		}
		for (String[] e : words) {
			for (String f : new String[] { id.startsWith("v") || dict && type % 4 == 0 ? e[0] + ".mp3" : "",
					id.startsWith("p") || dict && (type == 0 || type == 3) ? e[0] + ".png" : "" }) {
				try (InputStream in = f.isEmpty() ? null : Store.shipped(x + f)) {
					if (in != null) {
						l.add(f);
					}
				}
			}
		}
		return l;
	}

	/** Bytes of the pack's cloud files (of a sub-pack type, 0 all): all of them, or those here. */
	static long bytes(String id, int type, boolean here) throws IOException {
		long n = 0;
		for (String f : files(id, type)) {
			File h = new File(dir(id), f);
			if (!here || h.isFile()) {
				try (InputStream in = Store.shipped(id.substring(1) + "/" + f)) {
					n += in.readAllBytes().length;
				}
			}
		}
		return n;
	}

	private static List<BasicBSONObject> rows(int kind) throws IOException {
		List<BasicBSONObject> l = new ArrayList<>();
		for (Object o : Store.list(Store.table(TABLE[kind]), "list")) {
			l.add((BasicBSONObject) o);
		}
		l.sort(Comparator.comparingInt(d -> d.getInt("pos", 0)));
		return l;
	}

	/** The packs of a kind on the device, with what they hold and what the cloud has more. */
	static BasicBSONList local(int kind) throws IOException {
		BasicBSONList l = new BasicBSONList();
		for (BasicBSONObject r : rows(kind)) {
			String id = r.getString("id");
			String[] here = dir(id).list((d, n) -> !n.endsWith(".part"));
			List<String> all = files(id, 0);
			long total = bytes(id, 0, false), have = bytes(id, 0, true);
			int missing = 0;
			for (String f : all) {
				missing += new File(dir(id), f).isFile() ? 0 : 1;
			}
			BasicBSONObject row = new BasicBSONObject("id", id).append("name", r.get("name"))
					.append("progress", total > 0 ? (double) have / total : 0.0).append("size", "" + total);
			if (kind == 0) {
				File w = new File(dir(id), "words.tsv");
				l.add(row.append("total_count", w.isFile() ? Store.tsv(Files.newInputStream(w.toPath())).size() : 0)
						.append("count", missing));
			} else {
				l.add(row.append("total", here == null ? 0 : here.length).append("count", all.size()));
			}
		}
		return l;
	}

	/** A pack of the cloud as its lists show it. */
	private static BasicBSONObject card(String id) throws IOException {
		for (String[] s : Store.tsv(Store.shipped("dicts.tsv"))) {
			if (s[0].equals(id.substring(1))) {
				String size = String.format(Locale.ROOT, "%.1fM", bytes(id, 0, false) / 1048576.0);
				int kind = kind(id);
				return new BasicBSONObject("id", id).append("name", s[1] + new String[] { "", " 语音包", " 图片包" }[kind])
						.append("desc", s[2]).append("size", size).append("cu", s[3]).append("user", s[3])
						.append("count", kind == 0 ? 0 : files(id, 0).size()).append("url", "").append("pricetype", 0)
						.append("price", new BasicBSONList()).append("level", 0).append("logo", "").append("logo_md5", "")
						.append("item_count", Store.tsv(Store.shipped(s[0] + "/words.tsv")).size());
			}
		}
		return null;
	}

	static BasicBSONList remote(int kind) throws IOException {
		BasicBSONList l = new BasicBSONList();
		for (String[] s : Store.tsv(Store.shipped("dicts.tsv"))) {
			String id = KINDS.charAt(kind) + s[0];
			if (!files(id, 0).isEmpty()) {
				l.add(card(id));
			}
		}
		return l;
	}

	private static BasicBSONObject add(String id, BasicBSONObject info) throws IOException {
		BasicBSONList l = Store.list(Store.table(TABLE[kind(id)]), "list");
		if (id.isEmpty() || info == null) {
			return Core.error(-1, "没有这个资源包");
		} else if (Store.find(TABLE[kind(id)], id) == null) {
			l.add(new BasicBSONObject("id", id).append("name", Store.str(info, "name")).append("pos", l.size()));
			Store.save(TABLE[kind(id)]);
		}
		return Core.ok(1);
	}

	private static BasicBSONObject delete(String id) throws IOException {
		BasicBSONObject r = Store.find(TABLE[kind(id)], id);
		if (r == null) {
			return Core.error(-1, "没有这个资源包");
		}
		Store.list(Store.table(TABLE[kind(id)]), "list").remove(r);
		Store.save(TABLE[kind(id)]);
		File[] files = dir(id).listFiles();
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
		dir(id).delete();
		return Core.ok(1);
	}

	private static BasicBSONObject stop(String id) {
		if (RUNNING.contains(id)) {
			STOP.add(id);
		}
		return Core.ok(1);
	}

	/** Writes in to the file to, whole or not at all. */
	private static void put(InputStream in, File to) throws IOException {
		to.getParentFile().mkdirs();
		File part = new File(to.getPath() + ".part");
		try (InputStream i = in) {
			Files.copy(i, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.move(part.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** One step of a download or import: the pack stops when asked, else takes a while (the network, the disk). */
	private static boolean stopped(String id, Core.Conn c) throws Exception {
		if (STOP.remove(id)) {
			c.send(Core.ok(0));
			return true;
		}
		Thread.sleep(40);
		return false;
	}

	/** Streams the download of a pack (of an offline dictionary's sub-pack type, 0 all) from the cloud, on a thread of its own. */
	private static BasicBSONObject download(String id, int type, Core.Conn c) throws IOException {
		List<String> files = files(id, type);
		long total = bytes(id, type, false);
		File dir = dir(id);
		if (Store.find(TABLE[kind(id)], id) == null || !RUNNING.add(id)) {
			return Core.error(-1, "没有这个资源包");
		}
		STOP.remove(id);
		run(() -> {
			Thread.sleep(CLOUD);
			long done = 0;
			for (String f : files) {
				File to = new File(dir, f);
				if (!to.isFile()) {
					if (stopped(id, c)) {
						return;
					}
					put(Store.shipped(id.substring(1) + "/" + f), to);
				}
				done += to.length();
				c.send(Core.ok(1).append("state", 1).append("step", 1).append("current", (int) done).append("total", (int) total));
			}
			c.send(Core.ok(1).append("state", 0).append("success", 1));
		}, id);
		return null;
	}

	/** The pack file of a request ("path") as {id, name}, null when it is none. */
	private static String[] head(BasicBSONObject req) {
		try (ZipFile z = new ZipFile(Store.str(req, "path"))) {
			String[] h = Store.tsv(z.getInputStream(z.getEntry("pack.tsv"))).get(0);
			return h.length > 1 ? h : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Streams the import of a pack file into the pack h (it joins its list), on a thread of its own; end ends it. */
	private static BasicBSONObject unpack(BasicBSONObject req, String[] h, BasicBSONObject end, Core.Conn c) throws IOException {
		if (!RUNNING.add(h[0])) {
			return Core.error(-1, "正在导入");
		}
		add(h[0], new BasicBSONObject("name", h[1]));
		STOP.remove(h[0]);
		File dir = dir(h[0]);
		boolean dict = req.getInt("opt") != 49;
		String path = Store.str(req, "path");
		run(() -> {
			try (ZipFile z = new ZipFile(path)) {
				List<? extends ZipEntry> l = Collections.list(z.entries());
				long total = 0, done = 0;
				for (ZipEntry e : l) {
					total += e.getSize();
				}
				for (ZipEntry e : l) {
					if (stopped(h[0], c)) {
						return;
					}
					if (!e.getName().equals("pack.tsv")) {
						put(z.getInputStream(e), new File(dir, new File(e.getName()).getName()));
					}
					done += e.getSize();
					c.send(Core.ok(1).append(dict ? "opt" : "state", dict ? 74 : 1).append("step", 2)
							.append("current", (int) done).append("total", (int) total));
				}
			}
			c.send(end);
		}, h[0]);
		return null;
	}

	private interface Work {
		void run() throws Exception;
	}

	private static void run(Work w, String id) {
		Thread t = new Thread(() -> {
			try {
				w.run();
			} catch (Exception e) {
				// the client went away
			} finally {
				RUNNING.remove(id);
				STOP.remove(id);
			}
		}, "yuncore-pack");
		t.setDaemon(true);
		t.start();
	}

	private Packs() {
	}
}
