/*
 * Robolectric tests that drive Carrom3DActivity through its GL view and key handling and then
 * check the board's GameState, shot fields, status text and alerts. Each test either opens a board
 * with Open or walks the selection screens to reach the game. setUp resets the static selection
 * and shoot settings and marks the four first-run alerts as shown, so every test starts solo and
 * offline with button shooting and no first-run alert in the way. OnScreen turns table points into
 * touch positions with the renderer's viewProj, so Open must run frames before any point is
 * converted. Dialogs raised by controls, keys or Post are read after the main looper is idled.
 */
package com.sybevel.Carrom3DFull;

import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sybevel.Carrom3DFull.GameSelection.ActivitySubGame;
import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.GameSelection.OpponentsActivity;
import com.sybevel.Carrom3DFull.Settings.Settings;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game screen: the board, its drawing and controls, and Carrom3DActivity's alerts and menu. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * Set by Open, or built directly by the tests that go through the selection screens; renderer
	 * and gl are only set by Open.
	 */
	Carrom3DActivity activity;
	GameRenderer renderer;
	GL10 gl;

	@Before
	public void setUp() {
		// These statics keep their values between tests in the same JVM, so each test starts from
		// solo play, a board that is not networked, and shooting by button only.
		GameSelection.opponent = GameSelection.Opponent.Self;
		GameBoard.networkPlay = false;
		Settings.eShootOption = Settings.ShootOptions.Button;
		// commit writes synchronously, so the activity built afterwards sees all four alerts as
		// already shown; firstRunAlertsComeInTurn clears this file to see them again.
		RuntimeEnvironment.getApplication().getSharedPreferences("Carrom3DExtra", 0).edit()
				.putBoolean("quickHelpAlertDisplayed", true).putBoolean("swipeToShootAlertDisplayed", true)
				.putBoolean("sensitivityAlertDisplayed", true).putBoolean("repositionAlertDisplayed", true).commit();
	}

	void Open(GameSelection.BoardType type) {
		// The board type is set before the activity is built so that the activity opens this
		// board.
		GameSelection.boardType = type;
		activity = Robolectric.buildActivity(Carrom3DActivity.class).setup().get();
		renderer = GLView.renderer;
		// An 800x480 surface and two frames give the renderer a width, height and viewProj before
		// any OnScreen call.
		gl = GLStandIn.Start(renderer, 800, 480);
		GLStandIn.Frames(renderer, gl, 2);
	}

	/** Where a table point shows on the screen. */
	float[] OnScreen(float x, float y, float z) {
		float[] o = new float[4];
		// The point is taken as homogeneous (x, y, z, 1), so the result's w carries the
		// perspective divide.
		Matrix.multiplyMV(o, 0, renderer.viewProj, 0, new float[] { x, y, z, 1 }, 0);
		// Dividing by w gives normalized coordinates in -1..1, which are mapped to pixels with y
		// flipped because screen y grows downward; for example, normalized (0, 0) on 800x480
		// becomes (400, 240) and normalized (1, 1) becomes (800, 0).
		return new float[] { (o[0] / o[3] + 1) / 2 * renderer.width, (1 - o[1] / o[3]) / 2 * renderer.height };
	}

	void Touch(int action, float[] p) {
		GLView view = activity.findViewById(R.id.glview);
		// Down time is 0 and event time is now; the last argument is the meta state.
		view.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p[0], p[1], 0));
	}

	void Key(int keyCode) {
		// A down followed by an up, both sent through the activity so its own key handling runs as
		// well as the board's.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Assumes the list screen's content view is its ListView; row i is clicked with i as both
	 * position and id, and no row view is passed.
	 */
	static void Pick(android.app.Activity list, int i) {
		((android.widget.ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, i, i);
	}

	/** Taps the on-screen control i (0 shoot, 2 exit, 3 menu). */
	void TapControl(int i) {
		// The control's corner is measured with y from the bottom, so y is flipped against the
		// height; the 5-pixel offset moves the touch just inside the control.
		float[] c = renderer.Controls()[i];
		Touch(MotionEvent.ACTION_DOWN, new float[] { c[0] + 5, renderer.height - c[1] - 5 });
		Touch(MotionEvent.ACTION_UP, new float[] { c[0] + 5, renderer.height - c[1] - 5 });
		// Idling runs whatever the control posted, such as showing its dialog.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aBoardChosenInTheListOpensTheGameScreenWithIt() {
		GameSelection.gameType = GameSelection.GameType.Pool;
		// SoloOnly limits the pool list to boards that can be played alone; each next screen is
		// built from the intent the previous one started.
		ActivitySubGame sub = Robolectric.buildActivity(ActivitySubGame.class,
				new Intent().putExtra("com.sybevel.Carrom3DFull.SoloOnly", true)).setup().get();
		Pick(sub, 1);
		OpponentsActivity opp = Robolectric.buildActivity(OpponentsActivity.class, shadowOf(sub).getNextStartedActivity()).setup().get();
		Pick(opp, 0);
		activity = Robolectric.buildActivity(Carrom3DActivity.class, shadowOf(opp).getNextStartedActivity()).setup().get();
		// Row 1 of the pool list gives the 10-ball board.
		assertTrue(GLView.renderer.board instanceof PoolRegular10Ball);
		ShadowLooper.idleMainLooper();
		// The status line is filled only after the looper runs the posted update.
		assertTrue(((android.widget.TextView) activity.findViewById(R.id.TextView01)).getText().toString().startsWith("你"));
	}

	@Test
	public void theCueBallIsPlacedByTouchAndAStrokePlayedByTheShootControl() {
		Open(GameSelection.BoardType.Pool9Ball);
		GameBoard b = renderer.board;
		// The touch starts on the cue ball (aCoins[0]) at ball-radius height; dragging to (-0.8,
		// 0.1) and releasing places it there and moves the board on to shooting.
		Touch(MotionEvent.ACTION_DOWN, OnScreen(b.aCoins[0].pos.x, b.aCoins[0].pos.y, PoolBall.radius));
		Touch(MotionEvent.ACTION_MOVE, OnScreen(-0.8f, 0.1f, PoolBall.radius));
		Touch(MotionEvent.ACTION_UP, OnScreen(-0.8f, 0.1f, PoolBall.radius));
		assertEquals(GameBoard.GameState.eShootStriker, b.State);
		assertEquals(-0.8f, b.aCoins[0].pos.x, 0.01f);
		// Drag to aim, then the shoot control.
		float angle = b.aimAngle;
		// A 20-pixel horizontal drag in the upper part of the screen turns the aim without moving
		// the ball.
		Touch(MotionEvent.ACTION_DOWN, new float[] { 400, 100 });
		Touch(MotionEvent.ACTION_MOVE, new float[] { 380, 100 });
		Touch(MotionEvent.ACTION_UP, new float[] { 380, 100 });
		assertNotEquals(angle, b.aimAngle);
		// The aim is then set exactly along the line from the cue ball to aCoins[1], using atan2
		// of their centre difference, so the first contact is ball 1 whatever angle the drag left.
		b.aimAngle = (float) Math.atan2(b.aCoins[1].pos.y - b.aCoins[0].pos.y, b.aCoins[1].pos.x - b.aCoins[0].pos.x);
		TapControl(0);
		assertEquals(GameBoard.GameState.eStrokeStarted, b.State);
		// 600 frames let this stroke end; the state then leaves eStrokeStarted, and firstCollIdx
		// holds the index of the first ball struck.
		GLStandIn.Frames(renderer, gl, 600);
		assertNotEquals(GameBoard.GameState.eStrokeStarted, b.State);
		assertEquals(1, b.firstCollIdx);
	}

	@Test
	public void aQuickSwipeShootsWhenTheShootOptionAllowsIt() {
		Open(GameSelection.BoardType.Pool9Ball);
		GameBoard b = renderer.board;
		// ENTER accepts the cue ball where it lies, so the swipes below act as shots and not as
		// placement.
		b.HandleKeyDown(KeyEvent.KEYCODE_ENTER);
		// Button goes first: with Button the swipe leaves the state alone, while with Both the
		// same 200-pixel swipe starts a stroke, which would carry over into any later pass.
		for (Settings.ShootOptions option : new Settings.ShootOptions[] { Settings.ShootOptions.Button, Settings.ShootOptions.Both }) {
			Settings.eShootOption = option;
			Touch(MotionEvent.ACTION_DOWN, new float[] { 400, 300 });
			Touch(MotionEvent.ACTION_MOVE, new float[] { 500, 300 });
			Touch(MotionEvent.ACTION_UP, new float[] { 600, 300 });
			assertEquals(option == Settings.ShootOptions.Both, b.State == GameBoard.GameState.eStrokeStarted);
		}
	}

	@Test
	public void keysPlaceTheCueBallAimSetPowerAndShoot() {
		Open(GameSelection.BoardType.PoolUK8Ball);
		GameBoard b = renderer.board;
		// The cue ball is put 0.1 on the near side of the baulk x so that placing it there is
		// accepted.
		b.aCoins[0].SetPos(b.BaulkX() - 0.1f, 0);
		Key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(GameBoard.GameState.eShootStriker, b.State);
		// BACK right after placing lets the cue ball be placed again.
		Key(KeyEvent.KEYCODE_BACK);
		assertEquals(GameBoard.GameState.ePositionStriker, b.State);
		Key(KeyEvent.KEYCODE_ENTER);
		float power = b.shotPower;
		// UP raises shotPower and LEFT turns aimAngle above 0.
		Key(KeyEvent.KEYCODE_DPAD_UP);
		Key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(b.shotPower > power && b.aimAngle > 0);
		// An angle of 0 aims along +x; from this rack the first ball struck is expected to be
		// index 9.
		b.aimAngle = 0;
		Key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(GameBoard.GameState.eStrokeStarted, b.State);
		// useES2 is static, so it is set only for these frames, which go through the ES2 drawing
		// path, and is then cleared.
		GameRenderer.useES2 = true;
		GLStandIn.Frames(renderer, gl, 600);
		GameRenderer.useES2 = false;
		assertEquals(9, b.firstCollIdx);
		// Now BACK is the exit alert.
		Key(KeyEvent.KEYCODE_BACK);
		// Once a stroke has been played, BACK no longer returns to cue-ball placement.
		assertEquals("退出确认", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void theMenuControlOpensTheGameMenuAndItsItems() {
		Open(GameSelection.BoardType.Pool6Ball);
		// Control 3 opens the game menu dialog, whose items are found by id.
		TapControl(3);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.info).performClick();
		assertEquals("com.sybevel.Carrom3DFull.InfoActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The cue ball is placed and accepted so the board has moved on before restarting;
		// Post(25, ...) brings the menu dialog back, and its restart item is used next.
		renderer.board.aCoins[0].SetPos(-0.9f, 0.2f);
		renderer.board.HandleKeyDown(KeyEvent.KEYCODE_ENTER);
		GameBoard.Post(25, 0, 0, null);
		ShadowLooper.idleMainLooper();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.restart).performClick();
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the restart alert returns the board to cue-ball placement.
		restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(GameBoard.GameState.ePositionStriker, renderer.board.State);
	}

	@Test
	public void theExitControlAsksAndRestartGivesTheFrameAway() {
		Open(GameSelection.BoardType.Pool9Ball);
		// Control 2 raises the exit alert, whose NEUTRAL button concedes the frame to team 1.
		TapControl(2);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你要重来、继续还是退出这场比赛?", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, renderer.board.arrTeams[1].framesWon);
		// Conceding the last frame ends the game.
		renderer.board.arrTeams[0].framesWon = GameBoard.MATCH_FRAMES - 1;
		GameBoard.Post(10, 0, 0, null);
		ShadowLooper.idleMainLooper();
		OnlineTest.Click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(GameBoard.GameState.eBoardOver, renderer.board.State);
		assertEquals("游戏结束", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// POSITIVE on the re-raised exit alert leaves the game and finishes the activity.
		GameBoard.Post(10, 0, 0, null);
		ShadowLooper.idleMainLooper();
		OnlineTest.Click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theBoardOverDialogFollowsTheScoresAndStartsTheNextFrame() {
		Open(GameSelection.BoardType.Pool9Ball);
		GameBoard b = renderer.board;
		b.arrTeams[0].framesWon = 1;
		// Entering eBoardOver directly raises the board-over alert and refreshes the status text,
		// which then shows team 0's single frame.
		b.SetState(GameBoard.GameState.eBoardOver);
		ShadowLooper.idleMainLooper();
		AlertDialog over = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("游戏结束", shadowOf(over).getTitle().toString());
		assertTrue(((android.widget.TextView) activity.findViewById(R.id.TextView01)).getText().toString().contains("  1\n"));
		// POSITIVE racks the next frame, keeps the frame count, and gives the break to player 1.
		over.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(GameBoard.GameState.ePositionStriker, b.State);
		assertEquals(1, b.arrTeams[0].framesWon);
		assertEquals(1, b.nCurPlayer);
	}

	@Test
	public void firstRunAlertsComeInTurn() {
		// Clearing the file makes all four first-run flags false, so the alerts return in order.
		RuntimeEnvironment.getApplication().getSharedPreferences("Carrom3DExtra", 0).edit().clear().commit();
		ActivityController<Carrom3DActivity> c = Robolectric.buildActivity(Carrom3DActivity.class).setup();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("快速帮助", shadowOf(help).getTitle().toString());
		// Accepting the quick help opens help page 6.
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(6, shadowOf(c.get()).getNextStartedActivity().getIntExtra("helpidx", -1));
		// The next alert waits for the screen to come back, so pause and resume bring up the
		// swipe-to-shoot alert.
		c.pause().resume();
		AlertDialog swipe = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("滑动击球", shadowOf(swipe).getTitle().toString());
		swipe.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Accepting it switches shooting to Both.
		assertEquals(Settings.ShootOptions.Both, Settings.eShootOption);
	}
}
