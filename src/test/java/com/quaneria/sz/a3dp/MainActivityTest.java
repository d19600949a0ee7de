package com.quaneria.sz.a3dp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

// The page's calls and the screen's jobs, through the real MainActivity; what the page gets is read from what the
// web view stand-in prints.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		stdout = System.out;
		System.setOut(new PrintStream(printed, true));
		controller = AppHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("string_data", "new_blog_message"));
		activity = controller.get();
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
	}

	private boolean pageGot(String text) {
		shadowOf(getMainLooper()).idle();
		return printed.toString().contains("JavacallJS('" + text + "')");
	}

	// For what the app's own thread hands on
	private boolean pageGets(String text) throws InterruptedException {
		for (int i = 0; i < 200 && !pageGot(text); i++)
			Thread.sleep(20);
		return pageGot(text);
	}

	@Test
	public void startShowsPageBindsServiceAndPassesStartData() {
		assertTrue(printed.toString().contains("XWalkView load: file:///android_asset/www/Easy.html"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.xwalkWebView).getVisibility());
		assertEquals("Main_onRunning", AppHost.service.str1);
		assertFalse(pageGot("new_blog_message"));
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(pageGot("new_blog_message"));
	}

	@Test
	public void lifecycleTellsService() {
		controller.pause();
		shadowOf(getMainLooper()).idle();
		assertEquals("Main_onPause", AppHost.service.str1);
		controller.resume();
		shadowOf(getMainLooper()).idle();
		assertEquals("Main_onResume", AppHost.service.str1);
		controller.pause().stop().destroy();
		shadowOf(getMainLooper()).idle();
		assertEquals("Main_onDestroy", AppHost.service.str1);
	}

	@Test
	public void backKeyExitsOnSecondPressOnMainPageOnly() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.JScallJava("main_page_out", "");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(pageGot("main:onBackPress"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		activity.JScallJava("main_page_in", "");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainPageOutAsksPermissionsInTurn() throws Exception {
		String[] asked = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
		for (String permission : asked) {
			activity.JScallJava("main_page_out", "");
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(permission, request.requestedPermissions[0]);
			// The user answers before the page leaves its main page again
			shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
					Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
							request.requestedPermissions).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
							new int[] { PackageManager.PERMISSION_GRANTED }));
		}
	}

	@Test
	public void scanWifiSendsEachNetworkToPage() throws Exception {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"GT_printer\"";
		wifi.addNetwork(saved);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2412),
				ShadowScanResult.newInstance("Old", "00:00:00:00:00:02", "[WPA-PSK-TKIP]", -40, 2412),
				ShadowScanResult.newInstance("Work", "00:00:00:00:00:03", "[WPA-EAP-CCMP]", -40, 2412),
				ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:04", "[WEP]", -40, 2412),
				ShadowScanResult.newInstance("Open", "00:00:00:00:00:05", "[ESS]", -40, 2412)));

		assertEquals("xwalk scan wifi", activity.JScallJava("scan wifi", ""));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		for (String network : new String[] { "Home:psk2", "Old:psk", "Work:eap", "Cafe:wep", "Open:" })
			assertTrue(network, pageGot("ssid:" + network));
	}

	@Test
	public void connectToSsidJoinsOpenNetworkThenSetWifiFindsPrinter() throws Exception {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		activity.JScallJava("connect to ssid", "GT_printer_01:secret");
		for (int i = 0; i < 100 && wifi.getConfiguredNetworks().isEmpty(); i++)
			Thread.sleep(20);
		WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"GT_printer_01\"", added.SSID);
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("GT_printer_01");
		shadowOf(wifi).setConnectionInfo(info);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		assertTrue(pageGot("connected wifi:\"GT_printer_01\""));
		activity.JScallJava("set wifi", "");
		assertTrue(pageGot("connected wifi:GT_printer"));
	}

	@Test
	public void setWifiOffPrinterNetworkTellsPage() throws Exception {
		activity.JScallJava("set wifi", "");
		assertTrue(pageGot("connected wifi:not GT_printer"));
		assertEquals("No connection to printer WiFi", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanGcodeFileSendsMatchesToPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		File models = new File(root, "models");
		models.mkdirs();
		String[] names = { "models/cube.gcode", "vase.g", "notes.txt" };
		for (int i = 0; i < names.length; i++) {
			FileOutputStream out = new FileOutputStream(new File(root, names[i]));
			out.write(new byte[i + 3]);
			out.close();
		}
		activity.JScallJava("scan gcode file", ".gcode;.g");
		assertTrue(pageGets("gcode_file:" + new File(root, names[0]).getAbsolutePath() + ";size:3"));
		assertTrue(pageGets("gcode_file:" + new File(root, names[1]).getAbsolutePath() + ";size:4"));
		assertFalse(printed.toString().contains("notes.txt;size"));
		assertEquals("Main_onRunning", AppHost.service.str1);
	}

	@Test
	public void readFileGivesHexOfAskedBytes() throws Exception {
		File file = File.createTempFile("part", ".gcode");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 0x47, 0x0a, (byte) 0xff, 0x31 });
		out.close();
		assertEquals("0aff", activity.JScallJava("read file", file.getPath() + ";1;2"));
		assertEquals("", activity.JScallJava("read file", file.getPath() + ".missing;0;4"));
	}

	@Test
	public void saveCallsStoreIdAndUrl() throws Exception {
		activity.JScallJava("Save myID", "u7");
		activity.JScallJava("Save URL", "printer.local");
		assertEquals("setting:myID:u7;", activity.getSharedPreferences("setting_infos", 0).getString("ID", ""));
		assertEquals("printer.local", activity.getSharedPreferences("setting_infos", 0).getString("URL", ""));
	}

	@Test
	public void sendEventHandsTextToPage() throws Exception {
		activity.JScallJava("send event", "it's done");
		assertTrue(pageGot("it\\'s done"));
	}

	@Test
	public void getAppNameAnswersName() throws Exception {
		assertTrue(activity.JScallJava("get app name", "").startsWith("xwalk/android/"));
	}

	@Test
	public void goCallsTellPageWhereToGo() throws Exception {
		String[] calls = { "center", "login", "back list", "buzz", "print", "gallary", "me" };
		for (String call : calls) {
			activity.JScallJava("go " + call, "");
			assertTrue(call, pageGot("social:go_" + call.replace(' ', '_')));
		}
	}

	@Test
	public void modelCallsHandIdToPage() throws Exception {
		// One right after the other, from the page's bridge thread
		Thread bridge = new Thread() {
			public void run() {
				try {
					activity.JScallJava("model url", "http://models.local/a.stl");
					activity.JScallJava("model list id", "42");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		bridge.start();
		bridge.join();
		assertTrue(pageGot("modelUrl;http://models.local/a.stl"));
		assertTrue(pageGot("modelListID;42"));
	}

	@Test
	public void openDefaultBrowserViewsUrl() throws Exception {
		activity.JScallJava("open default browser", "http://models.local/list");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://models.local/list"), view.getData());
	}

	@Test
	public void openDecodeScansCancelsOrGoesToHandwrite() throws Exception {
		activity.JScallJava("open decode", "");
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CustomScanAct.class.getName(), scan.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A12"));
		assertTrue(pageGot("decode:A12"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("A12"));

		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Cancel scanning!", ShadowToast.getTextOfLatestToast());

		CustomScanAct scanner = Robolectric.buildActivity(CustomScanAct.class, scan.intent).setup().get();
		scanner.findViewById(R.id.handwrite).performClick();
		assertTrue(scanner.isFinishing());
		int toasts = ShadowToast.shownToastCount();
		shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertTrue(pageGot("saomiao:go_write"));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void fileInputHandsChosenFileToPage() throws Exception {
		XWalkView view = (XWalkView) activity.findViewById(R.id.xwalkWebView);
		Field field = XWalkView.class.getDeclaredField("uiClient");
		field.setAccessible(true);
		XWalkUIClient client = (XWalkUIClient) field.get(view);
		final List<Uri> chosen = new ArrayList<Uri>();
		ValueCallback<Uri> input = new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				chosen.add(value);
			}
		};
		Uri file = Uri.parse("content://files/model.stl");
		client.openFileChooser(view, input, "*/*", "");
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(123, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
		client.openFileChooser(view, input, "*/*", "");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(file, null), chosen);
	}
}
