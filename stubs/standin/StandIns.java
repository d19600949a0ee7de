// Starts the push server and feed stand-ins (see README) and reads their console.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class StandIns {

	public static void main(String[] args) throws Exception {
		PushServer push = new PushServer(PushServer.PORT);
		push.start();
		FeedServer feed = new FeedServer(FeedServer.PORT);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = console.readLine()) != null) {
			if (line.startsWith("message "))
				feed.addMessage(line.substring(8));
			else if (line.startsWith("post "))
				feed.addPost(line.substring(5));
			else if (line.length() > 0)
				push.route(null, line);
		}
		push.stop();
		feed.stop();
	}
}
