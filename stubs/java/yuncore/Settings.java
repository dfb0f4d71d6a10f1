/*
 * Part of the stand-in for the native core "yuncore": the version check (SOFTUPDATE, against
 * table "version" {ver, vname, desc, download}: with no such table nothing newer is known), the
 * storage and VIP packages (GETPAYLIST, from the shipped "packages.tsv") and their orders (UPDATEVIPPAYS, table "orders"): no
 * payment ever reaches the replacement, so every order stays unpaid and the capacity stays as it
 * is; and the feedback form (FEEDBACK_PACKET, kept in table "feedback").
 */
package yuncore;

import java.io.IOException;
import java.util.List;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.altavel.mwdao.common.RemwordApp;

final class Settings {

	static void install() {
		Core.OPS.put(RemwordApp.SOFTUPDATE, (req, c) -> {
			BasicBSONObject v = Store.table("version");
			return Core.ok(1).append("version", new BasicBSONObject("update", v.getInt("ver", 0) > req.getInt("ver", 0) ? 1 : 0)
					.append("vname", v.get("vname")).append("desc", v.get("desc")).append("download", v.get("download")));
		});
		Core.OPS.put(RemwordApp.GETPAYLIST, (req, c) -> {
			BasicBSONList list = new BasicBSONList();
			for (String[] p : packages()) { // id, name, price, size in MB (none for VIP by the month)
				list.add(new BasicBSONObject("id", p[0]).append("name", p[1]).append("desc", p[1])
						.append("price", Double.parseDouble(p[2])).append("size", p.length > 3 ? p[3] : ""));
			}
			return Core.ok(1).append("list", list);
		});
		Core.OPS.put(RemwordApp.UPDATEVIPPAYS, (req, c) -> {
			BasicBSONList orders = Store.list(Store.table("orders"), "list");
			String id = Store.str(req, "vip_id");
			if (req.containsField("trade_no")) {
				for (Object o : orders) {
					if (((BasicBSONObject) o).getString("trade_no").equals(Store.str(req, "trade_no"))) {
						return Core.error(0, "订单未付款");
					}
				}
				return Core.error(0, "没有这个订单");
			}
			for (String[] p : packages()) {
				if (p[0].equals(id)) {
					String no = Store.user + "-" + (orders.size() + 1);
					orders.add(new BasicBSONObject("trade_no", no).append("vip_id", id).append("email", Store.str(req, "email"))
							.append("recommend", Store.str(req, "recommend")).append("paid", 0));
					Store.save("orders");
					return Core.ok(1).append("trade_no", no);
				}
			}
			return Core.error(0, "没有这个套餐");
		});
		Core.OPS.put(RemwordApp.FEEDBACK_PACKET, (req, c) -> {
			Store.list(Store.table("feedback"), "list").add(new BasicBSONObject("user", Store.user)
					.append("title", Store.str(req, "title")).append("content", Store.str(req, "content"))
					.append("time", System.currentTimeMillis() / 1000));
			Store.save("feedback");
			return Core.ok(1);
		});
	}

	static List<String[]> packages() throws IOException {
		return Store.tsv(Store.shipped("packages.tsv"));
	}

	private Settings() {
	}
}
