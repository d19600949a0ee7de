// Stand-in for Chromium's Toast wrapper (part of Crosswalk, not served): hands on to android.widget.Toast.
package org.chromium.ui.widget;

import android.content.Context;

public class Toast {

	public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;
	public static final int LENGTH_LONG = android.widget.Toast.LENGTH_LONG;

	public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
		return android.widget.Toast.makeText(context, text, duration);
	}
}
