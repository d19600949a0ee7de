/*
 * Drives MainActivity through its page bridge JScallJava, through lifecycle steps and key events,
 * and through activity results, with the app launched by AppHost so that the real CallService is
 * bound. What the page receives is read from standard output, which is captured for each test and
 * where the XWalkView used in tests prints every script; pageGot searches that output for a
 * JavacallJS call holding the expected text. Robolectric shadows fake the system side: Wi-Fi scans
 * and connections, permission replies, external storage, toasts and started activities.
 */
package com.quaneria.sz.a3dp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.*;
import android.net.wifi.*;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

import java.io.*;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.xwalk.core.*;

// The page's calls through the real MainActivity; what the page gets is read from what the web view stand-in prints.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * The real standard output, restored after each test.
	 */
	private final PrintStream stdout = System.out;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() throws Exception {
		// Redirected before launching so the page load printed during setup is caught; the stream
		// flushes on each println.
		System.setOut(new PrintStream(printed, true));
		controller = AppHost.launch(new Intent(Intent.ACTION_MAIN).putExtra("string_data", "new_blog_message"));
		activity = controller.get();
	}

	@After
	public void restoreOutput() {
		System.setOut(stdout);
	}

	private boolean pageGot(String text) throws InterruptedException {
		// Tries for up to four seconds (200 × 20 ms), idling the main looper each round so posted
		// page calls run; the text must appear exactly inside JavacallJS('...').
		for (int i = 0; i < 200; i++) {
			shadowOf(getMainLooper()).idle();
			if (printed.toString().contains("JavacallJS('" + text + "')"))
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void startShowsPageBindsServiceAndPassesStartData() throws Exception {
		assertTrue(printed.toString().contains("XWalkView load: file:///android_asset/www/Easy.html"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.xwalkWebView).getVisibility());
		assertEquals("Main_onRunning", AppHost.service.str1);
		// The start extra is not handed to the page at launch, only after two seconds of
		// main-looper time.
		assertFalse(printed.toString().contains("new_blog_message"));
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
		// Destroying must also unregister the Wi-Fi scan receiver.
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
	}

	@Test
	public void backKeyExitsOnSecondPressOnMainPageOnly() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Off the main page, back goes to the page as main:onBackPress with no toast; on the main
		// page, the first back only warns and the second finishes the activity.
		activity.JScallJava("main_page_out", "");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(pageGot("main:onBackPress"));
		assertNull(ShadowToast.getTextOfLatestToast());
		activity.JScallJava("main_page_in", "");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("Press once again to exit!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void mainPageOutAsksPermissionsInTurn() throws Exception {
		for (String permission : new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }) {
			// Each main_page_out, after the previous permission is granted, must ask for the next
			// one in this order; the grant is faked as the framework's permission reply with 0,
			// which is PERMISSION_GRANTED.
			activity.JScallJava("main_page_out", "");
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			assertEquals(permission, request.requestedPermissions[0]);
			shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, 0,
					new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] { 0 }));
		}
	}

	@Test
	public void scanWifiSendsEachNetworkToPage() throws Exception {
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Activity.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = "\"GT_printer\"";
		wifi.addNetwork(saved);
		// Pairs of expected page label and capabilities text; for example [WPA2-PSK-CCMP] must
		// reach the page as psk2, and [ESS] as an empty label.
		String[] caps = { "psk2", "[WPA2-PSK-CCMP]", "psk", "[WPA-PSK-TKIP]", "eap", "[WPA-EAP-CCMP]", "wep", "[WEP]", "", "[ESS]" };
		List<ScanResult> results = new ArrayList<ScanResult>();
		// i steps by 2, so the networks are N0, N2, N4, N6 and N8, each with the capabilities at i
		// + 1 and the expected label at i.
		for (int i = 0; i < caps.length; i += 2)
			results.add(ShadowScanResult.newInstance("N" + i, "00:00:00:00:00:0" + i, caps[i + 1], -40, 2412));
		shadowOf(wifi).setScanResults(results);
		// The call answers at once, having turned Wi-Fi on and dropped the saved network; results
		// reach the page only when the scan broadcast arrives.
		assertEquals("xwalk scan wifi", activity.JScallJava("scan wifi", ""));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		for (int i = 0; i < caps.length; i += 2)
			assertTrue(pageGot("ssid:N" + i + ":" + caps[i]));
	}

	@Test
	public void setWifiFindsPrinterOnlyAfterConnectToSsid() throws Exception {
		activity.JScallJava("set wifi", "");
		// With no Wi-Fi connection, the page must hear that it is not on the printer network, and
		// a toast must say so.
		assertTrue(pageGot("connected wifi:not GT_printer"));
		assertEquals("No connection to printer WiFi", ShadowToast.getTextOfLatestToast());

		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Activity.WIFI_SERVICE);
		// The argument is SSID:password; the network must be added with both values quoted and
		// WPA-PSK key management, then enabled, which the loop waits for up to two seconds.
		activity.JScallJava("connect to ssid", "GT_printer_01:secret");
		for (int i = 0; i < 100 && shadowOf(wifi).getLastEnabledNetwork() == null; i++)
			Thread.sleep(20);
		WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"GT_printer_01\"", added.SSID);
		assertEquals("\"secret\"", added.preSharedKey);
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("GT_printer_01");
		shadowOf(wifi).setConnectionInfo(info);
		// A connected Wi-Fi broadcast must hand the page the quoted SSID; after that, set wifi
		// must report the printer network.
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		assertTrue(pageGot("connected wifi:\"GT_printer_01\""));
		activity.JScallJava("set wifi", "");
		assertTrue(pageGot("connected wifi:GT_printer"));
	}

	@Test
	public void scanGcodeFileSendsMatchesToPage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		new File(root, "models").mkdirs();
		// File sizes are 3, 4 and 5 bytes, from new byte[i + 3]; the file in the subfolder and the
		// .g file must be found, notes.txt must not.
		String[] names = { "models/cube.gcode", "vase.g", "notes.txt" };
		for (int i = 0; i < names.length; i++) {
			FileOutputStream out = new FileOutputStream(new File(root, names[i]));
			out.write(new byte[i + 3]);
			out.close();
		}
		// Extensions are separated by semicolons, and each match must reach the page as its path
		// and size.
		activity.JScallJava("scan gcode file", ".gcode;.g");
		assertTrue(pageGot("gcode_file:" + new File(root, names[0]).getAbsolutePath() + ";size:3"));
		assertTrue(pageGot("gcode_file:" + new File(root, names[1]).getAbsolutePath() + ";size:4"));
		assertFalse(printed.toString().contains("notes.txt;size"));
		// Scanning must leave the service's state at Main_onRunning.
		assertEquals("Main_onRunning", AppHost.service.str1);
	}

	@Test
	public void readFileGivesHexOfAskedBytes() throws Exception {
		File file = File.createTempFile("part", ".gcode");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 0x47, 0x0a, (byte) 0xff, 0x31 });
		out.close();
		// file;1;2 reads 2 bytes from offset 1, 0x0a and 0xff, as lowercase hex; a missing file
		// must give an empty answer.
		assertEquals("0aff", activity.JScallJava("read file", file + ";1;2"));
		assertEquals("", activity.JScallJava("read file", file + ".missing;0;4"));
	}

	@Test
	public void saveCallsStoreIdAndUrl() throws Exception {
		activity.JScallJava("Save myID", "u7");
		activity.JScallJava("Save URL", "printer.local");
		// The ID must be stored wrapped, u7 as setting:myID:u7;, while the URL is stored as given.
		assertEquals("setting:myID:u7;", activity.getSharedPreferences("setting_infos", 0).getString("ID", ""));
		assertEquals("printer.local", activity.getSharedPreferences("setting_infos", 0).getString("URL", ""));
	}

	@Test
	public void sendEventHandsTextToPage() throws Exception {
		activity.JScallJava("send event", "it's done");
		// The apostrophe must reach the page escaped with a backslash, so the single-quoted script
		// string stays whole.
		assertTrue(pageGot("it\\'s done"));
	}

	@Test
	public void getAppNameAnswersName() throws Exception {
		assertTrue(activity.JScallJava("get app name", "").startsWith("xwalk/android/"));
	}

	@Test
	public void goCallsTellPageWhereToGo() throws Exception {
		for (String call : new String[] { "center", "login", "back list", "buzz", "print", "gallary", "me" }) {
			activity.JScallJava("go " + call, "");
			// Spaces in the call must become underscores; for example go back list gives
			// social:go_back_list.
			assertTrue(call, pageGot("social:go_" + call.replace(' ', '_')));
		}
	}

	@Test
	public void modelCallsHandIdToPage() throws Exception {
		// One right after the other, from the page's bridge thread
		Thread bridge = new Thread() {
			public void run() {
				try {
					activity.JScallJava("model url", "a.stl");
					activity.JScallJava("model list id", "42");
				} catch (IOException e) {
				}
			}
		};
		// Joined before checking, so both calls have run before the output is read.
		bridge.start();
		bridge.join();
		assertTrue(pageGot("modelUrl;a.stl"));
		assertTrue(pageGot("modelListID;42"));
	}

	@Test
	public void openDefaultBrowserViewsUrl() throws Exception {
		activity.JScallJava("open default browser", "http://models.local/list");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://models.local/list", view.getDataString());
	}

	@Test
	public void openDecodeScansCancelsOrGoesToHandwrite() throws Exception {
		activity.JScallJava("open decode", "");
		// open decode must start CustomScanAct for a result; an OK result hands SCAN_RESULT to the
		// page as decode:A12 and toasts it, while a cancel only toasts.
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CustomScanAct.class.getName(), scan.getComponent().getClassName());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A12"));
		assertTrue(pageGot("decode:A12"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("A12"));
		shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
		assertEquals("Cancel scanning!", ShadowToast.getTextOfLatestToast());

		// The scanner is built from the same intent; its handwrite button finishes it with code 1
		// and Data handwrite, which must send the page to writing with no new toast.
		CustomScanAct scanner = Robolectric.buildActivity(CustomScanAct.class, scan).setup().get();
		scanner.findViewById(R.id.handwrite).performClick();
		assertTrue(scanner.isFinishing());
		int toasts = ShadowToast.shownToastCount();
		shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertTrue(pageGot("saomiao:go_write"));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void fileInputHandsChosenFileToPage() throws Exception {
		XWalkView view = (XWalkView) activity.findViewById(R.id.xwalkWebView);
		// The UI client the activity gave the web view is a private field, so it is taken by
		// reflection.
		Field field = XWalkView.class.getDeclaredField("uiClient");
		field.setAccessible(true);
		final List<Uri> chosen = new ArrayList<Uri>();
		ValueCallback<Uri> input = new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				chosen.add(value);
			}
		};
		Uri file = Uri.parse("content://files/model.stl");
		for (int result : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			((XWalkUIClient) field.get(view)).openFileChooser(view, input, "*/*", "");
			ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(123, chooser.requestCode);
			shadowOf(activity).receiveResult(chooser.intent, result, new Intent().setData(file));
		}
		assertEquals(Arrays.asList(file, null), chosen);
	}
}
