/*
 * Part of the stand-in for the native core "yuncore": today's tasks (LISTTASKDATA) and learning
 * plans (LISTTASKDicts). A plan is kept in the dictionary's "set" (opt 412): "reviewtype" 1 (or 0)
 * learns "reviewcount" entries a day, 2 learns the unread entries between the days of "reviewbegin"
 * and "reviewend" (epoch seconds), evenly over the days left. Tasks: notebooks with review on and
 * notes due (type 1), dictionaries whose plan has begun (type 2), then the rows of table "tasks"
 * (cloud tasks, types 3 and 4).
 */
package yuncore;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.altavel.mwdao.common.RemwordApp;

final class Tasks {

	static void install() {
		Core.OPS.put(RemwordApp.LISTTASKDATA, (req, c) -> {
			BasicBSONList list = new BasicBSONList();
			for (BasicBSONObject b : Notebooks.books()) {
				int due = Review.due(b).size();
				if (b.getInt("booktype", 2) == 2 && due > 0) {
					list.add(new BasicBSONObject("type", 1).append("id", b.get("id")).append("name", b.get("name"))
							.append("rvcount", due).append("info", new BasicBSONObject("id", b.get("id"))
									.append("name", b.get("name"))));
				}
			}
			for (BasicBSONObject d : Library.dicts()) {
				int[] p = plan(d);
				if (p != null && p[3] == 1) {
					list.add(new BasicBSONObject("type", 2).append("info", Library.row(d)).append("reviewcount", p[0])
							.append("studycount", Library.studied(d)));
				}
			}
			list.addAll(Store.list(Store.table("tasks"), "list"));
			return Core.ok(1).append("list", list);
		});
		Core.OPS.put(RemwordApp.LISTTASKDicts, (req, c) -> {
			BasicBSONList list = new BasicBSONList();
			for (BasicBSONObject d : Library.dicts()) {
				int[] p = plan(d);
				int words = Library.entries(d.getString("id")).size();
				BasicBSONObject info = new BasicBSONObject("id", d.get("id")).append("name", d.get("name"));
				if (req.getInt("type", 0) == 1 && p != null) {
					list.add(new BasicBSONObject("info", info.append("logo", "").append("logo_md5", ""))
							.append("reviewcount", p[0]).append("remaindays", p[1]).append("wordcount", words)
							.append("totaldays", p[2]));
				} else if (req.getInt("type", 0) == 0 && p == null) { // dictionaries without a plan to pick
					list.add(new BasicBSONObject("info", info.append("total_count", words)));
				}
			}
			return Core.ok(1).append("list", list);
		});
	}

	/**
	 * A dictionary's plan as {entries today, days left, days in all, 1 when it has begun}, null
	 * when it has none. A date range counts its days from the first to the last; today's number
	 * is what was unread this morning shared over the days left, today included.
	 */
	static int[] plan(BasicBSONObject d) throws IOException {
		BasicBSONObject set = Library.set(d);
		int words = Library.entries(d.getString("id")).size(), left = words - Store.list(d, "read").size();
		if (set.getInt("reviewtype", 1) != 2) {
			int n = set.getInt("reviewcount", 0);
			return n <= 0 ? null : new int[] { n, (left + n - 1) / n, (words + n - 1) / n, 1 };
		}
		LocalDate begin = day(set.getInt("reviewbegin", 0)), end = day(set.getInt("reviewend", 0)), today = LocalDate.now();
		int all = (int) ChronoUnit.DAYS.between(begin, end);
		int days = (int) Math.max(1, ChronoUnit.DAYS.between(today.isAfter(begin) ? today : begin, end));
		int morning = left + Library.studied(d);
		return all <= 0 ? null : new int[] { (morning + days - 1) / days, days, all, today.isBefore(begin) ? 0 : 1 };
	}

	private static LocalDate day(long seconds) {
		return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private Tasks() {
	}
}
