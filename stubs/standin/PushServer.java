// Stand-in for the push server at ws://URL:5000 that CallService talks to: greets each connection with "hi new usr",
// keeps the logins ("ID;login;..."), telling an older connection of the ID "has login by other user", sends
// "hi sheep" every 3 s, routes "FROM;call;TO" and the like to the connection logged in as TO, relays other text.
package standin;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class PushServer extends WebSocketServer {

	public static final int PORT = 5000;
	private static final List<String> ROUTED = Arrays.asList("call", "hang up", "answer", "hang up ok");

	private final Map<String, WebSocket> logins = new HashMap<String, WebSocket>();
	private final Timer keepalive = new Timer(true);

	public PushServer(int port) {
		super(new InetSocketAddress(port));
	}

	@Override
	public void onStart() {
		keepalive.schedule(new TimerTask() {
			public void run() {
				for (WebSocket conn : connections().toArray(new WebSocket[0]))
					conn.send("hi sheep");
			}
		}, 3000, 3000);
	}

	@Override
	public void stop() throws java.io.IOException, InterruptedException {
		keepalive.cancel();
		super.stop();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.send("hi new usr");
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		System.out.println("push server got: " + message);
		route(conn, message);
	}

	// Routes a text from a connection, or from the console (from is null)
	public void route(WebSocket from, String message) {
		String[] part = message.split(";");
		synchronized (logins) {
			if (from != null && part.length >= 2 && part[1].equals("login")) {
				WebSocket older = logins.put(part[0], from);
				if (older != null && older != from && older.isOpen())
					older.send("has login by other user");
				return;
			}
			if (part.length == 3 && ROUTED.contains(part[1])) {
				WebSocket to = logins.get(part[2]);
				if (to != null && to.isOpen())
					to.send(message);
				return;
			}
		}
		if (!(part.length == 2 && part[1].equals("live")))
			for (WebSocket conn : connections().toArray(new WebSocket[0]))
				if (conn != from)
					conn.send(message);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		synchronized (logins) {
			logins.values().remove(conn);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}
}
