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

/** The board run without a screen: strokes through the physics, and the rules they lead to. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest extends BoardTestBase {
	@Test
	public void breakShotsRunThroughThePhysicsToTheirOutcome() {
		GameBoard[] boards = { new PoolRegular9Ball(), new PoolRegular10Ball(), new PoolRegular6Ball(), new PoolUK8Ball() };
		int[] apex = { 1, 1, 1, 9 };
		for (int g = 0; g < boards.length; g++) {
			GameBoard b = Board(boards[g]);
			String rack = b.rackConfig;
			float x = b.showBaulk ? b.BaulkX() - 0.1f : b.headSpot.x;
			Shoot(b, x, 0.01f, 0, 1.0f);
			assertEquals(apex[g], b.firstCollIdx);
			assertNotEquals(GameBoard.GameState.eStrokeStarted, b.State);
			assertFalse(b.bOpeningShot);
			for (int i = 0; i < b.MAXCOINS; i++) {
				assertFalse(b.aCoins[i].IsMoving());
				for (int j = i + 1; j < b.MAXCOINS; j++) {
					Coin c = b.aCoins[i], d = b.aCoins[j];
					float dx = c.pos.x - d.pos.x, dy = c.pos.y - d.pos.y;
					if (c.eActive == Coin.Status.Active && d.eActive == Coin.Status.Active)
						assertTrue(dx * dx + dy * dy > PoolBall.dee2 * 0.98f);
				}
			}
			// The same shot on the same rack ends the same way.
			float[] first = Positions(b);
			b.ResetGame(true, false);
			b.SyncRackConfig(rack);
			Shoot(b, x, 0.01f, 0, 1.0f);
			assertTrue(java.util.Arrays.equals(first, Positions(b)));
		}
	}

	@Test
	public void missingEveryBallOrNoRailAfterContactIsAFoulGivingBallInHandAndThreeInARowLose() {
		PoolRegular9Ball b = Board(new PoolRegular9Ball());
		Layout(b, new int[] { 1, 9 }, 0.6f, 0.2f, 0.8f, -0.3f);
		Shoot(b, -0.5f, 0, (float) Math.PI / 2, 0.3f);
		assertEquals(-1, b.firstCollIdx);
		assertEquals(1 << 31, b.wallCollBits);
		assertTrue(LastStatus().contains("未击中任意球"));
		assertEquals(1, Last(2).arg1);
		assertEquals(1, b.nCurPlayer);
		assertEquals(2, b.ballInHand);
		assertEquals(GameBoard.GameState.ePositionStriker, b.State);
		assertEquals(-10, b.arrTeams[0].cash);

		// Anywhere on the table with ball in hand 2, but never on another ball.
		assertFalse(b.PlaceCueBall(0.6f, 0.2f));
		b.arrTeams[1].foulCount = 2;
		Shoot(b, 0.5f, 0, (float) -Math.PI / 2, 0.3f);
		assertEquals(GameBoard.GameState.eBoardOver, b.State);
		assertEquals(1, b.arrTeams[0].framesWon);
		assertEquals(2, Last(4).arg1);
		assertTrue(LastStatus().startsWith("连续三次犯规判负"));

		// Off the rail onto a thin touch of the 2, no rail after contact: a foul, not a legal safety.
		b.ResetGame(false, false);
		Layout(b, new int[] { 2 }, -0.45f, 0.2f);
		Shoot(b, -0.5f, 0.4f, (float) Math.PI / 2, 0.15f);
		assertEquals(2, b.firstCollIdx);
		assertEquals("犯规: 入袋一个球或驱动一个目标球到轨道失败", LastStatus());
	}

	@Test
	public void moneyBallPottedOnAFoulIsRespottedAndLegallyWins() {
		PoolRegular9Ball b = Board(new PoolRegular9Ball());
		// The 9 struck first while the 1 is the target: a foul, and the 9 comes back.
		Layout(b, new int[] { 1, 9 }, -0.3f, -0.3f, 1.1f, 0.47f);
		Shoot(b, 0.9f, 0.27f, AngleTo(b, 0.9f, 0.27f, 9), 0.5f);
		assertEquals(9, b.firstCollIdx);
		assertEquals(Coin.Status.Active, b.aCoins[9].eActive);
		assertTrue(b.aCoins[9].pos.x > b.footSpot.x);
		assertEquals(1, b.nextBall);
		assertEquals(1, b.nCurPlayer);

		// Only the 9 left and struck first: potted, it wins the frame.
		Layout(b, new int[] { 9 }, 1.1f, 0.47f);
		b.nextBall = 9;
		Shoot(b, 0.9f, 0.27f, AngleTo(b, 0.9f, 0.27f, 9), 0.5f);
		assertEquals(GameBoard.GameState.eBoardOver, b.State);
		assertEquals(1, b.arrTeams[1].framesWon);
		assertEquals(b.GetPlayerName(1) + " 获胜", LastStatus());
		assertEquals(2, Last(4).arg1);

		// The side that reaches the match's frames ends the game.
		b.arrTeams[1].framesWon = GameBoard.MATCH_FRAMES - 1;
		Layout(b, new int[] { 9 }, 1.1f, 0.47f);
		Shoot(b, 0.9f, 0.27f, AngleTo(b, 0.9f, 0.27f, 9), 0.5f);
		assertEquals(b, Last(6).obj);
	}

	@Test
	public void tenBallScoresOnlyTheCalledBallInTheCalledPocket() {
		PoolRegular10Ball b = Board(new PoolRegular10Ball());
		Layout(b, new int[] { 1, 2 }, 1.1f, 0.47f, -0.6f, -0.4f);
		b.PlaceCueBall(0.9f, 0.27f);
		// No call: the shot is held and the safety prompt posted once.
		b.BeginStroke();
		assertEquals(GameBoard.GameState.eShootStriker, b.State);
		assertEquals(b, Last(15).obj);
		b.HandleKeyCodeTab(7);
		b.HandleKeyCodeTab(7);
		for (int i = 0; i < 6; i++)
			b.HandleKeyCodeTab(8);
		assertEquals(1, b.calledBall);
		assertEquals(5, b.calledPocket);
		b.NominateBall();
		b.aimAngle = AngleTo(b, 0.9f, 0.27f, 1);
		b.shotPower = 0.5f;
		b.BeginStroke();
		RunStroke(b);
		assertTrue(b.aCoins[1].eActive == Coin.Status.Inactive);
		assertEquals(0, b.nCurPlayer);
		assertEquals(1, b.arrTeams[0].nTotalPoints);
		assertEquals(-1, b.calledBall);

		// Into the same pocket with another pocket called: no point, the turn passes.
		Layout(b, new int[] { 2, 3 }, 1.1f, 0.47f, -0.6f, -0.4f);
		b.nextBall = 2;
		b.calledBall = 2;
		b.calledPocket = 3;
		Shoot(b, 0.9f, 0.27f, AngleTo(b, 0.9f, 0.27f, 2), 0.5f);
		assertEquals(1, b.nCurPlayer);
		assertEquals(1, b.arrTeams[0].nTotalPoints);

		// The called ball in the called pocket, and the 10 dropping with it: the 10 comes back and the shooter plays on.
		Layout(b, new int[] { 3, 10 }, 1.1f, 0.47f, -0.6f, -0.4f);
		b.calledBall = 3;
		b.calledPocket = 5;
		b.aCoins[3].SetActive(Coin.Status.InPocket);
		b.aCoins[3].pos.Set(b.pockets[5]);
		b.aCoins[10].SetActive(Coin.Status.InPocket);
		b.firstCollIdx = 3;
		b.AnalyzeStrokeOutcome();
		assertEquals(Coin.Status.Active, b.aCoins[10].eActive);
		assertEquals(1, b.nCurPlayer);
	}

	@Test
	public void pickingAndDroppingCallsBallAndPocket() {
		PoolRegular10Ball b = Board(new PoolRegular10Ball());
		b.PlaceCueBall(b.headSpot.x, 0);
		Coin four = b.aCoins[4];
		b.PickCoin(new Vector3f(four.pos.x, four.pos.y, 1), new Vector3f(0, 0, -1), 10);
		b.DropCoin(true, 0, 0);
		assertEquals(4, b.calledBall);
		Vector3f p = b.pockets[2];
		b.PickCoin(new Vector3f(p.x, p.y, 1), new Vector3f(0, 0, -1), 10);
		b.DropCoin(true, 0, 0);
		assertEquals(2, b.calledPocket);
		b.UpdateCalledObjects(b.GetCalledObjects());
		assertEquals(4, b.calledBall);
		assertEquals(2, b.calledPocket);
	}

	@Test
	public void rackIsBuiltInRowsAndRebuiltFromItsConfig() {
		int[][] rows = { { 1, 2, 3, 2, 1 }, { 1, 2, 3, 4 }, { 1, 2, 3 } };
		PoolRegular9Ball[] boards = { new PoolRegular9Ball(), new PoolRegular10Ball(), new PoolRegular6Ball() };
		for (int g = 0; g < 3; g++) {
			PoolRegular9Ball b = Board(boards[g]);
			float xincr = Utils.sqrtf(3.0f) * (PoolBall.radius + b.coinGap);
			java.util.TreeMap<Integer, Integer> perRow = new java.util.TreeMap<Integer, Integer>();
			for (int i = 1; i < b.MAXCOINS; i++)
				perRow.merge(Math.round((b.aCoins[i].pos.x - b.footSpot.x) / xincr), 1, Integer::sum);
			int[] counts = new int[perRow.size()];
			int k = 0;
			for (int n : perRow.values())
				counts[k++] = n;
			assertTrue(java.util.Arrays.equals(rows[g], counts));
			assertEquals(b.footSpot.x, b.aCoins[1].pos.x, 1e-6f);
			assertEquals(b.footSpot.x + 2 * xincr, b.aCoins[b.moneyBallIdx].pos.x, 1e-5f);
			assertEquals(0, b.aCoins[b.moneyBallIdx].pos.y, 1e-6f);
			String config = b.rackConfig;
			b.SyncRackConfig(config);
			float[] racked = Positions(b);
			b.ArrangeForOpeningShot();
			b.SyncRackConfig(config);
			assertTrue(java.util.Arrays.equals(racked, Positions(b)));
		}
	}

	@Test
	public void cueBallInHandGoesBehindTheHeadStringOrInTheDAndCanBePlacedAgain() {
		PoolRegular9Ball b = Board(new PoolRegular9Ball());
		assertFalse(b.PlaceCueBall(0.0f, 0.0f));
		assertTrue(b.PlaceCueBall(-0.8f, 0.1f));
		assertTrue(b.HandleKeyDown(android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(GameBoard.GameState.ePositionStriker, b.State);
		assertFalse(b.HandleKeyDown(android.view.KeyEvent.KEYCODE_BACK));

		PoolUK8Ball uk = Board(new PoolUK8Ball());
		assertFalse(uk.PlaceCueBall(uk.BaulkX() - 0.05f, uk.DRadius() + 0.02f));
		assertTrue(uk.PlaceCueBall(uk.BaulkX() - 0.05f, 0.1f));
	}

	@Test
	public void ukEightOnTheBreakReracksAndAFoulGivesTwoVisits() {
		PoolUK8Ball b = Board(new PoolUK8Ball());
		b.PlaceCueBall(b.BaulkX() - 0.1f, 0);
		b.aCoins[8].SetActive(Coin.Status.InPocket);
		b.firstCollIdx = 9;
		b.AnalyzeStrokeOutcome();
		assertEquals(0, b.nCurPlayer);
		assertEquals(1, b.ballInHand);
		assertEquals(Coin.Status.Active, b.aCoins[8].eActive);
		assertTrue(LastStatus().startsWith("8-ball was potted on the break."));
		// The re-break is still a break: two rails and no pot is a foul break, racked again for the other player.
		b.firstCollIdx = 1;
		b.wallCollBits = 6;
		b.AnalyzeStrokeOutcome();
		assertEquals("犯规: 未击中规定球或任意球入袋", LastStatus());
		assertEquals(1, b.nCurPlayer);
		assertTrue(b.twoVisits && b.breakingShot);

		// A fair break that sinks the cue ball: the incoming player has it in hand and two visits.
		b.twoVisits = false;
		b.PlaceCueBall(b.BaulkX() - 0.1f, 0);
		b.aCoins[0].SetActive(Coin.Status.InPocket);
		b.aCoins[3].SetActive(Coin.Status.InPocket);
		b.firstCollIdx = 3;
		b.AnalyzeStrokeOutcome();
		assertEquals(0, b.nCurPlayer);
		assertEquals(Coin.Status.RePosition, b.aCoins[0].eActive);
		assertEquals(1, b.ballInHand);
		assertTrue(b.twoVisits);

		// A miss is a foul: the other player gets two visits, the second after a stroke that pots nothing.
		b.PlaceCueBall(b.BaulkX() - 0.1f, 0);
		Layout(b, new int[] { 1, 9, 8 }, 0.6f, 0.2f, 0.8f, -0.3f, 1.0f, 0.0f);
		Shoot(b, -0.5f, 0, (float) Math.PI / 2, 0.3f);
		assertTrue(b.twoVisits);
		assertEquals(1, b.nCurPlayer);
		Shoot(b, 0.45f, 0.25f, AngleTo(b, 0.45f, 0.25f, 1), 0.2f);
		assertEquals(1, b.nCurPlayer);
		assertEquals("玩家2 is awarded a second visit", LastStatus());
		assertFalse(b.twoVisits);
	}

	@Test
	public void concedingGivesTheFrameToTheOtherSide() {
		PoolRegular9Ball b = Board(new PoolRegular9Ball());
		b.ConcedeGameFromUI();
		assertEquals(1, b.arrTeams[1].framesWon);
		assertEquals("你认输了本局", LastStatus());
		assertEquals(1, b.nCurPlayer);
		assertEquals(GameBoard.GameState.ePositionStriker, b.State);
	}
	@Test
	public void ballsThroughAMouthDropIntoThatPocketAndACutLeavesAlongItsLineAtAnyPower() {
		// Down the diagonal into a corner, straight into a side pocket, and along a rail past a corner's capture circle.
		float[][] shots = { { 0.9f, -0.27f, -45, 2 }, { 0, 0.3f, -90, 1 }, { 0.3f, -0.575f, 0, 2 } };
		for (GameBoard b : new GameBoard[] { Board(new PoolRegular9Ball()), Board(new PoolUK8Ball()) })
			for (int k = 0; k < (b.showBaulk ? 2 : 3); k++) {
				float[] s = shots[k];
				float a = (float) Math.toRadians(s[2]), x = s[0] + 0.2f * (float) Math.cos(a), y = s[1] + 0.2f * (float) Math.sin(a);
				Layout(b, new int[] { 1 }, x, y);
				Shoot(b, s[0], s[1], a, 0.6f);
				assertEquals(Coin.Status.Inactive, b.aCoins[1].eActive);
				assertEquals(b.pockets[(int) s[3]].x, b.aCoins[1].pos.x, 0);
				assertEquals(b.pockets[(int) s[3]].y, b.aCoins[1].pos.y, 0);
			}
		for (float power : new float[] { 0.2f, 1.0f }) {
			PoolRegular9Ball b = Board(new PoolRegular9Ball());
			Layout(b, new int[] { 1 }, 0.3f, 0);
			float ghost = 2 * PoolBall.radius * (float) Math.sqrt(0.5);
			assertTrue(b.PlaceCueBall(-0.5f, 0));
			b.aimAngle = (float) Math.atan2(-ghost, 0.8f - ghost);
			b.shotPower = power;
			b.BeginStroke();
			while (!b.aCoins[1].IsMoving())
				b.Step();
			assertEquals(45, Math.toDegrees(Math.atan2(b.aCoins[1].vel.y, b.aCoins[1].vel.x)), 1);
		}
	}
}
