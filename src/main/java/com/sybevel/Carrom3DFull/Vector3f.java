/*
 * Mutable three-float vector updated in place; Equals compares components exactly, with no
 * tolerance.
 */
package com.sybevel.Carrom3DFull;

public class Vector3f {
	public float x, y, z;

	public Vector3f() {}

	public Vector3f(float x, float y, float z) { Set(x, y, z); }

	public void Set(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }

	public void Set(Vector3f v) { Set(v.x, v.y, v.z); }

	public boolean Equals(Vector3f v) { return x == v.x && y == v.y && z == v.z; }

	public void clear() { Set(0, 0, 0); }
}
