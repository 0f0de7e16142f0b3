/*
 * Builds the game renderer, kept in a static field that other code reads, and turns touches, keys
 * and the trackball into changes on the renderer's board. Each handler locks the board while
 * changing it. A touch that starts on an on-screen control acts only on release, except the power
 * bar, which follows the finger. A touch that starts on the table may pick up the cue ball in
 * hand, drag it and set it down, turn the aim, or make a swipe shot.
 */
package com.sybevel.Carrom3DFull;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybevel.Carrom3DFull.Settings.Settings;

/**
 * The game view: it owns the renderer and turns touches, keys and the trackball into moves on
 * the board.
 */
public class GLView extends GLSurfaceView {
	public static GameRenderer renderer = null;

	public LinearLayout leftPnl, rightPnl;
	public TextView textView1, textView2;
	public ImageView imgPlayer1, imgPlayer2;

	private final SparseBooleanArray handledKeys = new SparseBooleanArray();
	private int touchControl = -1;
	private float lastX, lastY, downX, downY;
	private long downTime;
	private boolean moved;

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		renderer = new GameRenderer(context);
		// Must come before setRenderer, which fixes the context version.
		if (GameRenderer.useES2)
			setEGLContextClientVersion(2);
		setRenderer(renderer);
		setFocusableInTouchMode(true);
	}

	GameBoard Board() {
		return renderer.board;
	}

	/** A key pressed; the event may be null. False leaves the key to the activity. */
	public boolean HandleKeyDown(int keyCode, KeyEvent event) {
		if (renderer == null)
			return false;
		GameBoard board = Board();
		boolean up = event != null && event.getAction() == KeyEvent.ACTION_UP;
		synchronized (board) {
			if (keyCode == KeyEvent.KEYCODE_BACK)
				return !up || board.HandleKeyDown(keyCode);
			// A key released is the activity's when its press was.
			if (up)
				return handledKeys.get(keyCode);
			boolean handled = board.HandleKeyDown(keyCode);
			// Remembered so that the release of this key gets the same answer as its press.
			handledKeys.put(keyCode, handled);
			return handled;
		}
	}

	/** The trackball turns the aim. */
	public boolean HandleTrackballEvent(MotionEvent ev) {
		if (renderer == null)
			return false;
		synchronized (Board()) {
			// Moving the trackball right, a positive x, lowers the angle by 0.05 radians per unit.
			Board().aimAngle -= ev.getX() * 0.05f;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (renderer == null)
			return false;
		GameBoard board = Board();
		float x = e.getX(), y = e.getY();
		synchronized (board) {
			switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// ControlAt gives the index of the on-screen control under the point: 1 is the
					// power bar, and a negative value means the table.
					touchControl = renderer.ControlAt(x, y);
					moved = false;
					downTime = e.getEventTime();
					downX = x;
					downY = y;
					if (touchControl == 1)
						SetPower(y);
					else if (touchControl < 0) {
						Vector3f[] ray = renderer.ScreenRay(x, y);
						board.PickCoin(ray[0], ray[1], 10.0f);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Judged against the previous event's point, stored at the end of each event:
					// a shift of more than 2 pixels, x and y added, counts as moved.
					if (Math.abs(x - lastX) + Math.abs(y - lastY) > 2)
						moved = true;
					if (touchControl == 1)
						SetPower(y);
					else if (touchControl < 0 && board.coinPicked) {
						Vector3f p = renderer.ScreenToTable(x, y);
						if (p != null)
							board.aCoins[0].SetPos(p.x, p.y);
					}
					else if (touchControl < 0 && moved)
						board.aimAngle -= (x - lastX) * Settings.touchSensitivity * 0.0004f;
					break;
				case MotionEvent.ACTION_UP:
					if (touchControl >= 0) {
						// A control acts only when the finger lifts over the same control it went
						// down on.
						if (renderer.ControlAt(x, y) == touchControl)
							Press(board, touchControl);
					}
					else if (!board.coinPicked && moved && SwipeShot(board, e))
						break;
					else
						board.DropCoin(!moved, x, y);
					break;
			}
		}
		lastX = x;
		lastY = y;
		return true;
	}

	void SetPower(float y) {
		float[] bar = renderer.Controls()[1];
		// Screen y grows downward while the bar's bounds are measured from the bottom, hence the
		// flip. For a bar from 100 to 500, fy = 300 gives power 0.5, clamped to 0.05–1.
		float fy = renderer.height - y;
		Board().shotPower = Math.max(0.05f, Math.min(1.0f, (fy - bar[1]) / (bar[3] - bar[1])));
	}

	/** A quick swipe shoots when the shoot option allows it, at a power that follows its speed. */
	boolean SwipeShot(GameBoard board, MotionEvent e) {
		long ms = Math.max(1, e.getEventTime() - downTime);
		// Pixels per millisecond, scaled by density. For example, 600 pixels in 200 ms at scaling
		// 1 gives 3, so power 0.75. A speed of 4 or more gives full power.
		float speed = (float) Math.hypot(e.getX() - downX, e.getY() - downY) / ms / Settings.densityScaling;
		if (Settings.eShootOption == Settings.ShootOptions.Button || ms > 400 || speed < 1.0f
				|| board.State != GameBoard.GameState.eShootStriker)
			return false;
		board.shotPower = Math.min(1.0f, speed / 4.0f);
		board.BeginStroke();
		return true;
	}

	/** The on-screen controls: shoot (or set the cue ball down), exit, menu and chat. */
	void Press(GameBoard board, int control) {
		switch (control) {
			// Control 0 acts as the centre key: it places the cue ball in hand, or shoots.
			case 0: board.HandleKeyDown(KeyEvent.KEYCODE_DPAD_CENTER); break;
			case 2: GameBoard.Post(10, 0, 0, null); break;
			case 3: GameBoard.Post(25, 0, 0, null); break;
			case 4: GameBoard.Post(17, 0, 0, null); break;
		}
	}
}
