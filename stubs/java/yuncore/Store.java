/*
 * Part of the stand-in for the native core "yuncore": the state all areas share. The device's lives
 * under <path>/core/ (path from the init request, opt 1), the maker's server's (users, cloud,
 * comments, corrections, feedback, orders, version, reports, weibo, tasks) in the server's own
 * folder (see cloud), as one BSON file per table, loaded on first use and written back by save();
 * callers hold the Store.class lock (Core.dispatch takes it).
 * Tables: users {name: password}; settings {key: value}; groups {"1": dict groups, "2": notebook
 * groups, each [{group_id, group_name}]}; dicts {list: [{id, name, desc, user, voice, groupid, pos,
 * read: [words], day, todays: [words], set: {..}}]} with each dictionary's entries in
 * core/dict/<id>/words.tsv (headword, phonetic, meaning) and core/dict/<id>/<headword>.mp3;
 * books {list: [{id, name, groupid, booktype, logo, pos, update, set: {..}, notes: [{dict_id
 * ("own" for the user's own), name, desc, voice, online, ct, et (seconds), level, html}]}]} with
 * attachments in core/files; cloud {list: [notebooks as last synced, see Sync]}; tasks {list: [cloud task rows]}.
 * The shipped sample data (stubs/data/yuncore) is read from the class path or from the project.
 */
package yuncore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

final class Store {

	/** <path>/core while open; null before the init request. */
	static File root;
	/** The maker's server's own folder (system property yuncore.cloud, by default target/cloud), set at the init request. */
	static File cloud;
	/** Tables of the maker's server, kept in its folder: a moved data folder still finds them. */
	private static final List<String> CLOUD = List.of("users", "cloud", "comments", "corrections", "feedback", "orders",
			"version", "reports", "weibo", "tasks");
	/** The signed-in user, "" before login. */
	static String user = "";
	private static final Map<String, BasicBSONObject> TABLES = new HashMap<>();

	static void open(String path) {
		File r = new File(path, "core"), c = new File(System.getProperty("yuncore.cloud", "target/cloud")).getAbsoluteFile();
		r.mkdirs();
		c.mkdirs();
		if (!r.equals(root) || !c.equals(cloud)) {
			TABLES.clear();
			user = "";
		}
		root = r;
		cloud = c;
	}

	static File file(String table) {
		return new File(CLOUD.contains(table) ? cloud : root, table + ".bson");
	}

	static void close() {
		root = null;
		user = "";
		TABLES.clear();
	}

	static BasicBSONObject table(String name) throws IOException {
		BasicBSONObject t = TABLES.get(name);
		if (t == null) {
			File f = file(name);
			t = f.exists() ? (BasicBSONObject) BSON.decode(Files.readAllBytes(f.toPath())) : new BasicBSONObject();
			TABLES.put(name, t);
		}
		return t;
	}

	static List<String> loaded() {
		return new ArrayList<>(TABLES.keySet());
	}

	static void save(String name) throws IOException {
		File tmp = new File(file(name).getParentFile(), name + ".tmp");
		Files.write(tmp.toPath(), BSON.encode(table(name)));
		Files.move(tmp.toPath(), file(name).toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}

	/** The list under key, made (empty) when missing. */
	static BasicBSONList list(BasicBSONObject o, String key) {
		if (!(o.get(key) instanceof BasicBSONList)) {
			o.put(key, new BasicBSONList());
		}
		return (BasicBSONList) o.get(key);
	}

	/** The element of a table's "list" with this id, or null. */
	static BasicBSONObject find(String table, String id) throws IOException {
		for (Object o : list(table(table), "list")) {
			if (((BasicBSONObject) o).getString("id").equals(id)) {
				return (BasicBSONObject) o;
			}
		}
		return null;
	}

	/** The elements of a table's "list", in their order ("pos"). */
	static List<BasicBSONObject> ordered(String table) throws IOException {
		List<BasicBSONObject> l = new ArrayList<>();
		for (Object o : list(table(table), "list")) {
			l.add((BasicBSONObject) o);
		}
		l.sort(Comparator.comparingInt(b -> b.getInt("pos", 0)));
		return l;
	}

	/** Shipped data file (path relative to stubs/data/yuncore), or null. */
	static InputStream shipped(String rel) throws IOException {
		InputStream in = Store.class.getResourceAsStream("/yuncore/" + rel);
		File f = new File("stubs/data/yuncore", rel);
		return in != null ? in : f.isFile() ? new FileInputStream(f) : null;
	}

	/** Tab-separated rows. */
	static List<String[]> tsv(InputStream in) throws IOException {
		List<String[]> rows = new ArrayList<>();
		if (in != null) {
			try (InputStream i = in) {
				for (String l : new String(i.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
					if (!l.isEmpty()) {
						rows.add(l.split("\t"));
					}
				}
			}
		}
		return rows;
	}

	static String today() {
		return LocalDate.now().toString();
	}

	static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The string field, "" when missing. */
	static String str(BasicBSONObject o, String key) {
		Object v = o.get(key);
		return v == null ? "" : v.toString();
	}
}
