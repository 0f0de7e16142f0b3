package com.nikonia;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the QBLMA ad SDK, which no registry serves: it takes the calls the app makes and
 * shows no ad.
 */
public class QBLMA {
	public static void initSDK(Context context, String appId) {
	}

	public static void showAD1(Activity activity) {
	}
}
