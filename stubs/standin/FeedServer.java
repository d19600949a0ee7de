// Stand-in for the two HTTP feeds that CallService polls, answering as the HTTP proxy (http.proxyHost and
// http.proxyPort) whatever host is named: /Social/user_info.php?request_type=user_message&user_name=U gives
// {"count":N}, N the messages held for U; /blog/ gives the posts, newest first.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String body;
		if (exchange.getRequestURI().getPath().equals("/blog/")) {
			body = "{\"posts\":[";
			for (int i = 0; i < posts.size(); i++)
				body += (i > 0 ? "," : "") + "{\"id\":" + (posts.size() - i) + ",\"title\":\"" + posts.get(i) + "\"}";
			body += "]}";
		} else {
			String query = exchange.getRequestURI().getQuery();
			Integer count = messages.get(query.substring(query.indexOf("user_name=") + 10));
			body = "{\"count\":" + (count == null ? 0 : count) + "}";
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
