package com.quaneria.sz.a3dp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.FeedServer;
import standin.PushServer;

// The background service and its receivers, through the real CallService talking to the stand-ins on 127.0.0.1
// (the test JVM's http.proxyHost points the feeds at FeedServer).
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

	private static final String ID = "u7";

	private final BlockingQueue<String> pushGot = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> feedGot = new LinkedBlockingQueue<String>();
	private PushServer push;
	private FeedServer feed;
	private Application app;
	private ActivityController<MainActivity> main;
	private CallService service;

	@Before
	public void startStandIns() throws Exception {
		app = RuntimeEnvironment.getApplication();
		push = new PushServer(PushServer.PORT) {
			@Override
			public void onMessage(WebSocket conn, String message) {
				pushGot.add(message);
				super.onMessage(conn, message);
			}
		};
		push.start();
		feed = new FeedServer(FeedServer.PORT) {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				super.handle(exchange);
				feedGot.add(exchange.getRequestURI().getPath());
			}
		};
	}

	// Tells the service that the app is in use, so that its worker thread, which never ends, leaves the stand-ins alone
	@After
	public void stopStandIns() throws Exception {
		if (service != null)
			tell(service, "Main_onPause");
		push.stop();
		feed.stop();
	}

	private static void tell(CallService to, String text) throws Exception {
		Message msg = Message.obtain(null, 0);
		Bundle bundle = new Bundle();
		bundle.putString("text1", text);
		msg.setData(bundle);
		new Messenger(to.onBind(null)).send(msg);
		shadowOf(getMainLooper()).idle();
	}

	// The app as its user leaves it: ID and URL saved through the page, then closed; the service then logs in
	private void startOffline() throws Exception {
		main = AppHost.launch(new Intent(Intent.ACTION_MAIN));
		service = AppHost.service;
		main.get().JScallJava("Save myID", ID);
		main.get().JScallJava("Save URL", "127.0.0.1");
		Thread.sleep(300); // the worker thread looks every 100 ms whether the app is in use
		main.pause().stop().destroy();
		shadowOf(getMainLooper()).idle();
		assertEquals(ID + ";login;type;Android_bg", pushGot.poll(5, TimeUnit.SECONDS));
	}

	private void inFront(boolean front, boolean screenOn) {
		AppHost.showOnTop(new ComponentName(front ? app.getPackageName() : "com.other.app", "Top"));
		app.sendBroadcast(new Intent(screenOn ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idle();
	}

	private Intent awaitStartedActivity() throws InterruptedException {
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(30);
			shadowOf(getMainLooper()).idle();
			started = shadowOf(app).getNextStartedActivity();
		}
		return started;
	}

	private Notification awaitNotice(String text) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			Notification notice = shadowOf(service).getLastForegroundNotification();
			CharSequence shown = notice == null ? null : notice.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (shown != null && shown.toString().contains(text))
				return notice;
			Thread.sleep(25);
		}
		fail("no notice " + text);
		return null;
	}

	// Waits for the worker thread's next poll of a feed
	private void awaitPoll(String path) throws InterruptedException {
		feedGot.clear();
		String got;
		do
			got = feedGot.poll(8, TimeUnit.SECONDS);
		while (got != null && !got.equals(path));
		assertEquals(path, got);
		Thread.sleep(200);
	}

	private static String field(CallService service, String name) throws Exception {
		Field field = CallService.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(service);
	}

	// A peer of the push server, logged in as id
	private static class Peer extends WebSocketClient {
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

		Peer(String id) throws Exception {
			super(new URI("ws://127.0.0.1:" + PushServer.PORT), new Draft_17());
			connectBlocking();
			send(id + ";login;type;test");
		}

		String await(String part) throws InterruptedException {
			String message;
			do
				message = got.poll(5, TimeUnit.SECONDS);
			while (message != null && !message.contains(part));
			return message;
		}

		public void onOpen(ServerHandshake handshake) {
		}

		public void onMessage(String message) {
			got.add(message);
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception ex) {
		}
	}

	@Test
	public void startShowsSilentNoticeSetsAlarmsAndRestartsOnDestroy() throws Exception {
		ServiceController<CallService> controller = Robolectric.buildService(CallService.class).create().startCommand(0, 0);
		service = controller.get();
		assertEquals(273, shadowOf(service).getLastForegroundNotificationId());
		Notification notice = shadowOf(service).getLastForegroundNotification();
		assertEquals(R.mipmap.logo05, notice.getSmallIcon().getResId());
		assertNull(notice.sound);
		assertNull(notice.vibrate);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (int i = 0; i < 100 && alarms.getScheduledAlarms().size() < 2; i++)
			Thread.sleep(20);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled)
			assertEquals(Alarmreceiver.class.getName(),
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		controller.destroy();
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void alarmStartsServiceOnlyWhenNotRunning() {
		new Alarmreceiver().onReceive(app, new Intent("repeating"));
		assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, CallService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		new Alarmreceiver().onReceive(app, new Intent("repeating"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void screenBroadcastsKeepScreenState() {
		Robolectric.buildService(CallService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(getMainLooper()).idle();
		assertFalse(ScreenReceiver.wasScreenOn);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(getMainLooper()).idle();
		assertTrue(ScreenReceiver.wasScreenOn);
	}

	@Test
	public void socketLogsInAnswersKeepaliveAndClosesWhileAppInUse() throws Exception {
		startOffline();
		assertEquals(ID + ";live", pushGot.poll(5, TimeUnit.SECONDS));
		tell(service, "Main_onResume");
		for (int i = 0; i < 100 && !push.connections().isEmpty(); i++)
			Thread.sleep(20);
		assertTrue(push.connections().isEmpty());
	}

	@Test
	public void callIsAnsweredInFrontElseOpensApp() throws Exception {
		startOffline();
		inFront(true, true);
		Peer first = new Peer("p1");
		first.send("p1;call;" + ID);
		assertEquals(ID + ";answer;p1", first.await(";answer;"));

		inFront(true, false);
		Peer second = new Peer("p2");
		second.send("p2;call;" + ID);
		assertEquals(MainActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hangUpOpensAppInFrontElseIsConfirmed() throws Exception {
		startOffline();
		inFront(true, true);
		Peer first = new Peer("p1");
		first.send("p1;hang up;" + ID);
		assertEquals(MainActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());

		inFront(false, true);
		Peer second = new Peer("p2");
		second.send("p2;hang up;" + ID);
		assertEquals(ID + ";hang up ok;p2", second.await(";hang up ok;"));
	}

	@Test
	public void newMessageCountRaisesNoticeOnce() throws Exception {
		startOffline();
		feed.addMessage("alice");
		feed.addMessage("alice");
		new Peer("p1").send("bind_more;x;y;alice");
		Notification notice = awaitNotice("Have new message");
		assertNotNull(notice.sound);
		assertNotNull(notice.vibrate);
		assertEquals("new_social_message", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("string_data"));

		awaitPoll("/Social/user_info.php");
		assertSame(notice, shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void clearMessageResetsCountAndShowsSilentNotice() throws Exception {
		startOffline();
		feed.addMessage("alice");
		new Peer("p1").send("bind_more;x;y;alice");
		awaitNotice("Have new message");
		main.get().sendMessage("clear_message", 0);
		shadowOf(getMainLooper()).idle();
		Notification notice = shadowOf(service).getLastForegroundNotification();
		assertEquals("", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertNull(notice.contentIntent);
	}

	@Test
	public void newBlogPostRaisesNoticeAndLengthIsKeptAcrossRestart() throws Exception {
		feed.addPost("First print");
		service = Robolectric.buildService(CallService.class).create().startCommand(0, 0).get();
		Notification notice = awaitNotice("First print");
		assertEquals("new_blog_message", shadowOf(notice.contentIntent).getSavedIntent().getStringExtra("string_data"));
		tell(service, "Main_onPause");

		service = Robolectric.buildService(CallService.class).create().startCommand(0, 0).get();
		Notification silent = shadowOf(service).getLastForegroundNotification();
		awaitPoll("/blog/");
		assertSame(silent, shadowOf(service).getLastForegroundNotification());
		feed.addPost("Second print");
		awaitNotice("Second print");
	}

	@Test
	public void loginElsewhereClearsIdAndClosesSocket() throws Exception {
		startOffline();
		new Peer(ID);
		for (int i = 0; i < 100 && push.connections().size() > 1; i++)
			Thread.sleep(20);
		assertEquals(1, push.connections().size());
		assertEquals("setting:myID:;", app.getSharedPreferences("setting_infos", 0).getString("ID", ""));
	}

	@Test
	public void printerStatusIsTracked() throws Exception {
		startOffline();
		Peer peer = new Peer("p1");
		peer.send("printer_printing;35mm;");
		for (int i = 0; i < 100 && !"printing".equals(field(service, "printer_status")); i++)
			Thread.sleep(20);
		assertEquals("printing", field(service, "printer_status"));
		peer.send("printer_idle;0mm;");
		for (int i = 0; i < 150 && !"idle".equals(field(service, "printer_status")); i++)
			Thread.sleep(20);
		assertEquals("idle", field(service, "printer_status"));
	}
}
