/*
 * Stand-in for the app's server, which can't be had here: an HTTP server on 127.0.0.1 that reads
 * Encoder's form, derives the device's key from the device info it is sent as the app derives it,
 * decrypts the request and, as a licence server stand-in, always refuses. Its reply, encrypted for
 * that device, says what it refused. A run points http.proxyHost/http.proxyPort at it.
 */
package ir.ralnotra.plugin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AppServerStub {
	private AppServerStub() {
	}

	/** Starts the server on an ephemeral port of 127.0.0.1 and returns it. */
	public static HttpServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] reply;
			try {
				reply = refuse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
			} catch (Exception e) {
				reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(400, reply.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	static String refuse(String form) throws Exception {
		Map<String, String> fields = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		JSONObject device = new JSONObject(fields.get("device"));
		String deviceId = device.getString("serial") + device.getString("uuid") + Encoder.strSimpleDecode(98, 52, 68, 59);
		String key = Encoder.md5(deviceId).substring(0, 16);
		synchronized (StringCipher.class) {
			StringCipher.setKey(key);
			String request = StringCipher.decrypt(fields.get("data"));
			if (request == null) {
				throw new IllegalArgumentException("data is not encrypted for this device");
			}
			return StringCipher.encrypt(new JSONObject().put("status", "refused")
					.put("refused", new JSONObject(request)).toString());
		}
	}
}
