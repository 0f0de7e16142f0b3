package com.sybevel.Carrom3DFull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import com.sybevel.Carrom3DFull.Settings.Settings;

/**
 * The size of a pool ball and the sphere mesh that draws every ball; its texture coordinates
 * span [0,1] and each ball's transform picks its cell of the ball atlas.
 */
public class PoolBall extends Coin {
	public static float radius = 0.028575f;
	public static float dee2 = 4 * radius * radius;

	public static class Mesh {
		public FloatBuffer vertsBuf, normalsBuf, texBuf;
		public ShortBuffer indexBuf;
		public int nVerts, nIndices;
	}

	/** The mesh in buffer objects: VBOs[0] holds the indices, VBOs[1] the vertices, normals, then texture coordinates. */
	public static class VboInfo {
		public int[] VBOs = new int[2];

		public int offN() { return mesh.nVerts * 12; }

		public int offT() { return mesh.nVerts * 24; }
	}

	public static Mesh mesh = BuildMesh(12, 16);
	public static VboInfo vboInfo = null;

	public PoolBall(int idx) {
		super(idx);
	}

	static FloatBuffer floats(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	static Mesh BuildMesh(int rings, int segments) {
		Mesh m = new Mesh();
		m.nVerts = (rings + 1) * (segments + 1);
		m.vertsBuf = floats(m.nVerts * 3);
		m.normalsBuf = floats(m.nVerts * 3);
		m.texBuf = floats(m.nVerts * 2);
		for (int r = 0; r <= rings; r++) {
			double theta = Math.PI * r / rings;
			for (int s = 0; s <= segments; s++) {
				double phi = 2 * Math.PI * s / segments;
				float nx = (float) (Math.sin(theta) * Math.cos(phi)), ny = (float) (Math.sin(theta) * Math.sin(phi));
				float nz = (float) Math.cos(theta);
				m.normalsBuf.put(nx).put(ny).put(nz);
				m.vertsBuf.put(nx * radius).put(ny * radius).put(nz * radius);
				m.texBuf.put((float) s / segments).put((float) r / rings);
			}
		}
		m.nIndices = rings * segments * 6;
		m.indexBuf = ByteBuffer.allocateDirect(m.nIndices * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int r = 0; r < rings; r++)
			for (int s = 0; s < segments; s++) {
				short a = (short) (r * (segments + 1) + s), b = (short) (a + segments + 1);
				m.indexBuf.put(a).put(b).put((short) (a + 1)).put((short) (a + 1)).put(b).put((short) (b + 1));
			}
		m.vertsBuf.position(0);
		m.normalsBuf.position(0);
		m.texBuf.position(0);
		m.indexBuf.position(0);
		return m;
	}

	/** Puts the mesh in buffer objects on the current GL context. */
	static void CreateVBOs(GL11 gl11) {
		vboInfo = new VboInfo();
		gl11.glGenBuffers(2, vboInfo.VBOs, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vboInfo.VBOs[0]);
		gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, mesh.nIndices * 2, mesh.indexBuf, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboInfo.VBOs[1]);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, mesh.nVerts * 32, null, GL11.GL_STATIC_DRAW);
		gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, 0, mesh.nVerts * 12, mesh.vertsBuf);
		gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, vboInfo.offN(), mesh.nVerts * 12, mesh.normalsBuf);
		gl11.glBufferSubData(GL11.GL_ARRAY_BUFFER, vboInfo.offT(), mesh.nVerts * 8, mesh.texBuf);
	}

	/** Draws the mesh; the caller has set unit 0's texture coordinates (TexCoords) and any other unit's. */
	static void Draw(GL10 gl) {
		if (Settings.useVBOs && vboInfo != null && gl instanceof GL11) {
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vboInfo.VBOs[1]);
			gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
			gl11.glNormalPointer(GL10.GL_FLOAT, 0, vboInfo.offN());
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, vboInfo.VBOs[0]);
			gl11.glDrawElements(GL10.GL_TRIANGLES, mesh.nIndices, GL10.GL_UNSIGNED_SHORT, 0);
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
		else {
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mesh.vertsBuf);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, mesh.normalsBuf);
			gl.glDrawElements(GL10.GL_TRIANGLES, mesh.nIndices, GL10.GL_UNSIGNED_SHORT, mesh.indexBuf);
		}
	}

	/**
	 * Points unit 0's texture coordinates at the mesh's. With VBOs the vertex buffer stays bound,
	 * as DrawBallsCubeMapSimul reads its normals from it.
	 */
	static void TexCoords(GL10 gl) {
		if (Settings.useVBOs && vboInfo != null && gl instanceof GL11) {
			((GL11) gl).glBindBuffer(GL11.GL_ARRAY_BUFFER, vboInfo.VBOs[1]);
			((GL11) gl).glTexCoordPointer(2, GL10.GL_FLOAT, 0, vboInfo.offT());
		}
		else
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mesh.texBuf);
	}
}
