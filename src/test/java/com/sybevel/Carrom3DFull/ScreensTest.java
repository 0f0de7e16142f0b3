/*
 * Robolectric tests of the screens around the game: the EULA and chat terms, the main panel
 * screen, the board and opponent lists, settings, scores, help, about, and the interstitial ad
 * callback. Each test builds an activity directly, clicks a view, button or list row, and checks
 * the next started intent, the latest dialog or toast, and the saved preferences. setUp resets the
 * static selection and Settings flags, which persist between tests. Main marks the EULA and the
 * notice as already seen, so the main screen opens without either alert.
 */
package com.sybevel.Carrom3DFull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sybevel.Carrom3DFull.GameSelection.ActivityMain;
import com.sybevel.Carrom3DFull.GameSelection.ActivitySubGame;
import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.GameSelection.OpponentsActivity;
import com.sybevel.Carrom3DFull.GameSelection.ShowAds;
import com.sybevel.Carrom3DFull.Help.About;
import com.sybevel.Carrom3DFull.Help.ChatTerms;
import com.sybevel.Carrom3DFull.Help.Eula;
import com.sybevel.Carrom3DFull.Help.HelpActivity;
import com.sybevel.Carrom3DFull.Help.WebViewActivity;
import com.sybevel.Carrom3DFull.Facebook.Utility;
import com.sybevel.Carrom3DFull.Settings.Settings;
import com.sybevel.Carrom3DFull.Settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and the screens around the game. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Prefix for the app's class names and intent extra keys.
	 */
	static final String PKG = "com.sybevel.Carrom3DFull.";

	@Before
	public void setUp() {
		GameSelection.gameType = GameSelection.GameType.Pool;
		GameSelection.boardType = GameSelection.BoardType.Pool9Ball;
		Settings.showFBButton = true;
		Settings.isGoogleTV = false;
		Utility.fbNoticeDisplayed = false;
	}

	static SharedPreferences Prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	static String Started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Returns null when nothing was started, so tests can assert that no screen opened.
		return i == null ? null : i.getComponent().getClassName();
	}

	static View Content(Activity a) {
		// Assumes the screen's layout root is the only child of the content frame.
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static ActivityMain Main() {
		// With both flags set, the main screen skips the EULA and the notice.
		Prefs(Settings.PREFS).edit().putBoolean("EulaAccepted2", true).putBoolean("fbNoticeDisplayed", true).commit();
		return Robolectric.buildActivity(ActivityMain.class).setup().get();
	}

	@Test
	public void acceptingTheEulaStoresItAndGoesOnToTheFacebookNoticeOnce() {
		// EulaButton asks for the version of the EULA screen that has accept and decline buttons.
		Eula eula = Robolectric.buildActivity(Eula.class, new Intent().putExtra(PKG + "EulaButton", true)).setup().get();
		ClickButton(eula, "接受");
		assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
		assertTrue(Prefs(Settings.PREFS).getBoolean("EulaAccepted2", false));

		// fbNoticeDisplayed is still unset, so the main screen raises the notice alert.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals("3D台球", ((TextView) main.findViewById(R.id.TextView01)).getText().toString());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("连接到 Facebook?", shadowOf(notice).getTitle().toString());
		// Even declining the notice records that it has been shown.
		notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(Prefs(Settings.PREFS).getBoolean("fbNoticeDisplayed", false));

		// Once the notice has been seen, the update check runs instead.
		ShadowDialog.reset();
		// The second main screen stores a positive updateChkElapsedDays, which shows that the
		// update check ran.
		Robolectric.buildActivity(ActivityMain.class).setup();
		assertTrue(Prefs(Settings.PREFS).getLong("updateChkElapsedDays", 0) > 0);
	}

	@Test
	public void decliningTheEulaClosesTheMainScreen() {
		Eula eula = Robolectric.buildActivity(Eula.class, new Intent().putExtra(PKG + "EulaButton", true)).setup().get();
		ClickButton(eula, "拒绝");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(eula).getResultCode());

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Returning RESULT_CANCELED for the EULA request finishes the main screen and shows a
		// toast.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("如果要继续"));
	}

	@Test
	public void chatTermsStoreTheirFlagOnAccept() {
		ChatTerms terms = Robolectric.buildActivity(ChatTerms.class).setup().get();
		ClickButton(terms, "接受");
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
		// Accepting the terms stores the flag in the network preferences file.
		assertTrue(Prefs("Carrom3DNetworkPrefs").getBoolean("ChatTermsAccepted", false));
	}

	static void ClickButton(Activity a, String text) {
		// The first touchable Button whose text matches exactly is clicked; if none matches, the
		// test fails.
		for (View v : a.getWindow().getDecorView().getTouchables())
			if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		throw new AssertionError("no button " + text);
	}

	@Test
	public void panelsOpenTheirScreens() {
		ActivityMain main = Main();
		// Pool opens the board list limited to solo boards, while carrom sets SoloOnly to false.
		main.findViewById(R.id.pool).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(PKG + "GameSelection.ActivitySubGame", i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra(PKG + "SoloOnly", false));
		main.findViewById(R.id.carrom).performClick();
		assertFalse(shadowOf(main).getNextStartedActivity().getBooleanExtra(PKG + "SoloOnly", true));
		// Crokinole skips the board list: it sets the board type and goes straight to the
		// opponents.
		main.findViewById(R.id.crokinole).performClick();
		assertEquals(PKG + "GameSelection.OpponentsActivity", Started(main));
		assertEquals(GameSelection.BoardType.Crokinole, GameSelection.boardType);
		main.findViewById(R.id.help).performClick();
		assertEquals(PKG + "Help.HelpActivity", Started(main));
		main.findViewById(R.id.cash).performClick();
		assertEquals(PKG + "ScoresActivity", Started(main));
		main.findViewById(R.id.about).performClick();
		assertEquals(PKG + "Help.About", Started(main));
	}

	static int Drawable(View v) {
		// The resource id that the view's background was inflated from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	@Config(qualifiers = "land")
	public void focusAndTouchSwapThePanelDrawables() {
		ActivityMain main = Main();
		View pool = main.findViewById(R.id.pool), help = main.findViewById(R.id.help);
		// Focus switches each panel to its selected drawable.
		pool.getOnFocusChangeListener().onFocusChange(pool, true);
		assertEquals(R.drawable.rndpanetlsel, Drawable(pool));
		help.getOnFocusChangeListener().onFocusChange(help, true);
		assertEquals(R.drawable.rndpanetopsel, Drawable(help));
		// Touching pool selects it again and puts help back on its plain drawable.
		pool.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(R.drawable.rndpanetlsel, Drawable(pool));
		assertEquals(R.drawable.rndpanetop, Drawable(help));
	}

	@Test
	@Config(qualifiers = "port")
	public void portraitSidePanelsUseTheirOwnDrawables() {
		ActivityMain main = Main();
		View cash = main.findViewById(R.id.cash);
		// In portrait the cash panel uses its own selected drawable.
		cash.getOnFocusChangeListener().onFocusChange(cash, true);
		assertEquals(R.drawable.rndpanemidhsel, Drawable(cash));
	}

	@Test
	public void rateButtonShowsAfterFiveGamesFromTheStoreAndOpensIt() {
		// The install source is set to the store's package, and with five games played and the FB
		// button hidden, the rate button shows.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setInstallSourceInfo(RuntimeEnvironment.getApplication().getPackageName(), "com.android.vending", "com.android.vending");
		Prefs(Settings.PREFS).edit().putInt("numGamesPlayed", 5).commit();
		Settings.showFBButton = false;
		ActivityMain main = Main();
		assertEquals(View.GONE, main.findViewById(R.id.btnFB).getVisibility());
		Button rate = main.findViewById(R.id.btnRate);
		assertEquals(View.VISIBLE, rate.getVisibility());
		rate.performClick();
		// Confirming the rate alert opens the store page for this app, records ratingAdded, and
		// hides the button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("market://details?id=com.sybevel.Carrom3DFull", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(Prefs(Settings.PREFS).getBoolean("ratingAdded", false));
		assertEquals(View.GONE, rate.getVisibility());
	}

	@Test
	public void aPoolBoardLeadsToTheOpponentsThenTheGameOrTheFacebookFriends() {
		ActivitySubGame sub = Robolectric.buildActivity(ActivitySubGame.class,
				new Intent().putExtra(PKG + "SoloOnly", true)).setup().get();
		ListView list = (ListView) Content(sub);
		// The solo pool list has four boards, and row 3 is UK 8-ball.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("英式8球", list.getAdapter().getItem(3));
		list.performItemClick(null, 3, 3);
		assertEquals(GameSelection.BoardType.PoolUK8Ball, GameSelection.boardType);
		Intent next = shadowOf(sub).getNextStartedActivity();
		assertEquals(PKG + "GameSelection.OpponentsActivity", next.getComponent().getClassName());
		OpponentsActivity opp = Robolectric.buildActivity(OpponentsActivity.class, next).setup().get();
		list = (ListView) Content(opp);
		// Row 0 is playing alone, which starts the game screen; row 1 opens FBActivity with
		// InvokerID 0.
		list.performItemClick(null, 0, 0);
		assertEquals(GameSelection.Opponent.Self, GameSelection.opponent);
		assertEquals(PKG + "Carrom3DActivity", Started(opp));
		list.performItemClick(null, 1, 1);
		Intent fb = shadowOf(opp).getNextStartedActivity();
		assertEquals(PKG + "GameSelection.FBActivity", fb.getComponent().getClassName());
		assertEquals(0, fb.getIntExtra(PKG + "InvokerID", -1));

		GameSelection.gameType = GameSelection.GameType.Snooker;
		// Snooker has no boards, so the list screen shows a toast and starts nothing.
		ActivitySubGame none = Robolectric.buildActivity(ActivitySubGame.class).setup().get();
		assertEquals("此游戏暂无可用的球桌.", ShadowToast.getTextOfLatestToast());
		assertNull(Started(none));
		GameSelection.boardType = GameSelection.BoardType.Crokinole;
		// Crokinole offers no opponent list here, and nothing is started.
		OpponentsActivity noOpponents = Robolectric.buildActivity(OpponentsActivity.class).setup().get();
		assertNull(Started(noOpponents));
	}

	@Test
	public void settingsChangesAreSavedAndRestored() {
		SettingsActivity sa = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ViewGroup form = (ViewGroup) Content(sa);
		((CheckBox) form.getChildAt(6)).setChecked(!Settings.preventSleep);
		// The form is reached by child index: 6 is the keep-awake checkbox, 3 the collision vector
		// spinner and 1 the shoot option spinner.
		boolean sleep = Settings.preventSleep;
		((Spinner) form.getChildAt(3)).setSelection(Settings.CollisionVector.LongBoth.getVec());
		((Spinner) form.getChildAt(1)).setSelection(Settings.ShootOptions.Swipe.ordinal());
		// The collision spinner is positioned by getVec and the shoot spinner by ordinal; idling
		// runs their selection listeners, which save the choices.
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.CollisionVector.LongBoth, Settings.collisionVector);
		// The statics are scrambled so that only RestoreUserSettings can bring back the saved
		// values.
		Settings.preventSleep = !sleep;
		Settings.collisionVector = Settings.CollisionVector.None;
		Settings.eShootOption = Settings.ShootOptions.Button;
		Settings.RestoreUserSettings(sa);
		assertEquals(sleep, Settings.preventSleep);
		assertEquals(Settings.CollisionVector.LongBoth, Settings.collisionVector);
		assertEquals(Settings.ShootOptions.Swipe, Settings.eShootOption);
	}

	@Test
	public void statsPersistAndTheScoresPageShowsThemWithTotals() {
		GameSelection.boardType = GameSelection.BoardType.Pool10Ball;
		GameSelection.UpdateStats(1, 0, 0);
		// The two calls give 10-ball one won, one lost and one abandoned game; with 2 UK 8-ball
		// wins, the total won is 1 + 2 = 3.
		GameSelection.UpdateStats(0, 1, 1);
		GameSelection.statsPoolUK8.won = 2;
		Context c = RuntimeEnvironment.getApplication();
		Settings.SaveUserSettings(c);
		// The won counts are zeroed after saving, so the asserts show the values that
		// RestoreUserSettings reloaded.
		GameSelection.statsPoolUS10.won = GameSelection.statsPoolUK8.won = 0;
		Settings.RestoreUserSettings(c);
		assertEquals(1, GameSelection.statsPoolUS10.won);
		assertEquals(1, GameSelection.statsPoolUS10.abandoned);

		ScoresActivity scores = Robolectric.buildActivity(ScoresActivity.class).setup().get();
		// The scores page is HTML loaded into its WebView, and the test reads it back.
		String html = shadowOf((WebView) scores.findViewById(R.id.WebView01)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<tr><td>美式10球</td><td>1</td><td>1</td><td>1</td>"));
		assertTrue(html.contains("<td>总计</td><td>3</td><td>1</td><td>1</td>"));
	}

	@Test
	public void helpTopicsOpenTheirPagesAndInfoShowsTheRulesOfTheGame() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = (ListView) Content(help);
		// Row 6 starts the help page with helpidx 6, which loads the controls page.
		list.performItemClick(null, 6, 6);
		Intent page = shadowOf(help).getNextStartedActivity();
		assertEquals(6, page.getIntExtra("helpidx", -1));
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals("file:///android_res/raw/help_controls.html",
				shadowOf((WebView) Content(web)).getLastLoadedUrl());

		// The info screen loads the rules page for the current board type.
		GameSelection.boardType = GameSelection.BoardType.Pool10Ball;
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals("file:///android_res/raw/rules_10ball.html",
				shadowOf((WebView) Content(info)).getLastLoadedUrl());
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		// The About text must contain the app name and the current version name.
		Settings.versionName = "2.5";
		About about = Robolectric.buildActivity(About.class).setup().get();
		String text = ((TextView) Content(about)).getText().toString();
		assertTrue(text.contains("3D台球") && text.contains("2.5"));
	}

	/**
	 * A minimal activity that records whether the dismiss callback ran.
	 */
	static class AdScreen extends Activity implements ShowAds.DismissListener {
		boolean dismissed = false;

		public void onDismissAd() { dismissed = true; }
	}

	@Test
	public void interstitialAdTellsTheScreenWhenDismissed() {
		AdScreen screen = Robolectric.buildActivity(AdScreen.class).setup().get();
		ShowAds ads = new ShowAds();
		GameSelection.showInterstitialAd = true;
		// With showInterstitialAd set, loading and showing the ad here calls back onDismissAd and
		// clears the flag.
		ads.LoadIntertitialAd(screen);
		ads.showReceivedAd();
		assertTrue(screen.dismissed);
		assertFalse(GameSelection.showInterstitialAd);
	}
}
