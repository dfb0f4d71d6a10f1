/*
 * Part of the stand-in for the native core "yuncore": notebook sync with the maker's cloud, whose
 * copy of each user's notebooks is table "cloud" {list: [{id "<user>/<book id>", name, group (a
 * notebook group's name, "" the default one), notes}]}. Opt 321 brings the user's notebooks that
 * only the cloud holds to the device, in their groups, and marks each notebook with the number of
 * changes between it and its cloud copy ("update");
 * PACKET_TYPE_START_SYNC_BOOK_DATA streams those changes item by item in the steps that have any
 * (1 sending the device's, 2 receiving the cloud's to notes here, 3 receiving notes new here), or
 * with reset:1 the download of the cloud copy over the notebook, then makes the two the same: a
 * note as the device has it, unless the device left it as it was at the last sync ("synced"),
 * then as the cloud has it; INTERRUPT_NOTES_SYNC stops a running stream before it changes anything.
 */
package yuncore;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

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
							.append("notes", copy(Store.list(cb, "notes"))).append("synced", copy(Store.list(cb, "notes")));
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
			int[] steps = reset ? new int[] { 0, 0, cb == null ? 0 : Store.list(cb, "notes").size() } : merge(b, new BasicBSONList());
			String bid = b.getString("id"), user = Store.user;
			RUNNING.put(bid, false);
			Thread t = new Thread(() -> stream(c, bid, user, reset, steps), "yuncore-sync");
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

	/** The steps (1-3) of one notebook that have items to stream, then its final document. */
	private static void stream(Core.Conn c, String bid, String user, boolean reset, int[] steps) {
		try {
			for (int s = 0; s < 3; s++) {
				for (int i = 1; i <= steps[s] && !stopped(bid); i++) {
					c.send(Core.ok(1).append("opt", RemwordApp.PACKET_TYPE_START_SYNC_BOOK_DATA).append("state", 1)
							.append("step", s + 1).append("current", i).append("total", steps[s]));
					Thread.sleep(PACE);
				}
			}
			BasicBSONObject end;
			synchronized (Store.class) {
				BasicBSONObject b = Store.root == null ? null : Store.find("books", bid);
				if (b != null && !RUNNING.getOrDefault(bid, true)) {
					BasicBSONObject cb = cloud(user, bid);
					BasicBSONList notes = new BasicBSONList();
					if (reset) {
						notes = copy(cb == null ? notes : Store.list(cb, "notes"));
					} else {
						merge(b, notes);
						if (cb == null) {
							Store.list(Store.table("cloud"), "list").add(cb = new BasicBSONObject("id", user + "/" + bid));
						}
						cb.append("name", b.get("name")).append("notes", copy(notes));
						Store.save("cloud");
					}
					b.append("notes", notes).append("synced", copy(notes));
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

	/** The changes between notebook b and its cloud copy, in all steps. */
	static int changes(BasicBSONObject b) throws IOException {
		int[] steps = merge(b, new BasicBSONList());
		return steps[0] + steps[1] + steps[2];
	}

	/**
	 * Puts the notes of b and its cloud copy, made the same, into l; answers the items of steps 1-3:
	 * notes the cloud copy takes (a new copy counts one more), notes here that the cloud's change,
	 * notes that only the cloud brings.
	 */
	static int[] merge(BasicBSONObject b, BasicBSONList l) throws IOException {
		BasicBSONObject cb = cloud(Store.user, b.getString("id"));
		Map<String, BasicBSONObject[]> all = new LinkedHashMap<>(); // {here, cloud, at the last sync} of each note
		BasicBSONList[] from = { Notebooks.notes(b), cb == null ? new BasicBSONList() : Store.list(cb, "notes"), Store.list(b, "synced") };
		for (int i = 0; i < 3; i++) {
			for (Object o : from[i]) {
				BasicBSONObject n = (BasicBSONObject) o;
				all.computeIfAbsent(Store.str(n, "dict_id") + "\t" + n.getString("name").toLowerCase(), k -> new BasicBSONObject[3])[i] = n;
			}
		}
		int[] steps = { cb == null ? 1 : 0, 0, 0 };
		for (BasicBSONObject[] n : all.values()) {
			BasicBSONObject to = Objects.equals(n[0], n[2]) ? n[1] : n[0];
			steps[0] += Objects.equals(to, n[1]) ? 0 : 1;
			steps[n[0] == null ? 2 : 1] += Objects.equals(to, n[0]) ? 0 : 1;
			if (to != null) {
				l.add(to);
			}
		}
		return steps;
	}

	private static BasicBSONList copy(BasicBSONList l) {
		return (BasicBSONList) BSON.decode(BSON.encode(new BasicBSONObject("l", l))).get("l");
	}

	private Sync() {
	}
}
