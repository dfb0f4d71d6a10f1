/*
 * Stands in for the app's native core "yuncore" (started through com.altavel.libs.MainIni, see
 * stubs/native/yuncore.c): a server on 127.0.0.1:8089. A connection that starts with the ASCII
 * "BSON" carries requests ("BSON" + one BSON document each) answered by BSON documents with an
 * int "ok" (and a string "error" when it is not 1); any other connection is one HTTP GET for the
 * /altavel/... pages and audio. Ops are looked up by "opt" in OPS, filled by one class per area
 * (Account, Library, Notebooks, Search, Sync, Tasks); all of them share the state kept by Store.
 */
package yuncore;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public final class Core {

	/**
	 * One request; the reply it returns is sent, null sends nothing. It runs on the connection's
	 * reader under the Store lock, so an op that streams hands its work to a thread of its own.
	 */
	interface Op {
		BasicBSONObject run(BasicBSONObject req, Conn conn) throws Exception;
	}

	/** One HTTP page: seg is the path after /altavel/ split at '/', q the decoded query. Null = 404. */
	interface Page {
		Object[] get(String[] seg, Map<String, String> q) throws Exception; // {content type, byte[] body}
	}

	static final Map<Integer, Op> OPS = new HashMap<>();
	/** Pages by the first segment after /altavel/; "" takes the rest (audio /altavel/<id>/<md5>). */
	static final Map<String, Page> PAGES = new HashMap<>();
	private static final Set<Socket> SOCKETS = new HashSet<>();
	private static ServerSocket server;

	static {
		Account.install();
		Library.install();
		Notebooks.install();
		Search.install();
		Sync.install();
		Tasks.install();
		Review.install();
		Settings.install();
		Cloud.install();
		Packs.install(); // last: it hands on the requests of the ops it shares
	}

	/** Starts the server; does nothing while it runs. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress("127.0.0.1", 8089));
		server = s;
		Reports.start();
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket c = s.accept();
					synchronized (SOCKETS) {
						SOCKETS.add(c);
					}
					Thread ct = new Thread(() -> serve(c), "yuncore-conn");
					ct.setDaemon(true);
					ct.start();
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "yuncore");
		t.setDaemon(true);
		t.start();
	}

	/** Stops the server, closes its connections and forgets the opened database. */
	public static synchronized void stop() {
		if (server == null) {
			return;
		}
		try {
			server.close();
		} catch (IOException e) {
		}
		server = null;
		Reports.stop();
		synchronized (SOCKETS) {
			for (Socket c : SOCKETS) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
			SOCKETS.clear();
		}
		synchronized (Store.class) {
			Store.close();
		}
	}

	static BasicBSONObject ok(int ok) {
		return new BasicBSONObject("ok", ok);
	}

	static BasicBSONObject error(int ok, String error) {
		return ok(ok).append("error", error);
	}

	/** One BSON connection: replies and streamed documents go out through send, each in one piece. */
	static final class Conn {
		private final OutputStream out;

		Conn(OutputStream out) {
			this.out = out;
		}

		void send(BasicBSONObject doc) throws IOException {
			byte[] b = BSON.encode(doc);
			synchronized (out) {
				out.write(b);
				out.flush();
			}
		}
	}

	private static void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[4];
			in.readFully(head);
			if (!"BSON".equals(new String(head, StandardCharsets.ISO_8859_1))) {
				http(new String(head, StandardCharsets.ISO_8859_1), in, out);
				return;
			}
			Conn conn = new Conn(out);
			while (true) {
				in.readFully(head);
				int len = (head[0] & 255) | (head[1] & 255) << 8 | (head[2] & 255) << 16 | (head[3] & 255) << 24;
				byte[] doc = new byte[len];
				System.arraycopy(head, 0, doc, 0, 4);
				in.readFully(doc, 4, len - 4);
				BasicBSONObject reply = dispatch((BasicBSONObject) BSON.decode(doc), conn);
				if (reply != null) {
					conn.send(reply);
				}
				if (in.read() < 0) {
					break; // the client closed
				}
				in.readFully(head, 1, 3); // the rest of the next "BSON"
			}
		} catch (IOException e) {
			// the client closed or stop() closed the socket
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
			synchronized (SOCKETS) {
				SOCKETS.remove(s);
			}
		}
	}

	static BasicBSONObject dispatch(BasicBSONObject req, Conn conn) {
		if (!req.containsField("opt")) {
			return error(-1, "no opt");
		}
		int opt = req.getInt("opt");
		Op op = OPS.get(opt);
		if (op == null) {
			return error(-1, "unknown opt " + opt);
		}
		synchronized (Store.class) {
			if (Store.root == null && opt != 1) {
				return error(-1, "Database is not open");
			}
			try {
				return op.run(req, conn);
			} catch (Exception e) {
				return error(-1, "opt " + opt + ": " + e);
			}
		}
	}

	/** The page at path ("/altavel/..." with its query) as {content type, byte[] body}, or null. */
	static Object[] page(String path) throws IOException {
		Map<String, String> q = new HashMap<>();
		int i = path.indexOf('?');
		if (i >= 0) {
			for (String kv : path.substring(i + 1).split("&")) {
				int e = kv.indexOf('=');
				if (e > 0) {
					q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
				}
			}
			path = path.substring(0, i);
		}
		if (!path.startsWith("/altavel/")) {
			return null;
		}
		String[] seg = URLDecoder.decode(path.substring(9), "UTF-8").split("/");
		Page p = PAGES.containsKey(seg[0]) ? PAGES.get(seg[0]) : PAGES.get("");
		synchronized (Store.class) {
			try {
				return Store.root == null ? null : p.get(seg, q);
			} catch (Exception e) {
				return null;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private static void http(String head, DataInputStream in, OutputStream out) throws IOException {
		String[] line = (head + in.readLine()).split(" ");
		String range = null;
		for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
			if (h.toLowerCase().startsWith("range:")) {
				range = h.substring(6).trim();
			}
		}
		Object[] page = page(line.length > 1 ? line[1] : "/");
		String status = "200 OK";
		byte[] body = page == null ? "Not found".getBytes() : (byte[]) page[1];
		int from = 0, to = body.length;
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
		if (page != null && m != null && m.matches() && !m.group(1).isEmpty()) {
			from = Math.min(Integer.parseInt(m.group(1)), to);
			to = m.group(2).isEmpty() ? to : Math.min(Integer.parseInt(m.group(2)) + 1, to);
			status = "206 Partial Content\r\nContent-Range: bytes " + from + "-" + (to - 1) + "/" + body.length;
		}
		String h = "HTTP/1.1 " + (page == null ? "404 Not Found" : status) + "\r\nContent-Type: "
				+ (page == null ? "text/plain" : page[0]) + "\r\nContent-Length: " + (to - from)
				+ "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n";
		out.write(h.getBytes(StandardCharsets.ISO_8859_1));
		if (!"HEAD".equals(line[0])) {
			out.write(body, from, to - from);
		}
		out.flush();
	}
}
