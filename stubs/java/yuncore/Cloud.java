/*
 * Part of the stand-in for the native core "yuncore": the maker's cloud dictionary store. Its
 * catalogue is shipped data (stubs/data/yuncore): dicts.tsv and each dictionary's words, and
 * store.tsv with rows by kind: tab {para, name, order "down"|"time"}, cat {id, name, desc, image},
 * dict {id, cat, pricetype, price, create time}, pub {user, desc}, banner {image, desc}, plan {id,
 * name, desc, price, "title:price,..." services, info}. Its images are served as HTTP
 * /altavel/store/<name>.png; entry pages are the cloud's /altavel/cloud/?id=&k=. What the users do is kept in the table "cloud" {added: {dict:
 * [users]}, ratings: {dict: {user: level}}, comments: {dict: [comments]}, orders: [orders]}.
 * Ops: 1041 tabs, 1042 a tab's list, 1002 categories, 1008 a category's list, 1010 details, 1043
 * add to the library, 1029/1038 online entries, 1014/1015 ratings and comments, 1037 publisher,
 * 1050 plans, BUYSERVICEPAY (orders of a plan, type 4, or of a paid dictionary at its price, type
 * 1; they stay unpaid) and NETQUERYDATA type 3 (the other types go to the op registered before
 * this one, so install() runs last).
 */
package yuncore;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.altavel.mwdao.common.RemwordApp;

/**
 * Registers ops that answer from the shipped catalogue. Each op calls rows(), which keeps the
 * store.tsv rows whose first column names the kind, and dict(), which joins a dict row with its
 * dicts.tsv row, word file, optional MP3s and the table "cloud". Size, voice, the rounded mean
 * rating, the comment count and the download count are therefore worked out on every call. obj()
 * creates a missing object in place, so even reads can add empty entries to "cloud". page() clamps
 * both ends to the list: skip 25 and limit 20 on 30 rows give rows 25 to 29, and skip 40 gives
 * none.
 */
final class Cloud {

	static final String ROOT = "TreeDictRootID";

	static void install() {
		Core.OPS.put(1041, (req, c) -> {
			BasicBSONList l = new BasicBSONList();
			for (String[] t : rows("tab")) {
				l.add(new BasicBSONObject("login", 0).append("default", 0).append("para", Integer.parseInt(t[1]))
						.append("name", t[2]));
			}
			return Core.ok(1).append("list", l);
		});
		Core.OPS.put(1042, (req, c) -> {
			String order = "";
			for (String[] t : rows("tab")) {
				order = t[1].equals(Store.str(req, "type")) ? t[3] : order;
			}
			List<BasicBSONObject> l = dicts(null);
			l.sort(order.equals("down") ? Comparator.comparingInt((BasicBSONObject d) -> -d.getInt("down_count"))
					: Comparator.comparing((BasicBSONObject d) -> d.getString("create_time")).reversed());
			return Core.ok(1).append("list", page(l, 0, l.size()));
		});
		Core.OPS.put(1002, (req, c) -> {
			BasicBSONList l = new BasicBSONList();
			for (String[] t : req.get("parent") == null ? rows("cat") : new ArrayList<String[]>()) {
				l.add(new BasicBSONObject("id", t[1]).append("name", t[2]).append("desc", t[3])
						.append("img2", Library.HOST + "store/" + t[4]).append("img2_md5", Store.md5(t[4]))
						.append("img2att", new BasicBSONObject("w", 240).append("h", 120).append("b", 60).append("m", 3)));
			}
			return Core.ok(1).append("list", l);
		});
		Core.OPS.put(1008, (req, c) -> Core.ok(1).append("list",
				page(dicts(Store.str(req, "type_id")), req.getInt("skip", 0), req.getInt("limit", 20))));
		Core.OPS.put(1010, (req, c) -> {
			BasicBSONObject d = dict(Store.str(req, "dict_id"));
			if (d == null) {
				return Core.error(-200, "该资料已下架");
			}
			int pubnum = 0;
			for (BasicBSONObject o : dicts(null)) {
				pubnum += o.get("user").equals(d.get("user")) ? 1 : 0;
			}
			return Core.ok(1).append("info", d.append("pubnum", "" + pubnum).append("img", 0)
					.append("buy", d.getInt("pricetype") == 0 ? 1 : 0));
		});
		Core.OPS.put(1043, (req, c) -> {
			String id = Store.str(req, "dict_id");
			BasicBSONObject d = dict(id);
			if (Store.user.isEmpty()) {
				return Core.error(-3, "请先登录");
			} else if (d == null) {
				return Core.error(-200, "该资料已下架");
			} else if (d.getInt("pricetype") != 0) {
				return Core.error(-19, "该资料需要购买");
			}
			Library.acquire(id, Store.str(req, "groupid"));
			Store.save("dicts");
			BasicBSONList users = Store.list(obj(Store.table("cloud"), "added"), id);
			if (!users.contains(Store.user)) {
				users.add(Store.user);
				Store.save("cloud");
			}
			return Core.ok(1);
		});
		Core.Op entries = (req, c) -> {
			String id = Store.str(req, "dict_id");
			if (dict(id) == null) {
				return Core.error(-200, "该资料已下架");
			}
			BasicBSONList l = new BasicBSONList();
			for (String[] e : Store.tsv(Store.shipped(id + "/words.tsv"))) {
				l.add(new BasicBSONObject("id", e[0]).append("pid", ROOT).append("name", e[0])
						.append("desc", e[1] + " " + e[2]).append("item_id", e[0]).append("content_url",
								Library.HOST + "cloud/?id=" + id + "&k=" + URLEncoder.encode(e[0], StandardCharsets.UTF_8)));
			}
			return Core.ok(1).append("list", req.getInt("type", 1) == 1 ? l : page(l, req.getInt("skip", 0), req.getInt("limit", 20)));
		};
		Core.OPS.put(1029, entries);
		Core.OPS.put(1038, entries);
		Core.OPS.put(1015, (req, c) -> {
			BasicBSONList all = comments(Store.str(req, "dict_id"));
			return Core.ok(1).append("list", page(all, req.getInt("skip", 0), req.getInt("limit", 20))).append("count", all.size());
		});
		Core.OPS.put(1014, (req, c) -> {
			String id = Store.str(req, "dict_id");
			if (Store.user.isEmpty()) {
				return Core.error(-3, "请先登录");
			} else if (dict(id) == null) {
				return Core.error(-200, "该资料已下架");
			}
			BasicBSONObject cloud = Store.table("cloud");
			obj(obj(cloud, "ratings"), id).put(Store.user, req.getInt("level", 0));
			BasicBSONList all = comments(id);
			if (req.getInt("type", 0) != 1) {
				all.add(0, new BasicBSONObject("index", all.size() + 1).append("user_name", Store.user).append("ct",
						LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
						.append("content", Store.str(req, "content")));
			}
			Store.save("cloud");
			return Core.ok(1).append("count", all.size());
		});
		Core.OPS.put(1037, (req, c) -> {
			String user = Store.str(req, "user");
			BasicBSONObject u = null;
			for (String[] p : rows("pub")) {
				u = p[1].equals(user) ? new BasicBSONObject("des", p[2]).append("avatar", "").append("avatar_md5", "") : u;
			}
			List<BasicBSONObject> l = new ArrayList<>();
			for (BasicBSONObject d : dicts(null)) {
				if (d.get("user").equals(user)) {
					l.add(d);
				}
			}
			return u == null ? Core.error(-1, "没有这个发布者")
					: Core.ok(1).append("user", u).append("list", page(l, req.getInt("skip", 0), req.getInt("limit", 20)));
		});
		Core.OPS.put(1050, (req, c) -> {
			int type = req.getInt("type", 1);
			BasicBSONList l = new BasicBSONList();
			for (String[] p : rows("plan")) {
				BasicBSONList services = new BasicBSONList();
				for (String s : p[5].split(",")) {
					services.add(new BasicBSONObject("title", s.split(":")[0]).append("price", Integer.parseInt(s.split(":")[1])));
				}
				if (type == 3 && p[1].equals(Store.str(req, "id"))) {
					return Core.ok(1).append("services", services).append("price", Integer.parseInt(p[4])).append("info", p[6]);
				}
				l.add(new BasicBSONObject("id", p[1]).append("name", p[2]).append("desc", p[3]).append("task", 1));
			}
			String[] b = rows("banner").get(0);
			return type == 1 ? Core.ok(1).append("logo", Library.HOST + "store/" + b[1]).append("desc", b[2])
					: type == 2 ? Core.ok(1).append("list", l) : Core.error(-1, "没有这个计划");
		});
		Core.OPS.put(RemwordApp.BUYSERVICEPAY, (req, c) -> {
			BasicBSONList orders = Store.list(Store.table("cloud"), "orders");
			if (Store.user.isEmpty()) {
				return Core.error(-3, "请先登录");
			} else if (req.getInt("type", 4) == 5) {
				return Core.error(-1, "订单未付款"); // no order is ever paid: payments answer unpaid
			}
			BasicBSONObject d = req.getInt("type", 4) == 1 ? dict(Store.str(req, "id")) : null; // type 1: a paid dictionary
			if (req.getInt("type", 4) == 1 && (d == null || d.getInt("pricetype") == 0)) {
				return d == null ? Core.error(-200, "该资料已下架") : Core.error(-1, "该资料免费");
			}
			int price = d == null ? 0 : ((BasicBSONObject) ((BasicBSONList) d.get("price")).get(0)).getInt("p");
			String no = String.format(Locale.ROOT, "%s%04d", Store.today().replace("-", ""), orders.size() + 1);
			orders.add(new BasicBSONObject("trade_no", no).append("id", Store.str(req, "id")).append("user", Store.user)
					.append("rel_name", Store.str(req, "rel_name")).append("exam_time", Store.str(req, "exam_time"))
					.append("tlephone", Store.str(req, "tlephone")).append("renewals", req.getInt("renewals", 0))
					.append("price", price).append("paid", 0));
			Store.save("cloud");
			return Core.ok(1).append("trade_no", no).append("price", price);
		});
		Core.Op lookup = Core.OPS.get(RemwordApp.NETQUERYDATA);
		Core.OPS.put(RemwordApp.NETQUERYDATA, (req, c) -> {
			if (req.getInt("type", 0) != 3) {
				return lookup.run(req, c);
			}
			String k = Store.str(req, "key").toLowerCase();
			List<BasicBSONObject> l = new ArrayList<>();
			for (BasicBSONObject d : dicts(null)) {
				if (d.getString("name").toLowerCase().contains(k) || d.getString("desc").toLowerCase().contains(k)) {
					l.add(d);
				}
			}
			int skip = req.getInt("skip", 0), limit = req.getInt("limit", 5);
			return Core.ok(1).append("list", page(l, skip, limit)).append("goon", l.size() > skip + limit ? 1 : 0);
		});
		Core.PAGES.put("store", (seg, q) -> {
			try (InputStream in = seg.length == 2 && seg[1].endsWith(".png") ? Store.shipped(seg[1]) : null) {
				return in == null ? null : new Object[] { "image/png", in.readAllBytes() };
			}
		});
	}

	/** The rows of store.tsv of a kind. */
	static List<String[]> rows(String kind) throws IOException {
		List<String[]> l = new ArrayList<>();
		for (String[] r : Store.tsv(Store.shipped("store.tsv"))) {
			if (r[0].equals(kind)) {
				l.add(r);
			}
		}
		return l;
	}

	/** The store's dictionaries (of a category; null: all) as cards with their details. */
	static List<BasicBSONObject> dicts(String cat) throws IOException {
		List<BasicBSONObject> l = new ArrayList<>();
		for (String[] r : rows("dict")) {
			if (cat == null || r[2].equals(cat)) {
				l.add(dict(r[1]));
			}
		}
		return l;
	}

	/** A store dictionary's card and details, or null. */
	static BasicBSONObject dict(String id) throws IOException {
		for (String[] r : rows("dict")) {
			for (String[] s : r[1].equals(id) ? Store.tsv(Store.shipped("dicts.tsv")) : new ArrayList<String[]>()) {
				if (!s[0].equals(id)) {
					continue;
				}
				List<String[]> words = Store.tsv(Store.shipped(id + "/words.tsv"));
				long size = 0;
				int voice = 0;
				for (String[] e : words) {
					size += String.join("\t", e).getBytes(StandardCharsets.UTF_8).length + 1;
					try (InputStream in = Store.shipped(id + "/" + e[0] + ".mp3")) {
						size += in == null ? 0 : in.readAllBytes().length;
						voice = in == null ? voice : 1;
					}
				}
				BasicBSONObject cloud = Store.table("cloud"), ratings = obj(obj(cloud, "ratings"), id);
				BasicBSONList price = new BasicBSONList();
				price.add(new BasicBSONObject("p", Integer.parseInt(r[4])));
				int level = 0;
				for (String u : ratings.keySet()) {
					level += ratings.getInt(u);
				}
				return new BasicBSONObject("id", id).append("name", s[1]).append("desc", s[2]).append("user", s[3])
						.append("cu", s[3]).append("logo", "").append("logo_md5", "")
						.append("pricetype", Integer.parseInt(r[3]))
						.append("price", price).append("create_time", r[5])
						.append("item_count", words.size())
						.append("size", String.format(Locale.ROOT, "%.1fK", size / 1024.0)).append("voice", voice)
						.append("level", ratings.isEmpty() ? 0 : Math.round((float) level / ratings.size()))
						.append("comment_count", comments(id).size())
						.append("down_count", Store.list(obj(cloud, "added"), id).size());
			}
		}
		return null;
	}

	static BasicBSONList comments(String id) throws IOException {
		return Store.list(obj(Store.table("cloud"), "comments"), id);
	}

	/** The object under key, made (empty) when missing. */
	static BasicBSONObject obj(BasicBSONObject o, String key) {
		if (!(o.get(key) instanceof BasicBSONObject)) {
			o.put(key, new BasicBSONObject());
		}
		return (BasicBSONObject) o.get(key);
	}

	/** Rows skip..skip+limit of a list. */
	static BasicBSONList page(List<?> l, int skip, int limit) {
		BasicBSONList p = new BasicBSONList();
		p.addAll(l.subList(Math.min(skip, l.size()), Math.min(skip + limit, l.size())));
		return p;
	}

	private Cloud() {
	}
}
