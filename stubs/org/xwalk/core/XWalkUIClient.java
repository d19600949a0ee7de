// Stand-in for Crosswalk's XWalkUIClient (Crosswalk is not served): gets the page's file-chooser call.
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {

	public XWalkUIClient(XWalkView view) {
	}

	// A page's file input asks for a file; without a chooser the choice is cancelled
	public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
		uploadFile.onReceiveValue(null);
	}
}
