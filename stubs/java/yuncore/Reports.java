/*
 * Stands in for the crash report server that BugReportActivity posts to (RemwordApp.reporturl):
 * an HTTP server on 127.0.0.1:8019, run along with the core, that takes POST /service.php (a
 * deflated BSON report: opt "1021", user_name, detail, error), adds the report to table "reports"
 * (see Store) and answers a BSON {ok: 1}.
 */
package yuncore;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.zip.InflaterInputStream;

import org.bson.BSON;

import com.sun.net.httpserver.HttpServer;

final class Reports {

	private static HttpServer server;

	static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8019), 0);
		server.createContext("/service.php", x -> {
			byte[] report = new InflaterInputStream(x.getRequestBody()).readAllBytes();
			synchronized (Store.class) {
				if (Store.root != null) {
					Store.list(Store.table("reports"), "list").add(BSON.decode(report));
					Store.save("reports");
				}
			}
			byte[] reply = BSON.encode(Core.ok(1));
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		server.start();
	}

	static void stop() {
		server.stop(0);
	}

	private Reports() {
	}
}
