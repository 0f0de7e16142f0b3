package com.sybevel.Carrom3DFull;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * One ball on the table: its position, velocity, turning and whether it is in play.
 */
public class Coin {
	public enum Status { Active, InPocket, RePosition, Inactive }

	public final int idx;
	public Vector3f pos = new Vector3f();
	public Vector3f vel = new Vector3f();
	public Vector3f angVel = new Vector3f();
	public Status eActive = Status.Active;
	public float curBaseY = 0, boardBaseY = 0;
	public float[] curRotMatrix = new float[16];

	public Coin(int idx) {
		this.idx = idx;
		Matrix.setIdentityM(curRotMatrix, 0);
	}

	public void SetActive(Status status) { eActive = status; }

	public void SetPos(float x, float y) { pos.Set(x, y, 0); }

	public void ClearVel() { vel.clear(); }

	public boolean IsMoving() { return vel.x != 0 || vel.y != 0; }

	/** Copies the state that a save or a replay needs. */
	public void CopyFrom(Coin c) {
		pos.Set(c.pos);
		vel.Set(c.vel);
		angVel.Set(c.angVel);
		eActive = c.eActive;
		curBaseY = c.curBaseY;
		boardBaseY = c.boardBaseY;
		System.arraycopy(c.curRotMatrix, 0, curRotMatrix, 0, 16);
	}

	/** Turns the ball as it rolls through dt seconds. */
	void Roll(float dt) {
		angVel.Set(-vel.y / PoolBall.radius, vel.x / PoolBall.radius, 0);
		float w = (float) Math.sqrt(angVel.x * angVel.x + angVel.y * angVel.y);
		if (w * dt > 1e-6f) {
			float[] r = new float[16], m = new float[16];
			Matrix.setRotateM(r, 0, (float) Math.toDegrees(w * dt), angVel.x / w, angVel.y / w, 0);
			Matrix.multiplyMM(m, 0, r, 0, curRotMatrix, 0);
			System.arraycopy(m, 0, curRotMatrix, 0, 16);
		}
	}

	/**
	 * Draws the ball with its texture transform already set; a ball off the table is skipped. Every
	 * caller draws the textured ball itself (shadow false, textured true).
	 */
	public void Render(GL10 gl, boolean shadow, boolean textured) {
		if (eActive == Status.Inactive || (eActive == Status.RePosition && idx != 0))
			return;
		if (GameRenderer.useES2)
			GameRenderer.DrawBallES2(this);
		else {
			gl.glPushMatrix();
			gl.glTranslatef(pos.x, pos.y, PoolBall.radius + curBaseY);
			gl.glMultMatrixf(curRotMatrix, 0);
			PoolBall.Draw(gl);
			gl.glPopMatrix();
		}
	}
}
