/*
 * Part of the stand-in for the native core "yuncore": reviewing notebooks. The review count
 * (GET_BOOK_REVIEW_COUNT), the notes due (et <= now) in one notebook ({book_id}) or in every
 * notebook with review on (booktype 2, {groupid: "all"}); a page of the notes due
 * (GETLIST_REVIEW_NOTE); the grades of a page (EVALUATE_NOTE_LIST, graded as DICTITEMOPT does, see
 * Notebooks.grade); opt 703, a headword's picture from the picture packs and offline dictionaries
 * here (Packs); the text to share after a review (SHAREMEASSAGE) and the binding of the Weibo
 * account it was shared to (WEIBOBIND, table "weibo" {user: uid}).
 */
package yuncore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bson.BasicBSONObject;

import com.altavel.mwdao.common.RemwordApp;

final class Review {

	static void install() {
		Core.OPS.put(RemwordApp.GET_BOOK_REVIEW_COUNT, (req, c) -> {
			int count = 0;
			for (BasicBSONObject b : Notebooks.books()) {
				if (req.containsField("book_id") ? b.getString("id").equals(req.getString("book_id"))
						: b.getInt("booktype", 2) == 2) {
					count += due(b).size();
				}
			}
			return Core.ok(1).append("count", count);
		});
		Core.OPS.put(RemwordApp.GETLIST_REVIEW_NOTE, (req, c) -> {
			BasicBSONObject b = Notebooks.book(req);
			return b == null ? Notebooks.none() : Notebooks.page(b, due(b), req);
		});
		Core.OPS.put(RemwordApp.EVALUATE_NOTE_LIST, (req, c) -> {
			BasicBSONObject b = Notebooks.book(req);
			if (b == null) {
				return Notebooks.none();
			}
			for (Object o : Store.list(req, "list")) {
				BasicBSONObject g = (BasicBSONObject) o, n = Notebooks.note(b, Store.str(g, "did"), Store.str(g, "name"));
				if (n != null) {
					Notebooks.grade(b, n, g.getInt("do_what", 6));
				}
			}
			return Notebooks.saved();
		});
		Core.OPS.put(703, (req, c) -> {
			String png = new File(Store.str(req, "key") + ".png").getName();
			for (String t : new String[] { "images", "offdicts" }) {
				for (Object o : Store.list(Store.table(t), "list")) {
					File f = new File(Store.root, "packs/" + ((BasicBSONObject) o).getString("id") + "/" + png);
					if (f.isFile()) {
						return Core.ok(1).append("data", Files.readAllBytes(f.toPath()));
					}
				}
			}
			return Core.error(0, "没有图片");
		});
		Core.OPS.put(RemwordApp.SHAREMEASSAGE, (req, c) -> Core.ok(1).append("tip",
				Store.user + " 刚在生词本里复习了" + Store.str(req, "para") + "个笔记。"));
		Core.OPS.put(RemwordApp.WEIBOBIND, (req, c) -> {
			Store.table("weibo").put(Store.user, Store.str(req, "uid"));
			Store.save("weibo");
			return Core.ok(1);
		});
	}

	/** The notes of notebook b due now, in their order. */
	static List<BasicBSONObject> due(BasicBSONObject b) {
		long now = System.currentTimeMillis() / 1000;
		List<BasicBSONObject> l = Notebooks.list(b);
		l.removeIf(n -> n.getLong("et", Long.MAX_VALUE) > now);
		return l;
	}

	private Review() {
	}
}
