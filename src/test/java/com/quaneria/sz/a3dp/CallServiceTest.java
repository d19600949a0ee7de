/*
 * Tests CallService and its alarm and screen receivers under Robolectric, against a WebSocket
 * server and an HTTP feed server that are started before each test and stopped after it. Texts the
 * socket server receives and paths the feed server serves are queued, and tests wait on those
 * queues, on the service's last foreground notice or on started activities, each with a bounded
 * poll. Most tests first bring the app up through AppHost, save an ID and server URL through the
 * page bridge, close the app and wait for the service's background login. They then route messages
 * through the socket server and check the service's replies, notices and launches.
 */
package com.quaneria.sz.a3dp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.*;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.*;

// The background service and its receivers, through the real CallService talking to the stand-ins on 127.0.0.1
// (the test JVM's http.proxyHost points the feeds at FeedServer).
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

	/**
	 * Each text message the socket server receives, in arrival order; tests read it through next.
	 */
	private final BlockingQueue<String> pushGot = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> feedGot = new LinkedBlockingQueue<String>();
	private PushServer push;
	private FeedServer feed;
	private Application app;
	private ActivityController<MainActivity> main;
	private CallService service;
	/**
	 * While true, the feed answers every request with a body that is not JSON; volatile because
	 * the server thread reads it while the test thread sets it.
	 */
	private volatile boolean feedBusy;
	/**
	 * Opened by the socket server's onStart, so setup can wait until it listens.
	 */
	private final CountDownLatch pushStarted = new CountDownLatch(1);

	@Before
	public void startStandIns() throws Exception {
		app = RuntimeEnvironment.getApplication();
		push = new PushServer(PushServer.PORT) {
			public void onStart() {
				super.onStart();
				pushStarted.countDown();
			}

			public void onMessage(WebSocket conn, String message) {
				super.onMessage(conn, message);
				pushGot.add(message);
			}
		};
		push.start();
		// Waits at most five seconds for the socket server to listen, and goes on even if it has
		// not.
		pushStarted.await(5, TimeUnit.SECONDS);
		feed = new FeedServer(FeedServer.PORT) {
			public void handle(HttpExchange exchange) throws IOException {
				if (feedBusy) {
					// A length of 0 makes HttpServer send the body chunked, so the text that
					// follows needs no declared length.
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write("Server busy".getBytes());
					exchange.close();
				} else
					super.handle(exchange);
				// Recorded after the answer is written, busy or not, so a test that sees the path
				// knows that request was answered.
				feedGot.add(exchange.getRequestURI().getPath());
			}
		};
	}

	// The worker thread never ends; told that the app is in use, it leaves the stand-ins alone
	@After
	public void stopStandIns() throws Exception {
		if (service != null)
			service.str1 = "Main_onPause";
		push.stop();
		feed.stop();
	}

	// The app as its user leaves it: ID and URL saved through the page, then closed; the service then logs in
	private void startOffline() throws Exception {
		closeApp("127.0.0.1");
		// A login for u7 with type Android_bg shows that the service has taken over after the app
		// closed.
		assertEquals("u7;login;type;Android_bg", next(pushGot, ";login;"));
	}

	private void closeApp(String url) throws Exception {
		// Launching through AppHost creates, binds and starts the real service, which the test
		// then keeps.
		main = AppHost.launch(new Intent());
		service = AppHost.service;
		main.get().JScallJava("Save myID", "u7");
		main.get().JScallJava("Save URL", url);
		Thread.sleep(300);
		main.pause().stop().destroy();
		// Runs what the destroy posted; MainActivityTest shows that this is when the service is
		// told Main_onDestroy.
		shadowOf(getMainLooper()).idle();
	}

	private void inFront(boolean front, boolean screenOn) {
		// Puts a task of the app's package or of another package on top of the faked task list,
		// then idles so the screen broadcast reaches registered receivers.
		AppHost.showOnTop(new ComponentName(front ? app.getPackageName() : "com.other", "Top"));
		app.sendBroadcast(new Intent(screenOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idle();
	}

	private String startedActivity() throws InterruptedException {
		// Polls for up to three seconds (100 × 30 ms), idling the main looper so that posted
		// starts happen; gives null if nothing was started.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(30);
			shadowOf(getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null)
				return started.getComponent().getClassName();
		}
		return null;
	}

	private Notification awaitNotice(String text) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			Notification notice = shadowOf(service).getLastForegroundNotification();
			// Waits up to ten seconds (400 × 25 ms); concatenating with "" turns missing text into
			// "null" instead of throwing, so a notice without text simply does not match.
			if (notice != null && ("" + notice.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
				return notice;
			Thread.sleep(25);
		}
		throw new AssertionError("no notice " + text);
	}

	// The next text that holds part
	private static String next(BlockingQueue<String> queue, String part) throws InterruptedException {
		String got;
		// Each poll waits up to eight seconds, so null means nothing arrived for that long; texts
		// that do not match are dropped, so later calls will not see them.
		do
			got = queue.poll(8, TimeUnit.SECONDS);
		while (got != null && !got.contains(part));
		return got;
	}

	@Test
	public void startShowsSilentNoticeSetsAlarmsAndRestartsOnDestroy() throws Exception {
		// Started directly rather than by an activity, so the service runs without the app ever
		// having been open.
		ServiceController<CallService> controller = Robolectric.buildService(CallService.class).create().startCommand(0, 0);
		service = controller.get();
		assertEquals(273, shadowOf(service).getLastForegroundNotificationId());
		Notification notice = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.mipmap.logo05, notice.getSmallIcon().getResId());
		// The first notice must be silent, with no sound and no vibration pattern.
		assertNull(notice.sound);
		assertNull(notice.vibrate);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Waits up to two seconds (100 × 20 ms) for two alarms, then requires exactly two, both
		// aimed at Alarmreceiver.
		for (int i = 0; i < 100 && alarms.getScheduledAlarms().size() < 2; i++)
			Thread.sleep(20);
		assertEquals(2, alarms.getScheduledAlarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			assertEquals(Alarmreceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		controller.destroy();
		// Destroying the service must start it again.
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void alarmStartsServiceOnlyWhenNotRunning() {
		// With no running services listed, the alarm must start CallService; once ActivityManager
		// lists CallService as running, a second alarm must start nothing.
		new Alarmreceiver().onReceive(app, new Intent());
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CallService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		new Alarmreceiver().onReceive(app, new Intent());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void screenBroadcastsKeepScreenState() {
		Robolectric.buildService(CallService.class).create();
		inFront(true, false);
		assertFalse(ScreenReceiver.wasScreenOn);
		inFront(true, true);
		assertTrue(ScreenReceiver.wasScreenOn);
	}

	@Test
	public void socketLogsInAnswersKeepaliveAndClosesWhileAppInUse() throws Exception {
		startOffline();
		// The first text after login that contains a semicolon must be the keepalive; setting
		// Main_onResume must then close the service's socket within two seconds.
		assertEquals("u7;live", next(pushGot, ";"));
		service.str1 = "Main_onResume";
		for (int i = 0; i < 100 && !push.connections().isEmpty(); i++)
			Thread.sleep(20);
		assertTrue(push.connections().isEmpty());
	}

	@Test
	public void unusableServerUrlLeavesFeedsPolled() throws Exception {
		// A URL that names no usable host must still leave the feeds polled, so a new post still
		// reaches a notice.
		closeApp("my printer");
		feed.addPost("First print");
		awaitNotice("First print");
	}

	@Test
	public void callIsAnsweredInFrontElseOpensApp() throws Exception {
		startOffline();
		inFront(true, true);
		// With the screen on and the app in front, the call must be answered over the socket with
		// the caller's id.
		push.route(null, "p1;call;u7");
		assertEquals("u7;answer;p1", next(pushGot, ";answer;"));
		// Still in front but with the screen off, the app must be launched instead.
		inFront(true, false);
		push.route(null, "p2;call;u7");
		assertEquals(MainActivity.class.getName(), startedActivity());
	}

	@Test
	public void hangUpOpensAppInFrontElseIsConfirmed() throws Exception {
		startOffline();
		inFront(true, true);
		// With the app in front, hang up opens it; with another app in front, hang up is confirmed
		// with hang up ok and the caller's id.
		push.route(null, "p1;hang up;u7");
		assertEquals(MainActivity.class.getName(), startedActivity());
		inFront(false, true);
		push.route(null, "p2;hang up;u7");
		assertEquals("u7;hang up ok;p2", next(pushGot, ";hang up ok;"));
	}

	@Test
	public void newMessageCountRaisesNoticeOnce() throws Exception {
		startOffline();
		// The first Social poll after bind_more gets the busy text, so the service must keep
		// polling after an answer that is not JSON.
		feedBusy = true;
		push.route(null, "bind_more;x;y;alice");
		assertNotNull(next(feedGot, "/Social/"));
		feedBusy = false;
		feed.addMessage("alice");
		// One held message makes the count 1, which must raise a notice with sound and vibration
		// that opens the app with new_social_message.
		Notification notice = awaitNotice("Have new message");
		assertNotNull(notice.sound);
		assertNotNull(notice.vibrate);
		assertEquals("new_social_message", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("string_data"));
		// Clearing the queue and waiting for a fresh poll proves the count was read again; the
		// notice must be the same object, because the count did not grow.
		feedGot.clear();
		assertNotNull(next(feedGot, "/Social/"));
		Thread.sleep(200);
		assertSame(notice, shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void clearMessageResetsCountAndShowsSilentNotice() throws Exception {
		startOffline();
		feed.addMessage("alice");
		push.route(null, "bind_more;x;y;alice");
		awaitNotice("Have new message");
		// Sent through the activity; the service must replace the notice with one that has empty
		// text and no tap action.
		main.get().sendMessage("clear_message", 0);
		shadowOf(getMainLooper()).idle();
		Notification notice = shadowOf(service).getLastForegroundNotification();
		assertEquals("", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(notice.contentIntent);
	}

	@Test
	public void newBlogPostRaisesNoticeAndLengthIsKeptAcrossRestart() throws Exception {
		// The post exists before the service first starts, so its first blog poll must already
		// report it.
		feed.addPost("First print");
		service = Robolectric.buildService(CallService.class).create().startCommand(0, 0).get();
		Notification notice = awaitNotice("First print");
		assertEquals("new_blog_message", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("string_data"));
		// Tells the first service's worker to leave the servers alone before a second service is
		// built.
		service.str1 = "Main_onPause";
		service = Robolectric.buildService(CallService.class).create().startCommand(0, 0).get();
		// The second service's first notice must still be the last one after its blog poll, so the
		// known blog length survived the restart, while a new post must still raise a notice.
		Notification silent = shadowOf(service).getLastForegroundNotification();
		feedGot.clear();
		assertNotNull(next(feedGot, "/blog/"));
		Thread.sleep(200);
		assertSame(silent, shadowOf(service).getLastForegroundNotification());
		feed.addPost("Second print");
		awaitNotice("Second print");
	}

	@Test
	public void loginElsewhereClearsIdAndClosesSocket() throws Exception {
		startOffline();
		// A second client logs in as u7; the service must then store an empty ID and drop its own
		// socket, leaving only this client connected.
		new WebSocketClient(new URI("ws://127.0.0.1:5000"), new Draft_17()) {
			public void onOpen(ServerHandshake handshake) {
				send("u7;login;type;test");
			}

			public void onMessage(String message) {
			}

			public void onClose(int code, String reason, boolean remote) {
			}

			public void onError(Exception ex) {
			}
		}.connectBlocking();
		SharedPreferences settings = app.getSharedPreferences("setting_infos", 0);
		for (int i = 0; i < 100 && !settings.getString("ID", "").equals("setting:myID:;"); i++)
			Thread.sleep(20);
		for (int i = 0; i < 100 && push.connections().size() > 1; i++)
			Thread.sleep(20);
		assertEquals(1, push.connections().size());
		assertEquals("setting:myID:;", settings.getString("ID", ""));
	}

	@Test
	public void printerStatusIsTracked() throws Exception {
		startOffline();
		// printer_status is private, so it is read by reflection.
		Field status = CallService.class.getDeclaredField("printer_status");
		status.setAccessible(true);
		for (String sent : new String[] { "printing", "idle" }) {
			// For example, printer_printing;35mm; must set the status to printing, then
			// printer_idle;35mm; must set it to idle, each within three seconds.
			push.route(null, "printer_" + sent + ";35mm;");
			for (int i = 0; i < 150 && !sent.equals(status.get(service)); i++)
				Thread.sleep(20);
			assertEquals(sent, status.get(service));
		}
	}
}
