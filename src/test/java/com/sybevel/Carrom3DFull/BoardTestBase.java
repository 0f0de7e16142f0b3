package com.sybevel.Carrom3DFull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** What the board tests share: a board run without a screen, and what it posts to the screen. */
public abstract class BoardTestBase {
	final ArrayList<Message> posted = new ArrayList<Message>();

	@Before
	public void setUp() {
		GameSelection.opponent = GameSelection.Opponent.Self;
		GameBoard.networkPlay = false;
		GameBoard.alertHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(Message.obtain(msg));
			}
		};
	}

	static <T extends GameBoard> T Board(T board) {
		board.Init(RuntimeEnvironment.getApplication());
		board.ResetGame(true, false);
		return board;
	}

	String LastStatus() {
		ShadowLooper.idleMainLooper();
		for (int i = posted.size() - 1; i >= 0; i--)
			if (posted.get(i).what == 2 || posted.get(i).what == 3)
				return (String) posted.get(i).obj;
		return null;
	}

	/** Runs a stroke to its end, as the renderer's frames do. */
	static void RunStroke(GameBoard b) {
		while (b.State == GameBoard.GameState.eStrokeStarted)
			b.Update(0.25f);
	}

	/** Places the cue ball in hand and shoots it at the angle and power given. */
	static void Shoot(GameBoard b, float x, float y, float angle, float power) {
		assertTrue(b.PlaceCueBall(x, y));
		b.aimAngle = angle;
		b.shotPower = power;
		b.BeginStroke();
		RunStroke(b);
	}

	static float AngleTo(GameBoard b, float x0, float y0, int ball) {
		return (float) Math.atan2(b.aCoins[ball].pos.y - y0, b.aCoins[ball].pos.x - x0);
	}

	/** Mid-frame, with ball in hand: only the balls given are on the table, at the places given (x, y pairs). */
	static void Layout(GameBoard b, int[] balls, float... xy) {
		b.bOpeningShot = b.breakingShot = false;
		b.ballInHand = 2;
		b.nextBall = balls[0];
		for (int i = 1; i < b.MAXCOINS; i++)
			b.aCoins[i].SetActive(Coin.Status.Inactive);
		for (int k = 0; k < balls.length; k++)
			b.AddMarshalCoin(balls[k], xy[2 * k], xy[2 * k + 1], Coin.Status.Active);
	}

	Message Last(int what) {
		ShadowLooper.idleMainLooper();
		for (int i = posted.size() - 1; i >= 0; i--)
			if (posted.get(i).what == what)
				return posted.get(i);
		return null;
	}

	static float[] Positions(GameBoard b) {
		float[] p = new float[b.MAXCOINS * 3];
		for (int i = 0; i < b.MAXCOINS; i++) {
			p[3 * i] = b.aCoins[i].pos.x;
			p[3 * i + 1] = b.aCoins[i].pos.y;
			p[3 * i + 2] = b.aCoins[i].eActive.ordinal();
		}
		return p;
	}

}
