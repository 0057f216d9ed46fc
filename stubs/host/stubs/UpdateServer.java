// Stand-in for the update server (www.update.example) and the bill-number server
// (www.game-update.example): one small HTTP server on 127.0.0.1 port 80, which stubs/hosts
// names for both. It publishes one version, tells where that version can be downloaded, serves
// the apk bytes and gives order numbers to bill-number requests whose md5 sign it accepts.
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class UpdateServer {
	/** The version that getversion.php publishes. */
	public static volatile String version = "";
	/** Where the published version is downloaded from; null: the location query fails. */
	public static volatile String location;
	/** The bytes served at any path ending in .apk. */
	public static volatile byte[] apk = new byte[0];
	/** The app key that bill-number requests must be signed with. */
	public static volatile String appKey = "";
	/** Each request received: its URI, then its body if it has one. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer sServer;
	private static int sOrders;

	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			sServer.createContext("/", UpdateServer::answer);
			sServer.start();
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
		requests.add(body.isEmpty() ? uri.toString() : uri + " " + body);
		byte[] reply = null;
		if (path.equals("/android_update/getversion.php")) {
			reply = version.getBytes(UTF_8);
		} else if (path.equals("/android_update/returnlocation.php")) {
			if (location != null && version.equals(param(uri, "version_id")))
				reply = location.getBytes(UTF_8);
		} else if (path.endsWith(".apk")) {
			reply = apk;
		} else if (exchange.getRequestMethod().equals("POST")) {
			reply = billNo(body).getBytes(UTF_8);
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	private static String param(URI uri, String name) {
		for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2 && parts[0].equals(name))
				return URLDecoder.decode(parts[1], UTF_8);
		}
		return null;
	}

	// sign = md5(account_id + type + product_id + server_id + app key)
	private static synchronized String billNo(String body) {
		try {
			JSONObject request = new JSONObject(body);
			String signed = request.getString("account_id") + request.getString("type")
					+ request.getString("product_id") + request.getString("server_id") + appKey;
			byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes(UTF_8));
			if (!String.format("%032x", new BigInteger(1, digest)).equals(request.getString("sign")))
				return "{\"ecode\":\"2\"}";
			return String.format("{\"ecode\":\"0\",\"order\":\"%d%04d\"}", System.currentTimeMillis() / 1000, ++sOrders);
		} catch (Exception e) {
			return "{\"ecode\":\"1\"}";
		}
	}
}
