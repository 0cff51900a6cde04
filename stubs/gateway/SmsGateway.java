/*
 * Small stand-in for the SMS HTTP gateway (sms-gateway.example, not reachable here): takes the
 * adapter's GET with msg and tel, prints what it received and answers with it.
 * Run: java -cp target/classes gateway.SmsGateway [port]   (default 8025)
 */
package gateway;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				int idx = pair.indexOf('=');
				if (idx > 0) query.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
			String tel = query.get("tel"), msg = query.get("msg");
			int status = (tel == null || msg == null) ? 400 : 200;
			String answer = status == 200 ? "OK " + tel + ": " + msg : "ERROR msg and tel are required";
			System.out.println(exchange.getRequestURI().getPath() + " -> " + answer);
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
		});
		server.start();
		System.out.println("SMS gateway stand-in listening on http://127.0.0.1:" + port + "/pullSMS/smssnd.php");
	}
}
