/*
 * Part of the stand-in for the native core "yuncore": opening the database (opt 1), the sign-in
 * stand-in (register accepts a new name, login accepts the users registered here) and the global
 * settings (SET_SYSTEM_SETTING, and RemwordApp's own request for them).
 */
package yuncore;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.bson.BasicBSONObject;

import com.altavel.mwdao.common.RemwordApp;

/**
 * Registers request handlers in Core.OPS that share Store's tables ("users", "settings", "dicts")
 * and the signed-in name in Store.user. Opening with opt 1 seeds the library only when "dicts" has
 * no "list". The settings reply stacks DEFAULTS, then the saved settings, then computed fields
 * such as current_capacity, the byte total of every file under Store.root.
 */
final class Account {

	/** Settings before the user changes them. */
	private static final Object[] DEFAULTS = { "play_count", 1, "play_delay", 1000, "play_switch", 2000,
			"auto_play", 1, "note_autoplay", 1, "getwordplay", 1, "auto_checkdict", 1, "auto_syncbook", 0,
			"auto_downimage", 0, "auto_downsound", 0, "default_book", "" };
	/** Space of an account without VIP, in bytes. */
	private static final long BASE_CAPACITY = 50L << 20;

	static void install() {
		Core.OPS.put(1, (req, c) -> {
			String path = Store.str(req, "path");
			if (path.isEmpty()) {
				return Core.error(-1, "no path");
			}
			Store.open(path);
			if (!Store.table("dicts").containsField("list")) {
				Library.seed();
			}
			return Core.ok(1);
		});
		Core.OPS.put(RemwordApp.USEREGISTER, (req, c) -> {
			String name = Store.str(req, "user_name"), pass = Store.str(req, "password");
			BasicBSONObject users = Store.table("users");
			if (name.isEmpty() || pass.isEmpty()) {
				return Core.error(0, "用户名和密码不能为空");
			}
			if (users.containsField(name)) {
				return Core.error(0, "用户名已被注册");
			}
			users.put(name, pass);
			Store.save("users");
			return Core.ok(1);
		});
		Core.OPS.put(RemwordApp.SAVEDATA, (req, c) -> {
			for (String t : Store.loaded()) {
				Store.save(t);
			}
			return Core.ok(1);
		});
		Core.OPS.put(RemwordApp.REPAIRDATA, (req, c) -> {
			int n = 0;
			for (BasicBSONObject d : Library.dicts()) {
				if (!new File(Library.dir(d.getString("id")), "words.tsv").isFile()
						&& Library.add(d.getString("id"), d.getString("groupid")) != null) {
					n++;
				}
			}
			Store.save("dicts");
			return Core.ok(1).append("count", n);
		});
		Core.OPS.put(RemwordApp.USERLOGIN, (req, c) -> {
			String name = Store.str(req, "user_name");
			if (name.isEmpty() || !Store.str(req, "password").equals(Store.str(Store.table("users"), name))) {
				return Core.error(0, "用户名或密码错误");
			}
			Store.user = name;
			return Core.ok(1).append("user_name", name);
		});
		Core.OPS.put(RemwordApp.GETSYSTEMSETTING, (req, c) -> {
			BasicBSONObject r = Core.ok(1);
			for (int i = 0; i < DEFAULTS.length; i += 2) {
				r.put((String) DEFAULTS[i], DEFAULTS[i + 1]);
			}
			r.putAll(Store.table("settings").toMap());
			if (Store.user.isEmpty()) {
				r.put("default_book", ""); // the signed-in user's setting: with nobody signed in, none
			}
			BasicBSONObject book = Store.find("books", r.getString("default_book"));
			r.put("book_name", book == null ? "" : book.getString("name"));
			r.put("user_email", Store.user);
			r.put("vip_expire", "");
			r.put("base_capacity", BASE_CAPACITY);
			try (Stream<java.nio.file.Path> s = Files.walk(Store.root.toPath())) {
				r.put("current_capacity", s.map(java.nio.file.Path::toFile).filter(File::isFile)
						.mapToLong(File::length).sum());
			}
			return r;
		});
		Core.OPS.put(RemwordApp.SET_SYSTEM_SETTING, (req, c) -> {
			BasicBSONObject s = Store.table("settings");
			for (String k : req.keySet()) {
				if (!k.equals("opt")) {
					s.put(k, req.get(k));
				}
			}
			Store.save("settings");
			return Core.ok(1);
		});
	}

	private Account() {
	}
}
