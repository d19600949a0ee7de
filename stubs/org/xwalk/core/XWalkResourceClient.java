// Stand-in for Crosswalk's XWalkResourceClient (Crosswalk is not served): told when a page has loaded.
package org.xwalk.core;

public class XWalkResourceClient {

	public XWalkResourceClient(XWalkView view) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}
}
