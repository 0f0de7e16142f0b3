package com.sybevel.Carrom3DFull;

import java.util.ArrayList;

/**
 * A stack of scratch matrices: Fetch hands out the next one, Release(n) takes back the last n.
 */
public class MatrixFFactory {
	private final ArrayList<MatrixF> pool = new ArrayList<MatrixF>();
	private int used = 0;

	public MatrixF Fetch() {
		if (used == pool.size())
			pool.add(new MatrixF());
		return pool.get(used++);
	}

	public void Release(int n) {
		used = Math.max(0, used - n);
	}
}
