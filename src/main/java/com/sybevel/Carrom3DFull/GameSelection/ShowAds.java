package com.sybevel.Carrom3DFull.GameSelection;

import android.app.Activity;

import com.nikonia.QBLMA;

/**
 * Interstitial and game-screen ads over the QBLMA ad SDK; only used when Settings.slender.
 */
public class ShowAds {
	public interface DismissListener {
		void onDismissAd();
	}

	private Activity activity = null;

	public void LoadIntertitialAd(Activity activity) {
		this.activity = activity;
		QBLMA.initSDK(activity, "YOUR_QBLMA_APP_ID");
	}

	/** Shows the interstitial loaded for this screen, if any, and tells the screen once it is gone. */
	public void showReceivedAd() {
		if (activity == null || !GameSelection.showInterstitialAd)
			return;
		QBLMA.showAD1(activity);
		GameSelection.showInterstitialAd = false;
		if (activity instanceof DismissListener)
			((DismissListener) activity).onDismissAd();
		activity = null;
	}

	public static void ShowGameScreenAds(Activity activity) {
		QBLMA.showAD1(activity);
	}

	/** QBLMA's ads close by themselves: there is nothing to take down. */
	public static void HideGameScreenAds(Activity activity) {
	}
}
