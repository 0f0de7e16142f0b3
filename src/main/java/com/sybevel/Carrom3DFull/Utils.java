/*
 * Square root in float, computed through Math.sqrt in double.
 */
package com.sybevel.Carrom3DFull;

public class Utils {
	public static float sqrtf(float v) {
		return (float) Math.sqrt(v);
	}
}
