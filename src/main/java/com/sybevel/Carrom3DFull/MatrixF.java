package com.sybevel.Carrom3DFull;

/** A 4x4 matrix in OpenGL's column order. */
public class MatrixF {
	public final float[] f = new float[16];
}
