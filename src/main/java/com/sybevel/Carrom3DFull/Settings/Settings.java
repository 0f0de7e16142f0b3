/*
 * Holds the user's settings and game stats as statics shared by the whole app. Initialize reads
 * device facts: TV mode and the installing store. RestoreUserSettings loads each setting from the
 * preferences file, using the current value as the default, and restores every
 * GameSelection.Stats. SaveUserSettings writes them back. serverNotifTS and serverAddress are read
 * there but not saved by it; the UpdatePref methods write single keys.
 */
package com.sybevel.Carrom3DFull.Settings;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import com.sybevel.Carrom3DFull.Facebook.Utility;
import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.R;

/**
 * The user's settings and the game stats, kept in the preferences file "Carrom3DPreferences".
 */
public class Settings {
	public static final String PREFS = "Carrom3DPreferences";

	public enum ShootOptions { Button, Swipe, Both }

	/** The aiming line drawn from the cue ball; the index is what getVec and fromVec carry. */
	public enum CollisionVector {
		None, CueBall, ObjectBall, Both, Long, LongCueBall, LongObjectBall, LongBoth;

		/**
		 * Masks to the low three bits, so any stored int maps to one of the eight constants; for
		 * example 9 & 7 = 1 gives CueBall.
		 */
		public static CollisionVector fromVec(int vec) { return values()[vec & 0x07]; }
		/**
		 * The stored value is the ordinal, so reordering the constants changes what saved values
		 * mean.
		 */
		public int getVec() { return ordinal(); }
	}

	public static float screenDensity = 160.0f;
	public static float densityScaling = 1.0f;
	public static boolean isGoogleTV = false;
	public static boolean slender = false;
	public static ShootOptions eShootOption = ShootOptions.Button;
	public static CollisionVector collisionVector = CollisionVector.Both;
	public static int touchSensitivity = 5;
	public static boolean preventSleep = true;
	public static boolean trainingCueBall = false;
	public static boolean useVBOs = true;
	public static boolean showFBButton = true;
	public static String serverNotifTS = null;
	public static String versionName = "1.0";
	public static String installer = null;
	/** The game server; the default comes from the string resource server_address. */
	public static String serverAddress = null;

	public static void Initialize(Context context) {
		Utility.appId = context.getString(R.string.facebook_app_id);
		UiModeManager ui = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		// Counts as TV either when the old TV feature is present or when the UI mode is
		// television.
		isGoogleTV = context.getPackageManager().hasSystemFeature("com.google.android.tv")
				|| (ui != null && ui.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
		try {
			PackageManager pm = context.getPackageManager();
			// From Android R on, the installer comes from getInstallSourceInfo; older releases use
			// getInstallerPackageName. Any failure leaves installer null, and isGoogleMarket then
			// returns false.
			installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
					: pm.getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
			installer = null;
		}
	}

	public static boolean isGoogleMarket() {
		return "com.android.vending".equals(installer) || "com.google.android.feedback".equals(installer);
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void RestoreUserSettings(Context context) {
		SharedPreferences p = prefs(context);
		// The stored int indexes values() directly, so it must be 0 to 2.
		eShootOption = ShootOptions.values()[p.getInt("shootOption", eShootOption.ordinal())];
		collisionVector = CollisionVector.fromVec(p.getInt("collisionVector", collisionVector.getVec()));
		touchSensitivity = p.getInt("touchSensitivity", touchSensitivity);
		preventSleep = p.getBoolean("preventSleep", preventSleep);
		trainingCueBall = p.getBoolean("trainingCueBall", trainingCueBall);
		useVBOs = p.getBoolean("useVBOs", useVBOs);
		showFBButton = p.getBoolean("showFBButton", showFBButton);
		serverNotifTS = p.getString("serverNotifTS", serverNotifTS);
		// When the key is absent, the default comes fresh from the server_address resource.
		serverAddress = p.getString("serverAddress", context.getString(R.string.server_address));
		for (GameSelection.Stats s : GameSelection.allStats())
			s.restore(p);
	}

	public static void SaveUserSettings(Context context) {
		SharedPreferences.Editor e = prefs(context).edit();
		e.putInt("shootOption", eShootOption.ordinal());
		e.putInt("collisionVector", collisionVector.getVec());
		e.putInt("touchSensitivity", touchSensitivity);
		e.putBoolean("preventSleep", preventSleep);
		e.putBoolean("trainingCueBall", trainingCueBall);
		e.putBoolean("useVBOs", useVBOs);
		e.putBoolean("showFBButton", showFBButton);
		for (GameSelection.Stats s : GameSelection.allStats())
			s.save(e);
		// commit writes everything at once and synchronously, before the method returns.
		e.commit();
	}

	/**
	 * Each call opens its own editor and commits one key.
	 */
	public static void UpdatePrefInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void UpdatePrefString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void UpdatePrefBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}
}
