/*
 * Part of the stand-in for the native core "yuncore": notebook sync with the maker's cloud, whose
 * copy of each user's notebooks is table "cloud" {list: [{id "<user>/<book id>", name, group (a
 * notebook group's name, "" the default one), notes}]}. Opt 321 brings the user's notebooks that
 * only the cloud holds to the device, in their groups, and marks each notebook with the number of
 * changes between it and its cloud copy ("update");
 * PACKET_TYPE_START_SYNC_BOOK_DATA streams the upload of those changes (or, with reset:1, the
 * download of the cloud copy over the notebook) item by item, then makes the two the same;
 * INTERRUPT_NOTES_SYNC stops a running stream before it changes anything.
 */
package yuncore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import com.altavel.mwdao.common.RemwordApp;

final class Sync {

	/** The time one streamed item takes, as over a network. */
	private static final long PACE = 150;
	/** Notebooks whose stream runs, true once it is asked to stop. */
	private static final Map<String, Boolean> RUNNING = new HashMap<>();

	static void install() {
		Core.OPS.put(321, (req, c) -> {
			String g = Store.str(req, "groupid");
			for (Object o : Store.list(Store.table("cloud"), "list")) { // the user's notebooks only the cloud has come here
				BasicBSONObject cb = (BasicBSONObject) o;
				String bid = cb.getString("id").substring(cb.getString("id").indexOf('/') + 1), group = Store.str(cb, "group");
				if (cb.getString("id").equals(Store.user + "/" + bid) && Store.find("books", bid) == null) {
					Notebooks.create(bid, cb.getString("name"), group.isEmpty() ? "000" : Library.group(2, group), 2, 1)
							.put("notes", copy(Store.list(cb, "notes")));
				}
			}
			BasicBSONList rows = new BasicBSONList();
			for (BasicBSONObject b : Notebooks.books()) {
				b.put("update", changes(b));
				if (g.isEmpty() || g.equals("all") || g.equals(b.getString("groupid"))) {
					rows.add(Notebooks.row(b, b.getInt("update")));
				}
			}
			Store.save("books");
			return Core.ok(1).append("books", rows);
		});
		Core.OPS.put(RemwordApp.PACKET_TYPE_START_SYNC_BOOK_DATA, (req, c) -> {
			BasicBSONObject b = Notebooks.book(req), cb = b == null ? null : cloud(Store.user, b.getString("id"));
			if (b == null) {
				return Notebooks.none().append("opt", 306);
			}
			boolean reset = req.getInt("reset", 0) == 1;
			int total = !reset ? changes(b) : cb == null ? 0 : Store.list(cb, "notes").size();
			String bid = b.getString("id"), user = Store.user;
			RUNNING.put(bid, false);
			Thread t = new Thread(() -> stream(c, bid, user, reset, total), "yuncore-sync");
			t.setDaemon(true);
			t.start();
			return null;
		});
		Core.OPS.put(RemwordApp.INTERRUPT_NOTES_SYNC, (req, c) -> {
			String bid = Store.str(req, "book_id");
			if (!RUNNING.containsKey(bid)) {
				return Core.error(0, "没有在同步").append("opt", RemwordApp.INTERRUPT_NOTES_SYNC);
			}
			RUNNING.put(bid, true);
			return Core.ok(1).append("opt", RemwordApp.INTERRUPT_NOTES_SYNC);
		});
	}

	/** Step 1 (sending changes) or 3 (receiving notes) of one notebook, then its final document. */
	private static void stream(Core.Conn c, String bid, String user, boolean reset, int total) {
		try {
			for (int i = 1; i <= total && !stopped(bid); i++) {
				c.send(Core.ok(1).append("opt", RemwordApp.PACKET_TYPE_START_SYNC_BOOK_DATA).append("state", 1)
						.append("step", reset ? 3 : 1).append("current", i).append("total", total));
				Thread.sleep(PACE);
			}
			BasicBSONObject end;
			synchronized (Store.class) {
				BasicBSONObject b = Store.root == null ? null : Store.find("books", bid);
				if (b != null && !RUNNING.getOrDefault(bid, true)) {
					BasicBSONObject cb = cloud(user, bid);
					if (reset) {
						b.put("notes", copy(cb == null ? new BasicBSONList() : Store.list(cb, "notes")));
					} else {
						if (cb == null) {
							Store.list(Store.table("cloud"), "list").add(cb = new BasicBSONObject("id", user + "/" + bid));
						}
						cb.append("name", b.get("name")).append("notes", copy(Notebooks.notes(b)));
						Store.save("cloud");
					}
					b.append("update", 0).append("last_time", Notebooks.time(System.currentTimeMillis() / 1000));
					Store.save("books");
				}
				RUNNING.remove(bid);
				int n = b == null ? 0 : Notebooks.notes(b).size();
				end = Core.ok(1).append("opt", 306).append("state", 0).append("current", n).append("total", n);
			}
			c.send(end);
		} catch (IOException | InterruptedException e) {
			synchronized (Store.class) {
				RUNNING.remove(bid);
			}
		}
	}

	private static boolean stopped(String bid) {
		synchronized (Store.class) {
			return RUNNING.getOrDefault(bid, true);
		}
	}

	static BasicBSONObject cloud(String user, String bid) throws IOException {
		return Store.find("cloud", user + "/" + bid);
	}

	/** Notes added or changed since the cloud copy, and notes gone from it; a new notebook counts one. */
	static int changes(BasicBSONObject b) throws IOException {
		BasicBSONObject cb = cloud(Store.user, b.getString("id"));
		BasicBSONList cloud = cb == null ? new BasicBSONList() : Store.list(cb, "notes");
		int n = cb == null ? 1 : 0;
		for (Object o : Notebooks.notes(b)) {
			n += cloud.contains(o) ? 0 : 1;
		}
		for (Object o : cloud) {
			BasicBSONObject x = (BasicBSONObject) o;
			n += Notebooks.note(b, Store.str(x, "dict_id"), x.getString("name")) == null ? 1 : 0;
		}
		return n;
	}

	private static BasicBSONList copy(BasicBSONList l) {
		return (BasicBSONList) BSON.decode(BSON.encode(new BasicBSONObject("l", l))).get("l");
	}

	private Sync() {
	}
}
