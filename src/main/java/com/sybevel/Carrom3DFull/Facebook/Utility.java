package com.sybevel.Carrom3DFull.Facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Session;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
 * The Facebook session shared by the screens: login, the saved session and the user's details.
 */
public class Utility {
	public interface FBAuthorizeCompleteListener {
		void onFBAuthorizeComplete();
		void onFBAuthorizeFailed(String error);
	}

	/** The app's Facebook id, from the string resource facebook_app_id (read by Settings.Initialize). */
	public static String appId = null;
	static final String SESSION = "facebook-session";

	public static Facebook facebook = null;
	public static AsyncFacebookRunner asyncRunner = null;
	public static boolean fbAuthorized = false;
	public static String userName = null;
	public static String userUID = null;
	public static FriendsGetProfilePics model = null;
	public static String fbRegisteredUserID = null;
	public static boolean fbNoticeDisplayed = false;
	public static boolean fbNeedsLogin = false;

	public static void initFacebook() {
		if (facebook == null) {
			facebook = new Facebook(appId);
			asyncRunner = new AsyncFacebookRunner(facebook);
		}
	}

	/** Restores the saved session; true when it is still valid. */
	public static boolean restoreSession(Facebook fb, Context context) {
		// The SDK keeps the app's context from the first session built with one; logging out
		// clears its caches through it.
		new Session.Builder(context.getApplicationContext()).setApplicationId(appId)
				.setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();
		SharedPreferences prefs = context.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
		fb.setAccessToken(prefs.getString("access_token", null));
		fb.setAccessExpires(prefs.getLong("expires_in", 0));
		fbAuthorized = fb.isSessionValid();
		return fbAuthorized;
	}

	static void saveSession(Facebook fb, Context context) {
		context.getSharedPreferences(SESSION, Context.MODE_PRIVATE).edit()
				.putString("access_token", fb.getAccessToken()).putLong("expires_in", fb.getAccessExpires()).commit();
	}

	public static void clearSession(Context context) {
		context.getSharedPreferences(SESSION, Context.MODE_PRIVATE).edit().clear().commit();
		fbAuthorized = false;
		userName = null;
		userUID = null;
	}

	/** Logs in with request code 302; the activity hands the result on to Facebook.authorizeCallback. */
	public static void authorize(Activity activity, String[] permissions, final Context context,
			final FBAuthorizeCompleteListener listener) {
		facebook.authorize(activity, permissions, 302, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				saveSession(facebook, context);
				fbAuthorized = true;
				fbNeedsLogin = false;
				context.getSharedPreferences("Carrom3DPreferences", Context.MODE_PRIVATE).edit()
						.putBoolean("fbNeedsLogin", false).commit();
				if (listener != null)
					listener.onFBAuthorizeComplete();
			}

			public void onFacebookError(FacebookError e) { failed(e.getMessage()); }

			public void onError(DialogError e) { failed(e.getMessage()); }

			public void onCancel() { failed("Facebook登录已取消"); }

			void failed(String error) {
				fbAuthorized = false;
				if (listener != null)
					listener.onFBAuthorizeFailed(error);
			}
		});
	}
}
