/*
 * Stand-in for the Ginota SMS gateway's HTTP API, which can't be reached here: a small working gateway
 * on the JDK's com.sun.net.httpserver. It keeps and checks PINs, and delivers a message by printing
 * "SMS to <number>: <text>" and keeping the last text per number (the phone's inbox).
 * Start it by hand: java stubs/ginota/GinotaServer.java [port]   (default 18089)
 */
package ginota;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class GinotaServer {
	public static final Map<String, String> inbox = new ConcurrentHashMap<String, String>();
	private static final Map<String, Pin> pins = new ConcurrentHashMap<String, Pin>();
	private static final AtomicInteger ids = new AtomicInteger();
	private static final SecureRandom random = new SecureRandom();

	private record Pin(String pin, long expiry) {}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
	}

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			byte[] body = answer(exchange.getRequestURI().getPath(), params(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Ginota stand-in on http://localhost:" + port);
		return server;
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : String.valueOf(query).split("&")) {
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
		}
		return params;
	}

	private static String answer(String path, Map<String, String> params) {
		if (params.get("apiKey") == null || params.get("apiSecret") == null) {
			return result(null, null, 0, "1", "Missing apiKey or apiSecret");
		}
		String content = params.get("content");
		switch (path) {
		case "/otp/send":
			String requestId = newId();
			String pin = String.format("%06d", random.nextInt(1000000));
			pins.put(requestId, new Pin(pin, System.currentTimeMillis() + 1000L * Integer.parseInt(params.get("pinValidity"))));
			return result(deliver(params.get("userId"), "Your OTP is " + pin), requestId, 1, "0", "Ok");
		case "/otp/verify":
			Pin kept = pins.get(params.get("requestId"));
			if (kept == null || kept.expiry() < System.currentTimeMillis()) {
				return result(null, params.get("requestId"), 0, "2", "Unknown or expired requestId");
			} else if (!kept.pin().equals(params.get("otp"))) {
				return result(null, params.get("requestId"), 0, "1", "Wrong PIN");
			}
			pins.remove(params.get("requestId"));
			return result(null, params.get("requestId"), 0, "0", "Ok");
		case "/sms/send":
			return result(deliver(params.get("dstAddr"), content), newId(), parts(content), "0", "Ok");
		case "/sms/bulk":
			StringBuilder json = new StringBuilder();
			for (String dstAddr : params.get("dstAddrs").split(",")) {
				json.append(json.length() == 0 ? "[" : ",").append("{dstAddr:\"").append(dstAddr).append("\",")
						.append(result(deliver(dstAddr, content), newId(), parts(content), "0", "Ok").substring(1));
			}
			return json.append("]").toString();
		default:
			return result(null, null, 0, "1", "Unknown path " + path);
		}
	}

	private static String deliver(String mobile, String text) {
		System.out.println("SMS to " + mobile + ": " + text);
		inbox.put(mobile, text);
		return newId();
	}

	private static int parts(String content) {
		return Math.max(1, (content.length() + 159) / 160);
	}

	private static String newId() {
		return String.valueOf(ids.incrementAndGet());
	}

	private static String result(String smsId, String requestId, int totalSms, String statusCode, String statusDesc) {
		return String.format("{smsId:%s,requestId:%s,totalSms:%d,statusCode:\"%s\",statusDesc:\"%s\"}",
				quote(smsId), quote(requestId), totalSms, statusCode, statusDesc);
	}

	private static String quote(String value) {
		return (value == null) ? "null" : "\"" + value + "\"";
	}
}
