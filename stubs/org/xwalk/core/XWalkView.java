// Stand-in for Crosswalk's XWalkView, a web renderer that is not served: it checks that the page exists, tells its
// resource client once the page has loaded, and prints each URL it loads and each script the page is to run.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

public class XWalkView extends View {

	private XWalkResourceClient resourceClient;
	private XWalkUIClient uiClient;

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addJavascriptInterface(Object object, String name) {
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	public void load(final String url, String content) {
		System.out.println("XWalkView load: " + url);
		try {
			if (url.startsWith("file:///android_asset/"))
				getContext().getAssets().open(url.substring(22)).close();
		} catch (java.io.IOException e) {
			System.out.println("XWalkView page not found: " + url);
			return;
		}
		post(new Runnable() {
			public void run() {
				if (resourceClient != null)
					resourceClient.onLoadFinished(XWalkView.this, url);
			}
		});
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
