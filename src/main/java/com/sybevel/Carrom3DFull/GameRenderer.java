/*
 * Builds the board picked in GameSelection and drives it through the GLSurfaceView callbacks. The
 * constructor chooses between OpenGL ES 1.x and 2.0 and resets the game. onSurfaceCreated uploads
 * the atlas, plus a sky cube map on ES 1.x. onSurfaceChanged builds the camera matrices and the
 * inverse that ScreenRay uses for picking. Each onDrawFrame drains queued commands under the
 * renderer's lock, then, under the board's lock, advances the board by the elapsed seconds and
 * draws it. Table and control art is made of rectangles tagged with an atlas cell; FillQuad writes
 * each rectangle into the shared quad buffer for DrawQuadsES1 or DrawQuadsES2, and the board draws
 * the balls.
 */
package com.sybevel.Carrom3DFull;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.Settings.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Creates the board for GameSelection.boardType, runs it frame by frame and draws it in OpenGL
 * ES 1.x or 2.0: the table from above, the balls, the aiming line, the called ball and pocket and
 * the on-screen controls. Everything is drawn from one atlas, whose cells the texture transforms
 * pick.
 */
public class GameRenderer implements GLSurfaceView.Renderer {
	// Atlas cells: 0 to 15 are the colours of row 6 (t from 0.75), 16 on the labelled controls of row 7.
	static final int FELT = 0, CUSHION = 1, RAIL = 2, POCKET = 3, POWER_BG = 8, POWER = 9, AIM = 10,
			CALLED_BALL = 11, CALLED_POCKET = 12, LINE = 13, SHOOT = 16, MENU = 17, EXIT = 18, CHAT = 19;

	/**
	 * Set once in the constructor from the device's required GL ES version; every surface and draw
	 * step branches on it.
	 */
	public static boolean useES2 = false;
	/**
	 * GL name of the atlas texture, reset to 0 by CleanUp.
	 */
	static int atlasTexture = 0;

	public GameBoard board;
	/**
	 * Display density, which scales the on-screen controls from dp to pixels.
	 */
	public float fContentScaleFactor = 1.0f;
	/**
	 * Starts at 1 so the aspect ratio and ScreenRay never divide by zero before onSurfaceChanged
	 * runs.
	 */
	int width = 1, height = 1;
	/**
	 * Filled in onSurfaceChanged; invViewProj is what Unproject uses to map screen points back
	 * into the world.
	 */
	final float[] proj = new float[16], view = new float[16], viewProj = new float[16], invViewProj = new float[16];
	/**
	 * Scratch matrices that every DrawBallES2 call overwrites; identity is the rotation given to
	 * balls in the tray.
	 */
	private final float[] mvp = new float[16], model = new float[16], identity = new float[16];
	/**
	 * Written by AddUserCommand from other threads and drained in onDrawFrame, both under the
	 * renderer's monitor.
	 */
	private final ArrayList<UserCommandType> commands = new ArrayList<UserCommandType>();
	private final Context context;
	/**
	 * A value of 0 means no frame has run yet, so the first Update gets a step of 0 seconds.
	 */
	private long lastFrame = 0;
	/**
	 * 4 corners × 5 floats (x, y, z, s, t) × 4 bytes = 80 bytes, which gives the 20-byte stride
	 * used by both draw paths.
	 */
	private final FloatBuffer quad = ByteBuffer.allocateDirect(4 * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

	public GameRenderer(Context context) {
		this.context = context;
		Matrix.setIdentityM(identity, 0);
		fContentScaleFactor = context.getResources().getDisplayMetrics().density;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// reqGlEsVersion keeps the major version in its high 16 bits, so 0x20000 or more means ES
		// 2.0 is available.
		useES2 = am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
		board = CreateBoard(GameSelection.boardType);
		board.Init(context);
		// Network play is on only for a Facebook opponent who chose to join a private board.
		GameBoard.networkPlay = GameSelection.opponent == GameSelection.Opponent.Facebook && GameSelection.joinPvt;
		board.ResetGame(true, false);
		// An online game starts once the player chooses to join it.
		if (GameBoard.networkPlay)
			GameBoard.Post(20, 0, 0, null);
	}

	/**
	 * Any type not listed here, Pool9Ball and Crokinole included, gets a 9-ball board.
	 */
	static GameBoard CreateBoard(GameSelection.BoardType type) {
		switch (type) {
			case Pool10Ball: return new PoolRegular10Ball();
			case Pool6Ball: return new PoolRegular6Ball();
			case PoolUK8Ball: return new PoolUK8Ball();
			default: return new PoolRegular9Ball();
		}
	}

	/**
	 * Uses the same lock onDrawFrame holds while it drains the list, so a command is never added
	 * while the list is being read.
	 */
	public synchronized void AddUserCommand(UserCommandType command) {
		commands.add(command);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		board.gl = gl;
		// A null gl11 turns off VBO creation and the cube-map ball path.
		board.gl11 = gl instanceof GL11 ? (GL11) gl : null;
		Bitmap atlas = BitmapFactory.decodeResource(context.getResources(), R.drawable.ballatlas);
		Bitmap sky = BitmapFactory.decodeResource(context.getResources(), R.drawable.skyface);
		int[] ids = new int[2];
		// The ES 2.0 path creates only the atlas texture; ids[1] stays unused there.
		if (useES2) {
			Shaders.init();
			GLES20.glGenTextures(1, ids, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		}
		else {
			gl.glGenTextures(2, ids, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			// Storing the cube map's name here is what lets DrawES1 choose the cube-map ball
			// drawing.
			SkyBox.cubeMapTextureID = ids[1];
			gl.glBindTexture(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP, ids[1]);
			// The same sky bitmap is loaded onto all six faces.
			for (int face = 0; face < 6; face++)
				GLUtils.texImage2D(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, sky, 0);
			// The atlas must be bound again before the upload at the end, because texImage2D
			// writes into whatever is bound to TEXTURE_2D, and the cube map was bound last.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
			if (Settings.useVBOs && board.gl11 != null)
				PoolBall.CreateVBOs(board.gl11);
		}
		atlasTexture = ids[0];
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, atlas, 0);
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// Clamped to 1 so a zero-sized surface cannot give a zero divisor for the aspect ratio or
		// for picking.
		width = Math.max(1, w);
		height = Math.max(1, h);
		if (useES2)
			GLES20.glViewport(0, 0, width, height);
		else
			gl.glViewport(0, 0, width, height);
		// The camera looks down on the table from beyond its near long side, the whole table in view.
		Matrix.perspectiveM(proj, 0, 45.0f, (float) width / height, 0.1f, 20.0f);
		// Eye at (0, −1.2, 2.9) looking at the table centre, with +y as up.
		Matrix.setLookAtM(view, 0, 0, -1.2f, 2.9f, 0, 0, 0, 0, 1, 0);
		Matrix.multiplyMM(viewProj, 0, proj, 0, view, 0);
		// Kept so screen touches can be unprojected without rebuilding the camera.
		Matrix.invertM(invViewProj, 0, viewProj, 0);
	}

	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			// Only CleanUp does anything here; every other command is dropped when the list is
			// cleared.
			for (UserCommandType c : commands)
				if (c == UserCommandType.CleanUp)
					CleanUp(gl);
			commands.clear();
		}
		long now = SystemClock.uptimeMillis();
		synchronized (board) {
			board.gl = gl;
			// Elapsed wall time in seconds; for example, frames 16 ms apart step the board by
			// 0.016.
			board.Update(lastFrame == 0 ? 0 : (now - lastFrame) / 1000.0f);
			lastFrame = now;
			if (useES2)
				DrawES2();
			else
				DrawES1(gl);
		}
	}

	/**
	 * Deletes the GL objects and zeroes their names so the next surface starts fresh; on ES 2.0
	 * only the atlas is deleted.
	 */
	void CleanUp(GL10 gl) {
		if (useES2)
			GLES20.glDeleteTextures(1, new int[] { atlasTexture }, 0);
		else {
			gl.glDeleteTextures(2, new int[] { atlasTexture, SkyBox.cubeMapTextureID }, 0);
			if (PoolBall.vboInfo != null && board.gl11 != null)
				board.gl11.glDeleteBuffers(2, PoolBall.vboInfo.VBOs, 0);
		}
		PoolBall.vboInfo = null;
		// With the cube map name at 0, DrawES1 falls back to the plain DrawBalls path.
		atlasTexture = SkyBox.cubeMapTextureID = 0;
		Shaders.cleanUp();
	}

	// ---- what is drawn, as quads of atlas cells ----

	/** Each quad: x0, y0, x1, y1 in table metres (or pixels for controls), then its atlas cell. */
	ArrayList<float[]> TableQuads() {
		// Order is draw order: with depth testing off, later quads paint over earlier ones, so the
		// felt covers the inside of the rail and the pockets and markers lie on top.
		ArrayList<float[]> q = new ArrayList<float[]>();
		float hx = GameBoard.LENGTH / 2, hy = GameBoard.WIDTH / 2, rail = 0.1f;
		q.add(new float[] { -hx - rail, -hy - rail, hx + rail, hy + rail, RAIL });
		q.add(new float[] { -hx, -hy, hx, hy, FELT });
		for (float[] c : board.cushions) {
			// From the cushion's nose, where the ball's edge meets it, out under the rail.
			float nx = c[4], ny = c[5], r = PoolBall.radius, w = 0.04f;
			// The rectangle is the bounding box of the two shifted ends; e.g. ends (−1, 0.5) and
			// (1, 0.5) with normal (0, −1) span y from 0.5 + r to 0.5 + r + 0.04.
			float ax = c[0] - nx * r, ay = c[1] - ny * r, bx = c[2] - nx * (r + w), by = c[3] - ny * (r + w);
			q.add(new float[] { Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by), CUSHION });
		}
		for (int p = 0; p < 6; p++) {
			// Pockets 1 and 4 get the side radius and the other four the corner radius.
			float s = p % 3 == 1 ? board.sidePocketRadius : board.cornerPocketRadius;
			q.add(new float[] { board.pockets[p].x - s, board.pockets[p].y - s, board.pockets[p].x + s,
					board.pockets[p].y + s, p == board.calledPocket ? CALLED_POCKET : POCKET });
		}
		if (board.showBaulk) {
			float bx = board.BaulkX(), d = board.DRadius();
			q.add(new float[] { bx - 0.003f, -hy, bx + 0.003f, hy, LINE });
			for (int i = 0; i < 16; i++) {
				// Angles run from π/2 to 3π/2 in 15 steps, so the 16 dots form the half circle of
				// radius DRadius on the −x side of the baulk line, centred on it.
				double a = Math.PI / 2 + Math.PI * i / 15;
				float x = bx + (float) Math.cos(a) * d, y = (float) Math.sin(a) * d;
				q.add(new float[] { x - 0.004f, y - 0.004f, x + 0.004f, y + 0.004f, LINE });
			}
		}
		// Index 0 is the cue ball, so only a numbered ball inside the array gets the called-ball
		// marker.
		if (board.calledBall > 0 && board.calledBall < board.MAXCOINS) {
			Coin c = board.aCoins[board.calledBall];
			float s = PoolBall.radius * 1.4f;
			q.add(new float[] { c.pos.x - s, c.pos.y - s, c.pos.x + s, c.pos.y + s, CALLED_BALL });
		}
		AimQuads(q);
		return q;
	}

	/** The aiming line, as the aiming line setting says: from the cue ball, and on to the ball it meets. */
	void AimQuads(ArrayList<float[]> q) {
		Settings.CollisionVector cv = Settings.collisionVector;
		if (board.State != GameBoard.GameState.eShootStriker || cv == Settings.CollisionVector.None)
			return;
		Coin cue = board.aCoins[0];
		float dx = (float) Math.cos(board.aimAngle), dy = (float) Math.sin(board.aimAngle);
		// Settings whose getVec() is 4 or more draw a 2.0 m line; the others draw 0.6 m.
		float len = cv.getVec() >= 4 ? 2.0f : 0.6f, hit = len;
		int target = -1;
		for (int i = 1; i < board.MAXCOINS; i++) {
			Coin c = board.aCoins[i];
			if (c.eActive != Coin.Status.Active)
				continue;
			// t is how far along the aim line the ball's centre lies, and (px, py) is its offset
			// perpendicular to that line.
			float ox = c.pos.x - cue.pos.x, oy = c.pos.y - cue.pos.y, t = ox * dx + oy * dy, px = ox - t * dx, py = oy - t * dy;
			float off = PoolBall.dee2 - (px * px + py * py);
			// Contact happens where the centres are sqrt(dee2) apart, at t − sqrt(off) along the
			// line; e.g. a ball straight ahead at t = 0.5 is met at 0.5 − sqrt(dee2). Only balls
			// ahead that are nearer than the best so far are kept.
			if (t > 0 && off >= 0 && t - (float) Math.sqrt(off) < hit) {
				hit = t - (float) Math.sqrt(off);
				target = i;
			}
		}
		boolean cueLine = cv == Settings.CollisionVector.CueBall || cv == Settings.CollisionVector.Both
				|| cv == Settings.CollisionVector.LongCueBall || cv == Settings.CollisionVector.LongBoth;
		// If only the object-ball line is wanted and a ball is met, no cue dots are drawn.
		float stop = cueLine || target < 0 ? hit : 0;
		// Dots start one radius out, at the cue ball's edge, and are spaced 3 cm apart.
		for (float t = PoolBall.radius; t < stop; t += 0.03f)
			Dot(q, cue.pos.x + dx * t, cue.pos.y + dy * t);
		if (target >= 0 && cv != Settings.CollisionVector.CueBall && cv != Settings.CollisionVector.LongCueBall) {
			Coin c = board.aCoins[target];
			// (gx, gy) is the cue ball's centre at contact, and the object ball leaves along the
			// line from there through its own centre.
			float gx = cue.pos.x + dx * hit, gy = cue.pos.y + dy * hit, nx = c.pos.x - gx, ny = c.pos.y - gy;
			float n = (float) Math.sqrt(nx * nx + ny * ny);
			for (float t = 0; t < len / 2; t += 0.03f)
				Dot(q, c.pos.x + nx / n * t, c.pos.y + ny / n * t);
		}
	}

	static void Dot(ArrayList<float[]> q, float x, float y) {
		q.add(new float[] { x - 0.004f, y - 0.004f, x + 0.004f, y + 0.004f, AIM });
	}

	/** The on-screen controls in pixels from the bottom left: shoot, power bar, menu, exit and chat. */
	float[][] Controls() {
		// 56 dp buttons with 8 dp margins; at density 2 that is 112 px buttons with 16 px gaps.
		float s = 56 * fContentScaleFactor, m = 8 * fContentScaleFactor;
		// Array order fixes the indices ControlAt returns: 0 shoot, 1 power bar, 2 exit, 3 menu, 4
		// chat.
		float[][] c = { { width - s - m, m, width - m, m + s, SHOOT }, { width - s * 0.6f - m, 2 * m + s, width - m, height * 0.7f, POWER_BG },
				{ m, m, m + s, m + s, EXIT }, { 2 * m + s, m, 2 * m + 2 * s, m + s, MENU },
				{ 3 * m + 2 * s, m, 3 * m + 3 * s, m + s, CHAT } };
		// Chat keeps slot 4 as an empty rectangle so the other indices do not shift.
		if (!GameBoard.networkPlay)
			c[4] = new float[] { 0, 0, 0, 0, CHAT };
		return c;
	}

	/** The index of the control under a screen point (y from the top), or -1. */
	int ControlAt(float x, float y) {
		float[][] c = Controls();
		// Touch y is measured from the top and the controls from the bottom, so y is flipped
		// first.
		float fy = height - y;
		for (int i = 0; i < c.length; i++)
			if (x >= c[i][0] && x <= c[i][2] && fy >= c[i][1] && fy <= c[i][3])
				return i;
		return -1;
	}

	ArrayList<float[]> ControlQuads() {
		ArrayList<float[]> q = new ArrayList<float[]>();
		for (float[] c : Controls())
			q.add(c);
		float[] bar = Controls()[1];
		// The fill grows with shotPower from the bar's bottom; a value of 0.5 fills half the bar.
		q.add(new float[] { bar[0], bar[1], bar[2], bar[1] + (bar[3] - bar[1]) * board.shotPower, POWER });
		return q;
	}

	/** Fills the quad buffer: four corners of x, y, z and the cell's texture coordinates. */
	void FillQuad(float[] r, float z) {
		int cell = (int) r[4];
		// Cells 0 to 15 split the row 16 ways, inset by 0.01 in s and kept inside t 0.75–0.875 so
		// neighbouring cells do not bleed in. Cells 16 and up are eighths of the top-of-texture
		// row with t reversed; e.g. EXIT (18) spans s 0.25 to 0.375.
		float s0 = cell / 16.0f + 0.01f, s1 = (cell + 1) / 16.0f - 0.01f, t0 = 0.76f, t1 = 0.86f;
		if (cell >= 16) {
			s0 = (cell - 16) / 8.0f;
			s1 = s0 + 0.125f;
			t0 = 1.0f;
			t1 = 0.875f;
		}
		quad.position(0);
		// Corner order bottom-left, bottom-right, top-left, top-right, which a triangle strip
		// needs to cover the rectangle.
		quad.put(new float[] { r[0], r[1], z, s0, t0, r[2], r[1], z, s1, t0, r[0], r[3], z, s0, t1, r[2], r[3], z, s1, t1 });
		// Rewound so the vertex pointer starts at x; callers move to position 3 for the texture
		// coordinates afterwards.
		quad.position(0);
	}

	/** The pick ray under a screen point: its origin, then its direction. */
	Vector3f[] ScreenRay(float sx, float sy) {
		// Converts to normalized device coordinates with y flipped; the screen centre maps to (0,
		// 0).
		float nx = 2 * sx / width - 1, ny = 1 - 2 * sy / height;
		float[] near = Unproject(nx, ny, -1), far = Unproject(nx, ny, 1);
		return new Vector3f[] { new Vector3f(near[0], near[1], near[2]),
				new Vector3f(far[0] - near[0], far[1] - near[1], far[2] - near[2]) };
	}

	private float[] Unproject(float x, float y, float z) {
		float[] v = { x, y, z, 1 }, o = new float[4];
		Matrix.multiplyMV(o, 0, invViewProj, 0, v, 0);
		// Divides by w to undo the perspective projection.
		return new float[] { o[0] / o[3], o[1] / o[3], o[2] / o[3] };
	}

	/** The table point at ball-centre height under a screen point. */
	Vector3f ScreenToTable(float sx, float sy) {
		Vector3f[] ray = ScreenRay(sx, sy);
		// A ray that is not heading downward never reaches the plane at ball height, so there is
		// no table point.
		if (ray[1].z >= 0)
			return null;
		// Solves origin.z + t·dir.z = radius for t.
		float t = (PoolBall.radius - ray[0].z) / ray[1].z;
		return new Vector3f(ray[0].x + t * ray[1].x, ray[0].y + t * ray[1].y, PoolBall.radius);
	}

	// ---- OpenGL ES 1.x ----

	void DrawES1(GL10 gl) {
		gl.glClearColor(0.05f, 0.05f, 0.08f, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, atlasTexture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadMatrixf(proj, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadMatrixf(view, 0);
		// Drawn a little above z = 0 with depth testing still off.
		DrawQuadsES1(gl, TableQuads(), 0.0005f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		PoolBall.TexCoords(gl);
		// The cube-map path needs both GL11 and an uploaded cube map.
		if (board.gl11 != null && SkyBox.cubeMapTextureID != 0)
			board.DrawBallsCubeMapSimul();
		else
			board.DrawBalls();
		for (int i = 1; i < board.MAXCOINS; i++)
			if (InTray(i)) {
				// The texture matrix picks this ball's region of the atlas; the mode must go back
				// to MODELVIEW before the translation.
				gl.glMatrixMode(GL10.GL_TEXTURE);
				board.ApplyBallTextureTransform(i);
				gl.glMatrixMode(GL10.GL_MODELVIEW);
				gl.glPushMatrix();
				gl.glTranslatef(TrayX(), TrayY(i), PoolBall.radius);
				PoolBall.TexCoords(gl);
				PoolBall.Draw(gl);
				gl.glPopMatrix();
			}
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glMatrixMode(GL10.GL_TEXTURE);
		// Cleared so the control quads do not inherit the last ball's texture transform.
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Pixel space with the origin at bottom left, matching Controls.
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		DrawQuadsES1(gl, ControlQuads(), 0);
	}

	void DrawQuadsES1(GL10 gl, ArrayList<float[]> quads, float z) {
		// Quads carry their atlas coordinates directly, so the texture matrix must be identity.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		for (float[] r : quads) {
			FillQuad(r, z);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 20, quad);
			// Both pointers read the same buffer; the position at the moment of each call sets
			// where that attribute starts.
			quad.position(3);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 20, quad);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	// ---- OpenGL ES 2.0 ----

	void DrawES2() {
		Shaders.Shader s = Shaders.gamePieceShader;
		GLES20.glClearColor(0.05f, 0.05f, 0.08f, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glUseProgram(s.program);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, atlasTexture);
		GLES20.glEnableVertexAttribArray(s.positionAttrib);
		GLES20.glEnableVertexAttribArray(s.texCoordAttrib);
		// Table quads have no model transform, so viewProj alone is the MVP.
		DrawQuadsES2(TableQuads(), viewProj, 0.0005f);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		board.DrawBallsES2();
		for (int i = 1; i < board.MAXCOINS; i++)
			if (InTray(i)) {
				// Sets this ball's atlas transform, then draws it unrotated at its tray spot.
				board.ApplyBallTextureTransformES2(i);
				DrawBallES2(TrayX(), TrayY(i), PoolBall.radius, identity);
			}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		float[] ortho = new float[16];
		Matrix.orthoM(ortho, 0, 0, width, 0, height, -1, 1);
		DrawQuadsES2(ControlQuads(), ortho, 0);
	}

	void DrawQuadsES2(ArrayList<float[]> quads, float[] matrix, float z) {
		Shaders.Shader s = Shaders.gamePieceShader;
		GLES20.glUniformMatrix4fv(s.mvpUniform, 1, false, matrix, 0);
		// Set for each batch so a texture transform left by ball drawing is not applied to the
		// quads.
		GLES20.glUniform4f(s.texTransformUniform, 1, 1, 0, 0);
		for (float[] r : quads) {
			FillQuad(r, z);
			GLES20.glVertexAttribPointer(s.positionAttrib, 3, GLES20.GL_FLOAT, false, 20, quad);
			quad.position(3);
			GLES20.glVertexAttribPointer(s.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 20, quad);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	/** The potted balls wait in a tray beside the foot rail, in the order they went down. */
	boolean InTray(int i) {
		// The loops start at 1, so the cue ball never goes in the tray.
		return board.aCoins[i].eActive == Coin.Status.Inactive;
	}

	float TrayX() {
		// 0.16 m beyond the +x end of the table.
		return GameBoard.LENGTH / 2 + 0.16f;
	}

	float TrayY(int i) {
		int slot = 0;
		for (int j = 1; j < i; j++)
			slot += InTray(j) ? 1 : 0;
		// The slot counts tray balls with lower numbers; e.g. with balls 3 and 7 in the tray, ball
		// 7 sits at −WIDTH/2 + 2.1 radii.
		return -GameBoard.WIDTH / 2 + slot * 2.1f * PoolBall.radius;
	}

	/** Draws one ball with the texture transform the board has just set. */
	static void DrawBallES2(Coin c) {
		// Lifted by curBaseY and turned by the ball's current rotation.
		DrawBallES2(c.pos.x, c.pos.y, PoolBall.radius + c.curBaseY, c.curRotMatrix);
	}

	static void DrawBallES2(float x, float y, float z, float[] rotation) {
		// Reaches the live renderer through GLView.renderer and does nothing while there is none.
		GameRenderer r = GLView.renderer;
		if (r == null)
			return;
		Matrix.setIdentityM(r.model, 0);
		Matrix.translateM(r.model, 0, x, y, z);
		Matrix.multiplyMM(r.mvp, 0, r.model, 0, rotation, 0);
		// mvp holds translate × rotate, so the ball turns about its own centre; model is then
		// reused to hold viewProj × that.
		Matrix.multiplyMM(r.model, 0, r.viewProj, 0, r.mvp, 0);
		Shaders.Shader s = Shaders.gamePieceShader;
		GLES20.glUniformMatrix4fv(s.mvpUniform, 1, false, r.model, 0);
		PoolBall.Mesh m = PoolBall.mesh;
		// The mesh buffers are tightly packed (stride 0) and indexed with unsigned shorts.
		GLES20.glVertexAttribPointer(s.positionAttrib, 3, GLES20.GL_FLOAT, false, 0, m.vertsBuf);
		GLES20.glVertexAttribPointer(s.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, m.texBuf);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, m.nIndices, GLES20.GL_UNSIGNED_SHORT, m.indexBuf);
	}
}
