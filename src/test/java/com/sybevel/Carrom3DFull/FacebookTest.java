/*
 * Robolectric tests of FBActivity's friend list and of how ActivityMain handles links carrying
 * Facebook request ids, run against local fb and server objects made for each test. setUp seeds
 * one user, three friends with pictures, a saved session token valid for a day and the installed
 * katana package, and clears Utility's static login state so no test inherits another's.
 * Background work is awaited with OnlineTest.Await, or by sleeping and then draining the main
 * looper, before asserting.
 */
package com.sybevel.Carrom3DFull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sybevel.Carrom3DFull.Facebook.Utility;
import com.sybevel.Carrom3DFull.GameSelection.ActivityMain;
import com.sybevel.Carrom3DFull.GameSelection.FBActivity;
import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.Settings.Settings;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook friends, invitations and login, against the stand-ins for Facebook and the game server. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	FacebookStandIn fb;
	GameServerStandIn server;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		fb = new FacebookStandIn();
		fb.Point();
		Settings.Initialize(app);
		server = new GameServerStandIn();
		// The address goes both into preferences and into the static field, because
		// Settings.Initialize has already run above.
		Settings.UpdatePrefString(app, "serverAddress", server.Address());
		Settings.serverAddress = server.Address();
		fb.me = new JSONObject("{\"id\":\"100\",\"name\":\"小红\",\"picture\":\"p\"}");
		fb.friends = new JSONArray();
		// Each row is uid, name, is_app_user and the drawable served as that friend's picture; two
		// of the three are app users.
		for (String[] f : new String[][] { { "201", "小明", "true", "play" }, { "202", "小刚", "false", "help" }, { "203", "小丽", "true", "info" } }) {
			fb.friends.put(new JSONObject().put("uid", f[0]).put("name", f[1]).put("is_app_user", Boolean.parseBoolean(f[2]))
					.put("pic_square", fb.Address() + "pic/" + f[0]));
			// The path is relative to the working directory, so the tests must run from the module
			// root.
			fb.pictures.put(f[0], Files.readAllBytes(Paths.get("src/main/res/drawable/" + f[3] + ".png")));
		}
		// A saved session, and the Facebook app on the device.
		app.getSharedPreferences("facebook-session", 0).edit().putString("access_token", fb.token)
				.putLong("expires_in", System.currentTimeMillis() + 86400000L).commit();
		PackageInfo katana = new PackageInfo();
		katana.packageName = "com.facebook.katana";
		shadowOf(app.getPackageManager()).installPackage(katana);
		// With the Eula already accepted, ActivityMain does not open the Eula first as it does on
		// a fresh start.
		Settings.UpdatePrefBoolean(app, "EulaAccepted2", true);
		// Utility keeps login state in statics that outlive a test, so each is reset here.
		Utility.facebook = null;
		Utility.model = null;
		Utility.fbAuthorized = false;
		Utility.fbRegisteredUserID = null;
	}

	@After
	public void tearDown() {
		fb.Stop();
		server.Stop();
	}

	/**
	 * Opens FBActivity with the given InvokerID and returns once the greeting shows the user's
	 * name; invoker 1 lists every friend for inviting, 0 only friends who play.
	 */
	FBActivity Friends(int invoker) throws Exception {
		FBActivity a = Robolectric.buildActivity(FBActivity.class,
				new Intent().putExtra("com.sybevel.Carrom3DFull.InvokerID", invoker)).setup().get();
		OnlineTest.Await(() -> ((TextView) a.findViewById(R.id.txtName)).getText().toString().equals("Welcome 小红!"));
		return a;
	}

	/**
	 * Asks the adapter for a fresh row view with nothing to recycle, so repeated calls inside
	 * Await see pictures and states that load later.
	 */
	static View Row(FBActivity a, int i) {
		ListView list = a.findViewById(R.id.ListView01);
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void invitingListsEveryFriendWithPicturesAndTheRegisteredMark() throws Exception {
		FBActivity a = Friends(1);
		ListView list = a.findViewById(R.id.ListView01);
		assertEquals(3, list.getAdapter().getCount());
		OnlineTest.Await(() -> Row(a, 0).findViewById(R.id.rowImage).getVisibility() == View.VISIBLE
				&& Row(a, 1).findViewById(R.id.rowImage).getVisibility() == View.VISIBLE);
		// Inviting: friends already playing are marked and can't be picked, the others can.
		assertEquals(View.VISIBLE, Row(a, 0).findViewById(R.id.rowCheck).getVisibility());
		assertFalse(Row(a, 0).isEnabled());
		assertTrue(Row(a, 1).isEnabled());
		// Registration of user 100 reaches the server, and the id is stored only after the server
		// has answered.
		OnlineTest.Await(() -> server.registered.contains("100 Y"));
		assertEquals("100", app.getSharedPreferences(Settings.PREFS, 0).getString("fbRegisteredUserID", null));
	}

	@Test
	public void aRegistrationTheServerMissesIsNotStoredAndIsSentAgainNextTime() throws Exception {
		server.Stop();
		Friends(1);
		// The sleep lets the failed request finish, and idling the looper runs any callbacks it
		// posted before the checks.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(null, app.getSharedPreferences(Settings.PREFS, 0).getString("fbRegisteredUserID", null));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		server = new GameServerStandIn();
		// Only the static field gets the new address; the second Friends call reads it from there.
		Settings.serverAddress = server.Address();
		Friends(1);
		OnlineTest.Await(() -> server.registered.contains("100 Y") && "User registered".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aNewGameListsOnlyFriendsWhoPlay() throws Exception {
		app.getSharedPreferences("Carrom3DNetworkPrefs", 0).edit().putBoolean("ChatTermsAccepted", true).commit();
		FBActivity a = Friends(0);
		ListView list = a.findViewById(R.id.ListView01);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("小明", ((TextView) Row(a, 1).findViewById(R.id.rowText)).getText().toString());
		OnlineTest.Await(() -> Row(a, 1).isEnabled());
	}

	@Test
	public void loggingOutEndsTheSessionAndEmptiesTheListAndLoginOpensTheDialog() throws Exception {
		FBActivity a = Friends(1);
		Button logout = a.findViewById(R.id.btnLogout);
		logout.performClick();
		OnlineTest.Await(() -> ((TextView) a.findViewById(R.id.txtName)).getText().toString().equals("您还没有登录"));
		assertEquals(0, ((ListView) a.findViewById(R.id.ListView01)).getAdapter().getCount());
		// Logging out sets fbNeedsLogin and leaves fb without a token.
		assertTrue(app.getSharedPreferences(Settings.PREFS, 0).getBoolean("fbNeedsLogin", false));
		assertEquals(null, fb.token);
		// Logged out, the same button logs in through the SDK's web dialog (the device grants INTERNET at install).
		shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.INTERNET);
		logout.performClick();
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.facebook.widget.WebDialog);
	}

	@Test
	public void aRefusedSavedTokenAsksForLoginOnceAndTheNewTokenLoadsTheList() throws Exception {
		// A saved token that fb refuses forces the login dialog.
		app.getSharedPreferences("facebook-session", 0).edit().putString("access_token", "OLD").commit();
		shadowOf((android.app.Application) app).grantPermissions(android.Manifest.permission.INTERNET);
		FBActivity a = Robolectric.buildActivity(FBActivity.class, new Intent().putExtra("com.sybevel.Carrom3DFull.InvokerID", 1)).setup().get();
		OnlineTest.Await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.facebook.widget.WebDialog);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		// Exactly one refusal: the activity asked for login once and did not retry the old token.
		assertEquals(1, fb.refused);
		// The login page redirects with the token that Facebook accepts.
		java.lang.reflect.Method view = com.facebook.widget.WebDialog.class.getDeclaredMethod("getWebView");
		view.setAccessible(true);
		android.webkit.WebView web = (android.webkit.WebView) view.invoke(org.robolectric.shadows.ShadowDialog.getLatestDialog());
		// Feeds the client the redirect a successful login ends with, carrying the token fb
		// accepts and a one-day expiry in seconds.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fbconnect://success?access_token=" + fb.token + "&expires_in=86400");
		OnlineTest.Await(() -> ((TextView) a.findViewById(R.id.txtName)).getText().toString().equals("Welcome 小红!"));
		assertEquals(3, ((ListView) a.findViewById(R.id.ListView01)).getAdapter().getCount());
		assertEquals(fb.token, app.getSharedPreferences("facebook-session", 0).getString("access_token", null));
	}

	/**
	 * Registers the request JSON with fb under its id and launches ActivityMain with a VIEW intent
	 * whose request_ids list ends with that id.
	 */
	ActivityMain Invited(String id, String json) throws Exception {
		fb.requests.put(id, new JSONObject(json));
		return Robolectric.buildActivity(ActivityMain.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://app/?request_ids=1," + id))).setup().get();
	}

	@Test
	public void aGameInvitationAsksAndStartsTheGameAfterTheChatTerms() throws Exception {
		// Joins the private board FCBK_x on the server as the inviting player before the
		// invitation arrives.
		GameServerClientJoin("FCBK_x");
		// The data field is a JSON string nested in the JSON, hence the double escaping; it names
		// the game type, private board id and table shape.
		ActivityMain main = Invited("222", "{\"id\":\"222\",\"from\":{\"name\":\"小明\"},\"to\":{\"name\":\"小红\"},"
				+ "\"data\":\"{\\\"gametype\\\":\\\"Pool10Ball\\\",\\\"pvtid\\\":\\\"FCBK_x\\\",\\\"tblshape\\\":\\\"Regular\\\"}\"}");
		OnlineTest.Await(() -> OnlineTest.Title().equals("Invitation") && !fb.requests.containsKey("222"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("小明 正在邀请你加入在线游戏 美式10球"));
		OnlineTest.Click(AlertDialog.BUTTON_POSITIVE);
		OnlineTest.Await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// Request code 499 is the chat-terms screen, shown before the game can start.
		assertEquals(499, shadowOf(main).getNextStartedActivityForResult().requestCode);
		// -1 is Activity.RESULT_OK, so the terms count as accepted and the game activity starts
		// next.
		shadowOf(main).receiveResult(new Intent().setClassName(app, "com.sybevel.Carrom3DFull.Help.ChatTerms"), -1, null);
		assertEquals("com.sybevel.Carrom3DFull.Carrom3DActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("FCBK_x", GameSelection.privateBoardId);
		assertEquals(GameSelection.Opponent.Facebook, GameSelection.opponent);
		assertTrue(GameSelection.joinPvt);
	}

	void GameServerClientJoin(String board) {
		assertTrue(new com.sybevel.Carrom3DFull.GameServer.GameServerClient(null).Join(board, "Pool10BallV10", "小明", true));
	}

	@Test
	public void aPlainRequestShowsItsToastAndOneMissingFieldsShowsNothing() throws Exception {
		Settings.UpdatePrefBoolean(app, "fbNoticeDisplayed", true);
		Invited("333", "{\"id\":\"333\",\"from\":{\"name\":\"小明\"},\"to\":{\"name\":\"小红\"},\"message\":\"来玩吧\"}");
		// The toast is the sender's name and message separated by a blank line; the request is
		// then deleted.
		OnlineTest.Await(() -> "小明 sent you a request\n\n来玩吧".equals(ShadowToast.getTextOfLatestToast()) && !fb.requests.containsKey("333"));

		ShadowToast.reset();
		// With neither message nor data the request yields no toast and stays on fb.
		Invited("444", "{\"id\":\"444\",\"from\":{\"name\":\"小明\"},\"to\":{\"name\":\"小红\"}}");
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertTrue(fb.requests.containsKey("444"));

		// An invitation to a game this version doesn't know is dropped without a question.
		Invited("666", "{\"id\":\"666\",\"from\":{\"name\":\"小明\"},\"to\":{\"name\":\"小红\"},"
				+ "\"data\":\"{\\\"gametype\\\":\\\"Pool8Ball\\\",\\\"pvtid\\\":\\\"FCBK_y\\\",\\\"tblshape\\\":\\\"Regular\\\"}\"}");
		// Pool8Ball is not a game type this code accepts, so the request is deleted without the
		// invitation dialog.
		OnlineTest.Await(() -> !fb.requests.containsKey("666"));
		assertFalse(OnlineTest.Title().equals("Invitation"));
	}

	@Test
	public void anInvitationAfterLoggingOutAsksToLogInFirst() throws Exception {
		// fbNeedsLogin makes an incoming request ask for login before anything else, and the
		// dialog is up as soon as setup returns.
		Settings.UpdatePrefBoolean(app, "fbNeedsLogin", true);
		Invited("555", "{\"id\":\"555\",\"from\":{\"name\":\"小明\"},\"to\":{\"name\":\"小红\"},\"message\":\"来玩吧\"}");
		assertEquals("登录Facebook", OnlineTest.Title());
	}
}
