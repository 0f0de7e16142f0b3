/*
 * Holds, in static fields, the game, board and opponent the player picked, which the selection
 * screens and GameRenderer read. Also keeps win, loss and other counts for each kind of game,
 * which are saved to and restored from SharedPreferences as one comma-separated string per key.
 * CurrentStats maps the current board to its Stats, and UpdateStats adds to it. PlayableBoards and
 * GameNameResId supply the board list and its labels.
 */
package com.sybevel.Carrom3DFull.GameSelection;

import android.content.SharedPreferences;

import com.sybevel.Carrom3DFull.R;

/**
 * What the player has chosen to play, and the game stats kept per board.
 */
public class GameSelection {
	public enum GameType { Pool, Snooker, Carrom, Crokinole }
	public enum BoardType { Pool9Ball, Pool10Ball, Pool6Ball, PoolUK8Ball, Crokinole }
	public enum Opponent { Self, Facebook }
	public enum PoolTableShapes { Regular }

	public static GameType gameType = GameType.Pool;
	public static BoardType boardType = BoardType.Pool9Ball;
	public static Opponent opponent = Opponent.Self;
	public static PoolTableShapes tableShape = PoolTableShapes.Regular;
	public static String yourName = null;
	public static String privateBoardId = null;
	/**
	 * When opponent is Facebook, this flag makes GameRenderer start network play.
	 */
	public static boolean joinPvt = false;
	public static int numGamesPlayed = 0;
	public static boolean ratingAdded = false;
	public static boolean showInterstitialAd = false;

	/** Won, lost and abandoned games, cash and the best break of one kind of game. */
	public static class Stats {
		/**
		 * Suffix of the preference key "stats" + key.
		 */
		final String key;
		public int won, lost, abandoned, cash, maxBreak;

		Stats(String key) { this.key = key; }

		public void toHTMLString(StringBuilder sb, String label) {
			// Columns are won, lost, abandoned, maxBreak, cash, so cash and maxBreak are in a
			// different order from the saved string.
			sb.append(String.format("<tr><td>%s</td><td>%d</td><td>%d</td><td>%d</td><td>%d</td><td>%d</td></tr>",
					label, won, lost, abandoned, maxBreak, cash));
		}

		public void save(SharedPreferences.Editor e) {
			// E.g. 3 won, 1 lost, 0 abandoned, cash 250 and break 12 saves "3,1,0,250,12".
			e.putString("stats" + key, won + "," + lost + "," + abandoned + "," + cash + "," + maxBreak);
		}

		public void restore(SharedPreferences p) {
			// A missing key reads as all zeros. A stored string with fewer than five fields throws
			// ArrayIndexOutOfBoundsException, and a field that is not a number throws
			// NumberFormatException.
			String[] v = p.getString("stats" + key, "0,0,0,0,0").split(",");
			won = Integer.parseInt(v[0]);
			lost = Integer.parseInt(v[1]);
			abandoned = Integer.parseInt(v[2]);
			cash = Integer.parseInt(v[3]);
			maxBreak = Integer.parseInt(v[4]);
		}
	}

	public static final Stats statsPoolUS8 = new Stats("PoolUS8"), statsPoolUS9 = new Stats("PoolUS9"),
			statsPoolUK8 = new Stats("PoolUK8"), statsPoolUS6 = new Stats("PoolUS6"),
			statsPoolUS10 = new Stats("PoolUS10"), statsPoolUS3 = new Stats("PoolUS3"),
			statsPoolStraight = new Stats("PoolStraight"), statsOnePocket = new Stats("OnePocket"),
			statsCaromBilliards = new Stats("CaromBilliards"), statsSnooker = new Stats("Snooker"),
			statsSnooker6 = new Stats("Snooker6"), statsSnooker10 = new Stats("Snooker10"),
			statsPoolDrill = new Stats("PoolDrill"), statsSquareCarrom = new Stats("SquareCarrom"),
			statsHexCarrom = new Stats("HexCarrom"), statsRoundCarrom = new Stats("RoundCarrom"),
			statsCrokinole = new Stats("Crokinole");

	/**
	 * Builds a new array on each call.
	 */
	public static Stats[] allStats() {
		return new Stats[] { statsPoolUS8, statsPoolUS9, statsPoolUK8, statsPoolUS6, statsPoolUS10, statsPoolUS3,
				statsPoolStraight, statsOnePocket, statsCaromBilliards, statsSnooker, statsSnooker6, statsSnooker10,
				statsPoolDrill, statsSquareCarrom, statsHexCarrom, statsRoundCarrom, statsCrokinole };
	}

	public static Stats CurrentStats() {
		// Pool9Ball and any board not listed count toward statsPoolUS9.
		switch (boardType) {
			case Pool10Ball: return statsPoolUS10;
			case Pool6Ball: return statsPoolUS6;
			case PoolUK8Ball: return statsPoolUK8;
			case Crokinole: return statsCrokinole;
			default: return statsPoolUS9;
		}
	}

	/**
	 * Changes only the in-memory counts of the current board; cash and maxBreak are untouched, and
	 * nothing is saved here.
	 */
	public static void UpdateStats(int won, int lost, int abandoned) {
		Stats s = CurrentStats();
		s.won += won;
		s.lost += lost;
		s.abandoned += abandoned;
	}

	public static int GameNameResId(BoardType type) {
		switch (type) {
			case Pool10Ball: return R.string.game_10ball;
			case Pool6Ball: return R.string.game_6ball;
			case PoolUK8Ball: return R.string.game_uk8ball;
			case Crokinole: return R.string.crokinole;
			default: return R.string.game_9ball;
		}
	}

	/** The boards of a game type that the program can play; crokinole has none. */
	public static BoardType[] PlayableBoards(GameType type) {
		// A new array on each call; any type other than Pool gets an empty array, which
		// ActivitySubGame reports as having no board.
		return type == GameType.Pool ? new BoardType[] { BoardType.Pool9Ball, BoardType.Pool10Ball,
				BoardType.Pool6Ball, BoardType.PoolUK8Ball } : new BoardType[0];
	}
}
