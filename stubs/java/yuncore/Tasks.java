/*
 * Part of the stand-in for the native core "yuncore": today's tasks (LISTTASKDATA). Notebooks with
 * review on and notes due (type 1), dictionaries with a daily plan (type 2, settings "reviewcount"
 * in the dictionary's "set"), then the rows of table "tasks" (cloud tasks, types 3 and 4).
 */
package yuncore;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.altavel.mwdao.common.RemwordApp;

final class Tasks {

	static void install() {
		Core.OPS.put(RemwordApp.LISTTASKDATA, (req, c) -> {
			BasicBSONList list = new BasicBSONList();
			long now = System.currentTimeMillis() / 1000;
			for (BasicBSONObject b : Notebooks.books()) {
				int due = 0;
				for (Object o : Store.list(b, "notes")) {
					due += ((BasicBSONObject) o).getLong("et", Long.MAX_VALUE) <= now ? 1 : 0;
				}
				if (b.getInt("booktype", 2) == 2 && due > 0) {
					list.add(new BasicBSONObject("type", 1).append("id", b.get("id")).append("name", b.get("name"))
							.append("rvcount", due).append("info", new BasicBSONObject("id", b.get("id"))
									.append("name", b.get("name"))));
				}
			}
			for (BasicBSONObject d : Library.dicts()) {
				BasicBSONObject set = (BasicBSONObject) d.get("set");
				int target = set == null ? 0 : set.getInt("reviewcount", 0);
				if (target > 0) {
					list.add(new BasicBSONObject("type", 2).append("info", Library.row(d)).append("reviewcount", target)
							.append("studycount", Library.studied(d)));
				}
			}
			list.addAll(Store.list(Store.table("tasks"), "list"));
			return Core.ok(1).append("list", list);
		});
	}

	private Tasks() {
	}
}
