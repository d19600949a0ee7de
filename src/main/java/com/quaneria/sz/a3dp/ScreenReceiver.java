/*
 * Records whether the screen was last turned off or on in a static flag that other code reads; any
 * other broadcast leaves it unchanged.
 */
package com.quaneria.sz.a3dp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
			wasScreenOn = false;
		else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
			wasScreenOn = true;
	}
}
