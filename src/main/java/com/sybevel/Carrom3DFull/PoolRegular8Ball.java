package com.sybevel.Carrom3DFull;

import java.nio.ByteBuffer;

/**
 * What the 8-ball games share: the cue ball and fifteen object balls, and whether the groups are
 * still open (tableOpen 0) or taken.
 */
public abstract class PoolRegular8Ball extends GameBoard {
	int tableOpen = 0;

	PoolRegular8Ball() {
		MAXCOINS = 16;
		boardOverType = 3;
	}

	boolean ResetGame(boolean bClearPoints, boolean switchPlayers) {
		tableOpen = 0;
		return super.ResetGame(bClearPoints, switchPlayers);
	}

	protected void SaveGameExtra(ByteBuffer bb) {
		super.SaveGameExtra(bb);
		bb.putInt(tableOpen);
	}

	protected void LoadGameExtra(ByteBuffer bb) throws Exception {
		super.LoadGameExtra(bb);
		tableOpen = bb.getInt();
	}
}
