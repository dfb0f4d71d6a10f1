/*
 * Part of the stand-in for the native core "yuncore": the review count (GET_BOOK_REVIEW_COUNT),
 * the notes due (et <= now) in one notebook ({book_id}) or in every notebook with review on
 * (booktype 2, {groupid: "all"}).
 */
package yuncore;

import org.bson.BasicBSONObject;

import com.altavel.mwdao.common.RemwordApp;

final class Review {

	static void install() {
		Core.OPS.put(RemwordApp.GET_BOOK_REVIEW_COUNT, (req, c) -> {
			long now = System.currentTimeMillis() / 1000;
			int count = 0;
			for (BasicBSONObject b : Notebooks.books()) {
				if (req.containsField("book_id") ? b.getString("id").equals(req.getString("book_id"))
						: b.getInt("booktype", 2) == 2) {
					for (Object o : Store.list(b, "notes")) {
						count += ((BasicBSONObject) o).getLong("et", Long.MAX_VALUE) <= now ? 1 : 0;
					}
				}
			}
			return Core.ok(1).append("count", count);
		});
	}

	private Review() {
	}
}
