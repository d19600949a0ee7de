// Stand-in for the two HTTP feeds that the app's CallService polls (the real hosts can't be had). It answers
// requests sent to it as an HTTP proxy (http.proxyHost, http.proxyPort), whatever host they name:
// GET /Social/user_info.php?request_type=user_message&user_name=U gives {"count":N}, N the messages held for U;
// GET /blog/?from=push gives the posts, newest first.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedServer implements HttpHandler {

	public static final int PORT = 8080;

	private final Map<String, Integer> messages = new HashMap<String, Integer>();
	private final List<String> posts = new ArrayList<String>();
	private final HttpServer server;

	public FeedServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		System.out.println("feed server on port " + port);
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addMessage(String user) {
		Integer count = messages.get(user);
		messages.put(user, count == null ? 1 : count + 1);
	}

	public synchronized void addPost(String title) {
		posts.add(0, title);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = null;
		synchronized (this) {
			if (path.equals("/Social/user_info.php") && "user_message".equals(param(query, "request_type"))) {
				Integer count = messages.get(param(query, "user_name"));
				body = "{\"count\":" + (count == null ? 0 : count) + "}";
			} else if (path.equals("/blog/")) {
				StringBuilder json = new StringBuilder("{\"posts\":[");
				for (int i = 0; i < posts.size(); i++)
					json.append(i > 0 ? "," : "").append("{\"id\":").append(posts.size() - i)
							.append(",\"title\":\"").append(posts.get(i).replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
				body = json.append("]}").toString();
			}
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "application/json");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String param(String query, String name) throws IOException {
		if (query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
		return null;
	}
}
