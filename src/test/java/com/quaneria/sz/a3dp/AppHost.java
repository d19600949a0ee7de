package com.quaneria.sz.a3dp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

// The start command (see README): runs the app under Robolectric, its host here, apart from the test run. Each line
// "command|argument" of standard input is handed to the page's bridge, JScallJava, and what it returns is printed;
// the web view stand-in prints what the page gets. It ends at the end of its input.
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	static CallService service;

	// Launches MainActivity and plays Android's part for CallService: the real service is created, its binder is
	// handed to the app's bindService, and it gets onStartCommand with the intent the app starts it with.
	static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<CallService> controller = Robolectric.buildService(CallService.class).create();
		service = controller.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), service.onBind(null));
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) == null)
			Thread.sleep(5);
		while (shadowOf(app).getBoundServiceConnections().isEmpty())
			Thread.sleep(5);
		controller.withIntent(started).startCommand(0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void run() throws Exception {
		final MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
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
									String answer = activity.JScallJava(call[0], call.length > 1 ? call[1] : "");
									System.out.println("JScallJava " + call[0] + " returns: " + answer);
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
		// Keeps the main looper running in real time; after the input, once more for what the last calls posted
		for (int after = 0; after < 100; after += done.getCount() == 0 ? 1 : 0) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		System.out.println("CallService foreground notice: "
				+ (shadowOf(service).getLastForegroundNotification() != null ? "up" : "none"));
	}
}
