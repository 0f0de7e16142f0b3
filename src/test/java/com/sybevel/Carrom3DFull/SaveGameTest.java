/*
 * Board-level tests of save and resume, and of replaying the last stroke, built on the helpers of
 * BoardTestBase. Each resume test sets up a board, calls SaveGame, builds a fresh board of the
 * same kind and sends it key code 10000, which loads the save, then compares positions and rule
 * fields. LastStatus gives the status text that reports the outcome of loading.
 */
package com.sybevel.Carrom3DFull;

import android.view.KeyEvent;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Save and resume, and the replay of the last stroke. */
@RunWith(RobolectricTestRunner.class)
public class SaveGameTest extends BoardTestBase {
	@Test
	public void ukEightBallResumesMidFrameWithItsGroupsAndTwoVisits() {
		// The board type is set first so that the saved game belongs to this board.
		GameSelection.boardType = GameSelection.BoardType.PoolUK8Ball;
		PoolUK8Ball b = Board(new PoolUK8Ball());
		// Balls 2, 8 and 12 are laid out at the three given points.
		Layout(b, new int[] { 2, 8, 12 }, 0.3f, 0.1f, 0.5f, -0.2f, 0.9f, 0.3f);
		b.PlaceCueBall(-0.4f, 0.2f);
		b.tableOpen = 2;
		b.twoVisits = true;
		b.nCurPlayer = 1;
		b.arrTeams[0].framesWon = 3;
		b.SaveGame();
		float[] saved = Positions(b);

		PoolUK8Ball resumed = Board(new PoolUK8Ball());
		// Key code 10000 loads the saved game into the fresh board.
		resumed.HandleKeyDown(10000);
		assertTrue(Arrays.equals(saved, Positions(resumed)));
		assertEquals(2, resumed.tableOpen);
		assertTrue(resumed.twoVisits);
		assertEquals(1, resumed.nCurPlayer);
		assertEquals(3, resumed.arrTeams[0].framesWon);
		// A resumed frame continues with the cue ball already placed, ready to shoot.
		assertEquals(GameBoard.GameState.eShootStriker, resumed.State);
		assertEquals("已恢复游戏存档", LastStatus());
	}

	@Test
	public void tenBallResumesItsCallsAndBallInHand() {
		GameSelection.boardType = GameSelection.BoardType.Pool10Ball;
		PoolRegular10Ball b = Board(new PoolRegular10Ball());
		// Only balls 3 and 10 are laid out, so the other balls are off the table.
		Layout(b, new int[] { 3, 10 }, 0.3f, 0.1f, 0.5f, -0.2f);
		b.calledBall = 3;
		b.calledPocket = 4;
		b.SaveGame();
		PoolRegular10Ball resumed = Board(new PoolRegular10Ball());
		resumed.HandleKeyDown(10000);
		assertEquals(3, resumed.calledBall);
		assertEquals(4, resumed.calledPocket);
		// After resuming, ball in hand is 2, ball 3 is next as the lowest on the table, and ball 1
		// stays inactive.
		assertEquals(2, resumed.ballInHand);
		assertEquals(3, resumed.nextBall);
		assertEquals(Coin.Status.Inactive, resumed.aCoins[1].eActive);
	}

	@Test
	public void aMissingOrUnreadableSaveLeavesTheGameAsItIs() throws Exception {
		GameSelection.boardType = GameSelection.BoardType.Pool9Ball;
		PoolRegular9Ball b = Board(new PoolRegular9Ball());
		// Deleting the file makes the first load find no save.
		b.SaveFile().delete();
		float[] before = Positions(b);
		b.HandleKeyDown(10000);
		assertEquals("没有可恢复的游戏存档", LastStatus());
		try (FileOutputStream out = new FileOutputStream(b.SaveFile())) {
			// Five bytes that the loader does not accept as a save; this load must fail like the
			// missing one and leave the positions unchanged.
			out.write(new byte[] { 0, 0, 0, 10, 1 });
		}
		b.HandleKeyDown(10000);
		assertEquals("没有可恢复的游戏存档", LastStatus());
		assertTrue(Arrays.equals(before, Positions(b)));
	}

	@Test
	public void replayShowsTheLastStrokeAndEndsWhereItBegan() {
		PoolRegular9Ball b = Board(new PoolRegular9Ball());
		// The cue ball starts at the head spot just off the centre line, aimed along +x at full
		// power.
		Shoot(b, b.headSpot.x, 0.01f, 0, 1.0f);
		float[] after = Positions(b);
		GameBoard.GameState state = b.State;
		// R replays the last stroke: the cue ball goes back to its starting point and the stroke
		// runs again.
		b.HandleKeyDown(KeyEvent.KEYCODE_R);
		assertEquals(GameBoard.GameState.eStrokeStarted, b.State);
		assertEquals(b.headSpot.x, b.aCoins[0].pos.x, 1e-6f);
		// The replay ends in the same state and the same positions as the original stroke.
		RunStroke(b);
		assertEquals(state, b.State);
		assertTrue(Arrays.equals(after, Positions(b)));
	}
}
