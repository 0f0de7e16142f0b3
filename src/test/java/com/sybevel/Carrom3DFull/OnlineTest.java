/*
 * Robolectric tests of networked play, the update check and the server notice, all run against a
 * local GameServerStandIn whose address is written into both the stored and the static
 * serverAddress. Server replies arrive on other threads, so the tests poll with Await, which idles
 * the main looper between 10 ms sleeps. In the two-device test, a second GameBoard with its own
 * GameServerClient acts as the friend's side, and both boards are read and stepped while holding
 * their locks. tearDown closes the game's server client before stopping the server. Title and
 * Click are static and are also used by GameScreenTest.
 */
package com.sybevel.Carrom3DFull;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sybevel.Carrom3DFull.GameSelection.ActivityMain;
import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.GameServer.GameServerClient;
import com.sybevel.Carrom3DFull.Settings.Settings;

import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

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

/** Online play, the update check and the server notice, against the game server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	GameServerStandIn server;
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = new GameServerStandIn();
		// The preference and the static field both point at this server, so code reading either
		// one reaches it.
		Settings.UpdatePrefString(app, "serverAddress", server.Address());
		Settings.serverAddress = server.Address();
		// The static versionName is cleared so that any value seen afterwards came from this
		// test's server.
		GameServerClient.versionName = null;
		// The four first-run alerts are marked as shown so that Title sees only the alerts under
		// test.
		app.getSharedPreferences("Carrom3DExtra", 0).edit().putBoolean("quickHelpAlertDisplayed", true)
				.putBoolean("swipeToShootAlertDisplayed", true).putBoolean("sensitivityAlertDisplayed", true)
				.putBoolean("repositionAlertDisplayed", true).commit();
	}

	@After
	public void tearDown() {
		// The game's client is closed while the server is still up; this is skipped when no
		// renderer exists.
		if (GLView.renderer != null)
			GLView.renderer.board.PreCloseServerClient();
		server.Stop();
	}

	static void Await(BooleanSupplier done) throws Exception {
		// Up to 1000 rounds of idling and sleeping 10 ms, about ten seconds in all.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// A last idle and check, so a condition met on the final round still passes and a timeout
		// fails the test.
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	static String Title() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty title when no alert has been shown, so callers can compare strings
		// without checking for null.
		return d == null ? "" : shadowOf(d).getTitle().toString();
	}

	static void Click(int button) {
		// The looper is idled so that work posted by the button's handler runs before the caller
		// checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theUpdateCheckOffersANewerVersion() throws Exception {
		// The server reports version 9.9; with the EULA and the notice both accepted, the main
		// screen runs the update check, and its alert appears once the reply has arrived.
		server.version = "9.9";
		Settings.UpdatePrefBoolean(app, "EulaAccepted2", true);
		Settings.UpdatePrefBoolean(app, "fbNoticeDisplayed", true);
		Robolectric.buildActivity(ActivityMain.class).setup();
		Await(() -> Title().equals("检测到新版本"));
		assertEquals("9.9", GameServerClient.versionName);
	}

	Carrom3DActivity Game(GameSelection.Opponent opponent, String boardId) {
		// joinPvt is set only for the Facebook opponent, which joins the private board named by
		// boardId.
		GameSelection.opponent = opponent;
		GameSelection.joinPvt = opponent == GameSelection.Opponent.Facebook;
		GameSelection.privateBoardId = boardId;
		GameSelection.yourName = "小红";
		return Robolectric.buildActivity(Carrom3DActivity.class).setup().get();
	}

	@Test
	public void theServerNoticeShowsOnceAndABadChecksumIsIgnored() throws Exception {
		GameSelection.boardType = GameSelection.BoardType.Pool9Ball;
		Game(GameSelection.Opponent.Self, null);
		// The notice text carries a 14-digit timestamp in front of the message.
		server.notice = GameServerStandIn.EncodeNotice("20261217120000球桌维护通知");
		// This post is followed by the notice alert once the server's reply is handled.
		GameBoard.Post(99, 0, 0, null);
		Await(() -> Title().equals("公告"));
		assertEquals("球桌维护通知", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The notice's timestamp is stored so the same notice is not shown twice.
		assertEquals("20261217120000", Settings.serverNotifTS);

		// The valid notice is decoded to find its "||||" separator; keeping everything up to the
		// separator and putting "1234" after it gives a notice whose check part does not match.
		String good = new String(Base64.getDecoder().decode(GameServerStandIn.EncodeNotice("20261218120000新的通知")), "UTF-8");
		server.notice = Base64.getEncoder().encodeToString((good.substring(0, good.indexOf("||||") + 4) + "1234").getBytes("UTF-8"));
		// Resetting makes Title return an empty string unless a new alert appears.
		ShadowAlertDialog.reset();
		GameBoard.Post(99, 0, 0, null);
		// There is nothing to poll for when an alert must not appear, so a fixed wait lets the
		// reply arrive before checking that no alert was shown and the stored timestamp is
		// unchanged.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals("", Title());
		assertEquals("20261217120000", Settings.serverNotifTS);
	}

	@Test
	public void aWaitingInvitationRejectedReachesTheInviter() throws Exception {
		GameSelection.boardType = GameSelection.BoardType.Pool9Ball;
		Game(GameSelection.Opponent.Facebook, "FCBK_invite");
		assertEquals("加入在线对战", Title());
		// POSITIVE on the join alert connects, which sets the static gsvrClient.
		Click(AlertDialog.BUTTON_POSITIVE);
		Await(() -> GameBoard.gsvrClient != null);
		// While the inviter waits, its board is listed as waiting; rejecting it removes the
		// listing and raises the rejection alert on the inviter's screen.
		assertTrue(GameServerClient.IsGameWaiting("FCBK_invite"));
		assertTrue(GameServerClient.RejectGameInvitation("FCBK_invite"));
		assertFalse(GameServerClient.IsGameWaiting("FCBK_invite"));
		Await(() -> Title().equals("拒绝邀请"));
	}

	/** The text of the game screen's latest toast. */
	static String ToastText() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// The game's toasts use a custom view, so their text is read from its TextView01; the
		// result is empty when there is no toast or no view.
		return t == null || t.getView() == null ? "" : ((TextView) t.getView().findViewById(R.id.TextView01)).getText().toString();
	}

	static float[] Positions(GameBoard b) {
		// The positions are read while holding the board's monitor, so the snapshot is not taken
		// in the middle of other code that locks the board.
		synchronized (b) {
			return BoardTestBase.Positions(b);
		}
	}

	/** Plays a shot that misses every ball: a foul, and ball in hand for the other side. */
	static void Miss(GameBoard b) {
		synchronized (b) {
			// With ballInHand at 2, PlaceCueBall must accept (-1.0, -0.5); aiming at pi points
			// along -x, and power 0.1 sends the cue ball away from every ball.
			b.ballInHand = 2;
			assertTrue(b.PlaceCueBall(-1.0f, -0.5f));
			b.aimAngle = (float) Math.PI;
			b.shotPower = 0.1f;
			b.CallSafety();
			// The stroke is started and then run to its end within one lock, so nothing else sees
			// the board halfway through.
			b.BeginStroke();
			BoardTestBase.RunStroke(b);
		}
	}

	static void Finish(GameBoard b) throws Exception {
		// Waits until the board has started the stroke received over the network, then runs that
		// stroke to its end under its lock.
		Await(() -> b.State == GameBoard.GameState.eStrokeStarted);
		synchronized (b) {
			BoardTestBase.RunStroke(b);
		}
	}

	@Test
	public void anOnlineFramePlaysAlikeOnBothDevices() throws Exception {
		GameSelection.boardType = GameSelection.BoardType.Pool10Ball;
		Carrom3DActivity activity = Game(GameSelection.Opponent.Facebook, "FCBK_game");
		Click(AlertDialog.BUTTON_POSITIVE);
		Await(() -> GameBoard.gsvrClient != null);
		// This is the game screen's own board, which is player 0 here.
		GameBoard a = GLView.renderer.board;

		// The friend's device: its own board and client.
		PoolRegular10Ball b = BoardTestBase.Board(new PoolRegular10Ball());
		GameServerClient friend = new GameServerClient(b);
		// The friend joins the same board id with the board type its own board reports, and
		// Connected hands the client to that board.
		assertTrue(friend.Join("FCBK_game", b.GetGameSvrBoardType(), "小明", true));
		b.Connected(friend);
		// Both boards must see the other side online and share one rack before their positions are
		// compared.
		Await(() -> a.opponentOnline && b.opponentOnline && a.rackConfig.equals(b.rackConfig));
		assertEquals("小明", a.GetPlayerName(1));
		Await(() -> ToastText().equals(app.getString(R.string.msg_online)));
		assertTrue(Arrays.equals(Positions(a), Positions(b)));

		// Called objects reach the other side.
		a.HandleKeyDown(android.view.KeyEvent.KEYCODE_0);
		// Two presses of 0 make a call on a, which b must receive as ball 1.
		a.HandleKeyDown(android.view.KeyEvent.KEYCODE_0);
		Await(() -> b.calledBall == 1);

		// A shot each way ends alike on both devices.
		Miss(a);
		// a misses and b replays the stroke it receives; the turn then passes to player 1 and the
		// positions agree.
		Finish(b);
		assertEquals(1, a.nCurPlayer);
		assertTrue(Arrays.equals(Positions(a), Positions(b)));
		// The same in reverse: b fouls, a replays, and the turn comes back to player 0.
		Miss(b);
		Finish(a);
		assertEquals(0, b.nCurPlayer);
		assertTrue(Arrays.equals(Positions(a), Positions(b)));

		// A called shot: the call reaches the friend's board, and its clearing after the stroke does not change how it is judged there.
		for (GameBoard d : new GameBoard[] { a, b })
			synchronized (d) {
				// Both boards get the same layout, balls 3 and 10 at two given points with the cue
				// ball, so the next shot starts identical on each.
				BoardTestBase.Layout(d, new int[] { 3, 10 }, 1.1f, -0.47f, -0.6f, 0.4f);
			}
		// Four presses of 0 followed by three of 1 must leave ball 3 called into pocket 2 on the
		// friend's board.
		for (int k = 0; k < 7; k++)
			a.HandleKeyDown(k < 4 ? android.view.KeyEvent.KEYCODE_0 : android.view.KeyEvent.KEYCODE_1);
		Await(() -> b.calledBall == 3 && b.calledPocket == 2);
		synchronized (a) {
			// The cue ball goes to (0.9, -0.27) and is aimed at ball 3 with power 0.5.
			BoardTestBase.Shoot(a, 0.9f, -0.27f, BoardTestBase.AngleTo(a, 0.9f, -0.27f, 3), 0.5f);
		}
		Await(() -> b.State == GameBoard.GameState.eStrokeStarted);
		// The extra wait lets the message that clears the call reach b before b runs the stroke,
		// so the test checks that clearing the call does not change how b judges the shot.
		Thread.sleep(300);
		Finish(b);
		// The called ball drops, so player 0 keeps the turn on both boards and team 0's cash
		// agrees.
		assertEquals(0, a.nCurPlayer);
		assertEquals(0, b.nCurPlayer);
		assertEquals(a.arrTeams[0].cash, b.arrTeams[0].cash);
		assertTrue(Arrays.equals(Positions(a), Positions(b)));

		// The shot clock runs on one's own turn and passes the turn when it runs out.
		a.Update(44.5f);
		ShadowLooper.idleMainLooper();
		// After 44.5 seconds of a's turn the clock reads 1; one more second runs it out, and the
		// turn passes to player 1 on both boards, after which a hides its clock.
		assertEquals("1", ((TextView) activity.findViewById(R.id.txtClock)).getText().toString());
		a.Update(1.0f);
		Await(() -> b.nCurPlayer == 1 && a.nCurPlayer == 1);
		a.Update(0.1f);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, activity.findViewById(R.id.txtClock).getVisibility());

		// Chat from the friend shows as a toast.
		friend.SendChat("你好");
		// The friend's chat arrives as a toast with the sender's name in front of it.
		Await(() -> ToastText().equals("小明: 你好"));

		// Conceding the frame from the exit alert: both sides count it, in the stats too, and rack anew alike.
		GameSelection.Stats stats = GameSelection.CurrentStats();
		// Both boards run in this process and record into the same stats, so conceding a frame
		// raises both lost and won by one.
		int won = stats.won, lost = stats.lost;
		GameBoard.Post(10, 0, 0, null);
		ShadowLooper.idleMainLooper();
		// NEUTRAL concedes the frame; both sides credit team 1 and rack anew with the same
		// configuration.
		Click(AlertDialog.BUTTON_NEUTRAL);
		Await(() -> b.arrTeams[1].framesWon == 1 && b.rackConfig.equals(a.rackConfig));
		assertEquals(1, a.arrTeams[1].framesWon);
		assertEquals(lost + 1, stats.lost);
		assertEquals(won + 1, stats.won);

		// Leaving from the exit alert concedes the game: the friend is told it won.
		GameBoard.Post(10, 0, 0, null);
		ShadowLooper.idleMainLooper();
		// POSITIVE leaves the game, which finishes the activity; the friend's board then shows
		// that its opponent conceded and records a second win.
		Click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		Await(() -> Title().equals("游戏结束"));
		assertEquals("你的对手已认输.恭喜你赢了!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(won + 2, stats.won);
		friend.Close();
	}
}
