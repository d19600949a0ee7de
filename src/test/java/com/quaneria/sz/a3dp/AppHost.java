package com.quaneria.sz.a3dp;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.KeyEvent;

import java.io.*;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;

// The start command (see README): runs the app under Robolectric, its host here, apart from the test run. Each line
// "command|argument" of standard input is handed to the page's bridge, JScallJava, and what it returns is printed;
// a line "back" presses the back key. The web view stand-in prints what the page gets. It ends at the end of its input.
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	static CallService service;

	// Launches MainActivity and plays Android's part for CallService: the real service is created, its binder is
	// handed to the app's bindService, and it gets onStartCommand with the intent the app starts it with.
	static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		showOnTop(new ComponentName(app, MainActivity.class));
		ServiceController<CallService> controller = Robolectric.buildService(CallService.class).create();
		service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(null));
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Intent started = null;
		for (int i = 0; i < 1000 && started == null; i++) {
			Thread.sleep(5);
			started = shadowOf(app).getNextStartedService();
		}
		for (int i = 0; i < 1000 && shadowOf(app).getBoundServiceConnections().isEmpty(); i++)
			Thread.sleep(5);
		controller.withIntent(started).startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// The task in front, as ActivityManager tells it
	static void showOnTop(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity;
		ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(manager).setTasks(Collections.singletonList(task));
	}

	@Test
	public void run() throws Exception {
		ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
		final MainActivity activity = controller.get();
		HandlerThread bridge = new HandlerThread("JavaBridge");
		bridge.start();
		final Handler page = new Handler(bridge.getLooper());
		final CountDownLatch done = new CountDownLatch(1);
		Thread input = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					String line;
					while ((line = in.readLine()) != null) {
						final String[] call = line.split("\\|", 2);
						page.post(new Runnable() {
							public void run() {
								try {
									if (call[0].equals("back"))
										activity.runOnUiThread(new Runnable() {
											public void run() {
												activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
											}
										});
									else
										System.out.println("JScallJava " + call[0] + " returns: "
												+ activity.JScallJava(call[0], call.length > 1 ? call[1] : ""));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				page.post(new Runnable() {
					public void run() {
						done.countDown();
					}
				});
			}
		};
		input.setDaemon(true);
		input.start();
		// Keeps the main looper running in real time, and after the input once more for what the last calls posted.
		// Android's part besides: a finished screen is destroyed; the service's notices and started screens are shown.
		Notification shown = null;
		for (int after = 0; after < 100; after += done.getCount() == 0 ? 1 : 0) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (activity.isFinishing() && !activity.isDestroyed()) {
				controller.pause().stop().destroy();
				showOnTop(new ComponentName("com.android.launcher", "Launcher"));
			}
			Notification notice = shadowOf(service).getLastForegroundNotification();
			if (notice != shown)
				System.out.println("CallService notice up: title \"" + notice.extras.getCharSequence(Notification.EXTRA_TITLE)
						+ "\", text \"" + notice.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
			shown = notice;
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null)
				System.out.println("started: " + started);
		}
	}
}
