// Stand-in for Crosswalk's XWalkView, a web renderer that is not served and is not rebuilt here. It checks that the
// page it is asked to load exists, tells its resource client when the page has loaded, and prints each URL it loads
// and each script it is asked to run on standard output, so whoever runs the app sees what the page gets.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

import java.io.IOException;
import java.io.InputStream;

public class XWalkView extends View {

	private static final String ASSET_PREFIX = "file:///android_asset/";

	private XWalkResourceClient resourceClient;
	private XWalkUIClient uiClient;

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addJavascriptInterface(Object object, String name) {
		System.out.println("XWalkView interface: " + name);
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	public void load(final String url, String content) {
		System.out.println("XWalkView load: " + url);
		if (!exists(url)) {
			System.out.println("XWalkView page not found: " + url);
			return;
		}
		// The page is shown once the view is attached, as a renderer does
		post(new Runnable() {
			public void run() {
				if (resourceClient != null)
					resourceClient.onLoadFinished(XWalkView.this, url);
			}
		});
	}

	private boolean exists(String url) {
		if (!url.startsWith(ASSET_PREFIX))
			return true;
		try {
			InputStream in = getContext().getAssets().open(url.substring(ASSET_PREFIX.length()));
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		System.out.println("XWalkView page gets: " + script);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void pauseTimers() {
	}

	public void resumeTimers() {
	}

	public void onHide() {
	}

	public void onShow() {
	}

	public void onDestroy() {
	}
}
