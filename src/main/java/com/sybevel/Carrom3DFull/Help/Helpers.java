package com.sybevel.Carrom3DFull.Help;

import android.view.View;
import android.webkit.WebView;

public class Helpers {
	/** Page views draw in software, which keeps their transparent backgrounds on every device. */
	public static void DisableWebViewHardwareAccel(WebView wv) {
		wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/** The address of a page shipped in res/raw. */
	public static String PageUrl(String page) {
		return "file:///android_res/raw/" + page + ".html";
	}
}
