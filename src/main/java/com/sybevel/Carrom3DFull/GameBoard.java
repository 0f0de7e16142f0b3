package com.sybevel.Carrom3DFull;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.GameServer.GameServerClient;
import com.sybevel.Carrom3DFull.Settings.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * The game engine: a pool table centred on the origin with x along its length, its balls, the
 * physics run in fixed steps, the turn and the players. Subclasses hold each game's rules and set
 * MAXCOINS and their rack fields in their constructors, so the balls and the table are built
 * afterwards, in Init.
 */
public abstract class GameBoard implements GameServerClient.Listener {
	public static Handler alertHandler = null;
	public static LinearLayout ScorePanelLeft = null, ScorePanelRight = null;
	public static SoundManager spMgr = null;
	public static boolean networkPlay = false;
	public static GameServerClient gsvrClient = null;

	enum GameState { ePositionStriker, eShootStriker, eStrokeStarted, eContinueBoard, eBoardOver }

	enum DisplayMode { NORMAL, CUESPIN, CUETILT }

	static class Team {
		int framesWon = 0, foulCount = 0, nTotalPoints = 0, cash = 0;
	}

	static class Player {
		int nTeamIdx;

		Player(int team) { nTeamIdx = team; }
	}

	// Table size in metres, and the physics step.
	static final float LENGTH = 2.54f, WIDTH = 1.27f, STEP = 1.0f / 240.0f;
	static final float ROLL_DECEL = 0.25f, BALL_RESTITUTION = 0.95f, CUSHION_RESTITUTION = 0.75f;
	static final float MAX_SHOT_SPEED = 6.0f;
	static final int MATCH_FRAMES = 5;

	int MAXCOINS = 0;
	// aCoinsStroke holds the balls as the last stroke started, for its replay; aCoinsCopy the board the replay returns to.
	Coin[] aCoins, aCoinsCopy, aCoinsStroke;
	Vector3f strokeVel = null;
	GameState State = GameState.ePositionStriker;
	DisplayMode displayMode = DisplayMode.NORMAL;
	int calledBall = -1, calledPocket = -1, tryCalledBall = -1, tryCalledPocket = -1;
	boolean bOpeningShot = true, breakingShot = true;
	int nextBall = 1;
	boolean shotTimedOut = false;
	boolean selfPlayer = true;
	Settings.CollisionVector lastShotAimingLine = Settings.CollisionVector.None;
	Team[] arrTeams = { new Team(), new Team() };
	Player[] arrPlayers = { new Player(0), new Player(1) };
	int nCurPlayer = 0, nBreakingPlayer = 0;
	String gameName = "Games";
	int AIThinking = -1;
	boolean bSMReplay = false;
	GameState ReplayExitState = GameState.eShootStriker;
	int nNumBreakShots = 1;
	Vector3f[] pockets = new Vector3f[6];
	int firstCollIdx = -1;
	int wallCollBits = 0;
	int ballInHand = 1;
	Vector3f footSpot = new Vector3f(LENGTH / 4, 0, 0), headSpot = new Vector3f(-LENGTH / 4, 0, 0);
	float coinGap = 0.0005f;
	String rackConfig = "";
	MatrixFFactory matrixFFactory = new MatrixFFactory();
	GL10 gl = null;
	GL11 gl11 = null;
	boolean canConcede = true;
	int boardOverType = 0;
	boolean showBaulk = false, useRoundedCushions = false;

	// The cushions, as the lines the ball centres stop at, and the jaws at the pocket mouths.
	float[][] cushions;
	float[][] jaws;
	float jawRadius = 0, cornerPocketRadius = 0.062f, sidePocketRadius = 0.066f, cornerMouth = 0.11f, sideMouth = 0.065f;

	// Aim, power and the cue ball being placed.
	float aimAngle = 0, shotPower = 0.5f;
	boolean coinPicked = false, cueBallJustPlaced = false;
	Context context = null;

	/** Builds the balls and the table once the subclass constructor has set its fields. */
	void Init(Context context) {
		this.context = context;
		aCoins = new Coin[MAXCOINS];
		aCoinsCopy = new Coin[MAXCOINS];
		aCoinsStroke = new Coin[MAXCOINS];
		for (int i = 0; i < MAXCOINS; i++) {
			aCoins[i] = new PoolBall(i);
			aCoinsCopy[i] = new PoolBall(i);
			aCoinsStroke[i] = new PoolBall(i);
		}
		if (useRoundedCushions)
			InitializeRoundedWalls();
		float hx = LENGTH / 2, hy = WIDTH / 2;
		for (int i = 0; i < 6; i++) {
			int side = i % 3 - 1; // -1, 0, 1 along x
			float r = side == 0 ? sidePocketRadius : cornerPocketRadius;
			pockets[i] = new Vector3f(side * (hx + r * 0.3f), (i < 3 ? -1 : 1) * (hy + r * 0.3f), 0);
		}
		BuildCushions();
	}

	/** Pool cushions with rounded jaws at the pocket mouths. */
	protected void InitializeRoundedWalls() {
		jawRadius = 0.02f;
	}

	/** Snooker-style cushions: larger rounded jaws leave a ball less room through the mouths than pool's. */
	protected void InitializeRoundedWallsSnooker() {
		jawRadius = 0.03f;
		cornerPocketRadius = 0.055f;
		sidePocketRadius = 0.058f;
		cornerMouth = 0.13f;
		sideMouth = 0.07f;
	}

	void BuildCushions() {
		float hx = LENGTH / 2, hy = WIDTH / 2, r = PoolBall.radius;
		// Each cushion: x1, y1, x2, y2 of the line the ball centres meet, then its inward normal.
		cushions = new float[][] {
				{ -hx + cornerMouth, hy - r, -sideMouth, hy - r, 0, -1 },
				{ sideMouth, hy - r, hx - cornerMouth, hy - r, 0, -1 },
				{ -hx + cornerMouth, -hy + r, -sideMouth, -hy + r, 0, 1 },
				{ sideMouth, -hy + r, hx - cornerMouth, -hy + r, 0, 1 },
				{ -hx + r, -hy + cornerMouth, -hx + r, hy - cornerMouth, 1, 0 },
				{ hx - r, -hy + cornerMouth, hx - r, hy - cornerMouth, -1, 0 } };
		jaws = new float[12][];
		for (int i = 0; i < 6; i++) {
			float[] c = cushions[i];
			float jx = c[4] * jawRadius - c[4] * r, jy = c[5] * jawRadius - c[5] * r;
			jaws[2 * i] = new float[] { c[0] + jx, c[1] + jy };
			jaws[2 * i + 1] = new float[] { c[2] + jx, c[3] + jy };
		}
	}

	abstract String GetGameSvrBoardType();

	String GetGameSvrBoardType(String type) {
		return type + "_" + GameSelection.tableShape.name();
	}

	public abstract void ArrangeForOpeningShot();

	abstract void AnalyzeStrokeOutcome();

	void SyncRackConfig(String config) {
	}

	// ---- posting to the game screen ----

	static void Post(int what, int arg1, int arg2, Object obj) {
		if (alertHandler != null) {
			Message msg = Message.obtain(alertHandler, what, arg1, arg2, obj);
			msg.sendToTarget();
		}
	}

	void SetStatusMsg(String txt, int type) {
		SetStatusMsg(txt, type, false);
	}

	void SetStatusMsg(String txt, int type, boolean isShort) {
		Post(isShort ? 3 : 2, type == 1 ? 1 : 0, 0, txt);
	}

	void SetScorePanelText(String left, String right, int resLeft, int resRight) {
		Post(5, resLeft, resRight, new String[] { left, right });
	}

	protected void UpdateScorePanel() {
		SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), nCurPlayer == 0 ? R.drawable.play : -1,
				nCurPlayer == 1 ? R.drawable.play : -1);
	}

	protected String GetPlayerScore(int ii) {
		StringBuilder txt = new StringBuilder(GetPlayerName(ii)).append("\n");
		if (ii == 1)
			txt.append(arrTeams[ii].framesWon).append("  ").append(gameName);
		else
			txt.append(gameName).append("  ").append(arrTeams[ii].framesWon);
		AppendCashValueToScore(txt, ii);
		return txt.toString();
	}

	/** The local player is "你"; the other side is the online friend, or the second player on this device. */
	String GetPlayerName(int ii) {
		if (IsLocalPlayer(ii))
			return "你";
		if (IsPlayingNetworkOpponent())
			return client.virtualBoard.names[ii] != null ? client.virtualBoard.names[ii] : "对手";
		return "玩家2";
	}

	boolean IsLocalPlayer(int ii) {
		return ii == (networkPlay ? localSeat : 0);
	}

	void AppendCashValueToScore(StringBuilder sb, int ii) {
		sb.append("\n").append("金币  ").append(arrTeams[arrPlayers[ii].nTeamIdx].cash);
	}

	/** Ten coins a point on a legal stroke, ten lost on a foul (-1). */
	void UpdateCashValue(int points) {
		int value = points < 0 ? -10 : points * 10;
		arrTeams[arrPlayers[nCurPlayer].nTeamIdx].cash += value;
		if (GameSelection.opponent != GameSelection.Opponent.Self && IsLocalPlayer(nCurPlayer))
			GameSelection.CurrentStats().cash += value;
	}

	// ---- the turn ----

	void SetState(GameState state) {
		State = state;
		// A frame won ends the board, shown on the panel; the side that reaches MATCH_FRAMES wins the game.
		if (state == GameState.eBoardOver) {
			UpdateScorePanel();
			Post(arrTeams[0].framesWon >= MATCH_FRAMES || arrTeams[1].framesWon >= MATCH_FRAMES ? 6 : 4, boardOverType, 0, this);
		}
	}

	void AssignNextPlayer(boolean playAgain) {
		if (!playAgain)
			nCurPlayer = 1 - nCurPlayer;
		selfPlayer = !networkPlay || IsLocalPlayer(nCurPlayer);
		shotTimedOut = false;
		shotClock = SHOT_TIME;
		SetState(aCoins[0].eActive == Coin.Status.RePosition ? GameState.ePositionStriker : GameState.eShootStriker);
		UpdateScorePanel();
	}

	/** Balls potted on the last stroke leave the table; the cue ball comes back to hand, at the head of the table. */
	void ClearPocketedCoins() {
		for (int i = 0; i < MAXCOINS; i++)
			if (aCoins[i].eActive == Coin.Status.InPocket) {
				aCoins[i].SetActive(i == 0 ? Coin.Status.RePosition : Coin.Status.Inactive);
				aCoins[i].curBaseY = aCoins[i].boardBaseY;
			}
		if (aCoins[0].eActive == Coin.Status.RePosition)
			aCoins[0].SetPos(showBaulk ? BaulkX() - 0.1f : headSpot.x, 0);
	}

	static void CopyCoinArray(Coin[] src, Coin[] dst, int n) {
		for (int i = 0; i < n; i++)
			dst[i].CopyFrom(src[i]);
	}

	void AddMarshalCoin(int idx, float x, float y, Coin.Status status) {
		aCoins[idx].SetPos(x, y);
		aCoins[idx].ClearVel();
		aCoins[idx].SetActive(status);
	}

	/** Starts a frame: a new game when bClearPoints, the other player breaking when switchPlayers. */
	boolean ResetGame(boolean bClearPoints, boolean switchPlayers) {
		if (bClearPoints)
			for (Team t : arrTeams) {
				t.framesWon = 0;
				t.nTotalPoints = 0;
				t.cash = 0;
			}
		for (Team t : arrTeams)
			t.foulCount = 0;
		if (switchPlayers)
			nBreakingPlayer = 1 - nBreakingPlayer;
		nCurPlayer = nBreakingPlayer;
		selfPlayer = !networkPlay || IsLocalPlayer(nCurPlayer);
		calledBall = calledPocket = -1;
		nNumBreakShots = 1;
		shotTimedOut = false;
		bSMReplay = false;
		nextBall = 1;
		shotClock = SHOT_TIME;
		ArrangeForOpeningShot();
		// Online, the breaker's rack is played on both devices.
		if (IsPlayingNetworkOpponent()) {
			if (selfPlayer)
				client.Send("rack", rackConfig);
			else if (pendingRack != null)
				SyncRackConfig(pendingRack);
			pendingRack = null;
		}
		aCoins[0].SetActive(Coin.Status.RePosition);
		ballInHand = 1;
		aimAngle = 0;
		SetState(GameState.ePositionStriker);
		UpdateScorePanel();
		return true;
	}

	protected boolean ConfirmBeginStroke() {
		return true;
	}

	/** Shoots the cue ball along the aim at the chosen power, unless the shot is held. */
	protected void BeginStroke() {
		if (State != GameState.eShootStriker || !ConfirmBeginStroke())
			return;
		CopyCoinArray(aCoins, aCoinsStroke, MAXCOINS);
		firstCollIdx = -1;
		wallCollBits = 0;
		cueBallJustPlaced = false;
		lastShotAimingLine = Settings.collisionVector;
		float speed = shotPower * MAX_SHOT_SPEED;
		aCoins[0].vel.Set((float) Math.cos(aimAngle) * speed, (float) Math.sin(aimAngle) * speed, 0);
		strokeVel = new Vector3f(aCoins[0].vel.x, aCoins[0].vel.y, 0);
		State = GameState.eStrokeStarted;
		if (selfPlayer && IsPlayingNetworkOpponent())
			client.Send("shot", aCoinsStroke[0].pos.x + " " + aCoinsStroke[0].pos.y + " " + aimAngle + " " + shotPower);
	}

	/** Plays the last stroke again, at half speed, from where it started; the board then returns as it was. */
	void Replay() {
		if (strokeVel == null || (State != GameState.eShootStriker && State != GameState.ePositionStriker))
			return;
		CopyCoinArray(aCoins, aCoinsCopy, MAXCOINS);
		ReplayExitState = State;
		CopyCoinArray(aCoinsStroke, aCoins, MAXCOINS);
		aCoins[0].vel.Set(strokeVel);
		bSMReplay = true;
		State = GameState.eStrokeStarted;
	}

	protected void NominateBall() {
	}

	protected void CallSafety() {
	}

	// ---- the physics ----

	private float pendingTime = 0;

	/** Runs the physics for the time elapsed, in fixed steps, and judges the stroke once all rest. */
	void Update(float elapsed) {
		if (IsPlayingNetworkOpponent())
			RunShotClock(elapsed);
		if (State != GameState.eStrokeStarted)
			return;
		pendingTime += Math.min(elapsed, 0.25f) * (bSMReplay ? 0.5f : 1.0f);
		while (pendingTime >= STEP && State == GameState.eStrokeStarted) {
			pendingTime -= STEP;
			if (!Step()) {
				AnalyzeStrokeOutcome();
				// A call that came during the stroke counts from the next one.
				if (pendingCall != null)
					UpdateCalledObjects(Integer.parseInt(pendingCall));
				pendingCall = null;
			}
		}
	}

	/** One physics step; false once no ball moves or drops any more. */
	boolean Step() {
		boolean moving = false;
		float r = PoolBall.radius;
		for (Coin c : aCoins) {
			if (c.eActive == Coin.Status.InPocket && c.curBaseY > c.boardBaseY - 2 * r) {
				c.curBaseY = Math.max(c.boardBaseY - 2 * r, c.curBaseY - 0.5f * STEP);
				moving = true;
			}
			if (c.eActive != Coin.Status.Active || !c.IsMoving())
				continue;
			float speed = (float) Math.sqrt(c.vel.x * c.vel.x + c.vel.y * c.vel.y);
			float slow = ROLL_DECEL * STEP;
			if (speed <= slow) {
				c.ClearVel();
				c.angVel.clear();
				continue;
			}
			c.vel.x -= c.vel.x / speed * slow;
			c.vel.y -= c.vel.y / speed * slow;
			c.pos.x += c.vel.x * STEP;
			c.pos.y += c.vel.y * STEP;
			c.Roll(STEP);
			moving = true;
			if (!Pocket(c))
				Cushion(c);
		}
		for (int i = 0; i < MAXCOINS; i++)
			for (int j = i + 1; j < MAXCOINS; j++)
				Collide(aCoins[i], aCoins[j]);
		return moving;
	}

	/** Drops a ball that reaches a pocket, or that has gone through a mouth past the table's edge, into the nearest pocket. */
	boolean Pocket(Coin c) {
		int p = 0;
		float best = Float.MAX_VALUE;
		for (int i = 0; i < 6; i++) {
			float dx = c.pos.x - pockets[i].x, dy = c.pos.y - pockets[i].y;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				p = i;
			}
		}
		float pr = p % 3 == 1 ? sidePocketRadius : cornerPocketRadius;
		if (best >= pr * pr && Math.abs(c.pos.x) <= LENGTH / 2 && Math.abs(c.pos.y) <= WIDTH / 2)
			return false;
		c.SetActive(Coin.Status.InPocket);
		c.pos.Set(pockets[p]);
		c.ClearVel();
		c.angVel.clear();
		if (spMgr != null)
			spMgr.PlayPocket();
		return true;
	}

	void Cushion(Coin c) {
		boolean hit = false;
		for (float[] w : cushions) {
			float along = w[4] == 0 ? c.pos.x : c.pos.y, lo = w[4] == 0 ? w[0] : w[1], hi = w[4] == 0 ? w[2] : w[3];
			float depth = (w[4] == 0 ? c.pos.y - w[1] : c.pos.x - w[0]) * (w[4] + w[5]);
			if (along >= lo && along <= hi && depth < 0)
				hit |= Bounce(c, w[4], w[5], -depth);
		}
		for (float[] j : jaws) {
			float dx = c.pos.x - j[0], dy = c.pos.y - j[1], d = (float) Math.sqrt(dx * dx + dy * dy);
			float reach = PoolBall.radius + jawRadius;
			if (d < reach && d > 0)
				hit |= Bounce(c, dx / d, dy / d, reach - d);
		}
		// Bit 31: the cue ball met a rail before any ball; bit 0 only after.
		if (hit) {
			if (c.idx == 0 && firstCollIdx == -1)
				wallCollBits |= 1 << 31;
			else if (c.idx < 31)
				wallCollBits |= 1 << c.idx;
		}
	}

	/** Pushes the ball out along the normal and reflects its velocity; true if it was moving in. */
	boolean Bounce(Coin c, float nx, float ny, float depth) {
		c.pos.x += nx * depth;
		c.pos.y += ny * depth;
		float vn = c.vel.x * nx + c.vel.y * ny;
		if (vn >= 0)
			return false;
		c.vel.x -= (1 + CUSHION_RESTITUTION) * vn * nx;
		c.vel.y -= (1 + CUSHION_RESTITUTION) * vn * ny;
		return true;
	}

	void Collide(Coin a, Coin b) {
		if (a.eActive != Coin.Status.Active || b.eActive != Coin.Status.Active)
			return;
		float dx = b.pos.x - a.pos.x, dy = b.pos.y - a.pos.y, d2 = dx * dx + dy * dy;
		if (d2 >= PoolBall.dee2 || d2 == 0)
			return;
		// Back along their relative motion, within this step, to where they touch: the normal is taken there.
		float rvx = b.vel.x - a.vel.x, rvy = b.vel.y - a.vel.y, v2 = rvx * rvx + rvy * rvy, pv = dx * rvx + dy * rvy;
		float back = pv < 0 ? Math.min(STEP, (pv + (float) Math.sqrt(pv * pv + v2 * (PoolBall.dee2 - d2))) / v2) : 0;
		Advance(a, b, -back);
		dx = b.pos.x - a.pos.x;
		dy = b.pos.y - a.pos.y;
		float d = (float) Math.sqrt(dx * dx + dy * dy), nx = dx / d, ny = dy / d;
		float overlap = (2 * PoolBall.radius - d) / 2;
		a.pos.x -= nx * overlap;
		a.pos.y -= ny * overlap;
		b.pos.x += nx * overlap;
		b.pos.y += ny * overlap;
		float vn = (a.vel.x - b.vel.x) * nx + (a.vel.y - b.vel.y) * ny;
		if (vn <= 0)
			return;
		float impulse = (1 + BALL_RESTITUTION) / 2 * vn;
		a.vel.x -= impulse * nx;
		a.vel.y -= impulse * ny;
		b.vel.x += impulse * nx;
		b.vel.y += impulse * ny;
		Advance(a, b, back);
		if (firstCollIdx == -1 && (a.idx == 0 || b.idx == 0))
			firstCollIdx = a.idx == 0 ? b.idx : a.idx;
		if (spMgr != null)
			spMgr.PlayCollision(Math.min(1.0f, vn / 3.0f));
	}

	static void Advance(Coin a, Coin b, float t) {
		for (Coin c : new Coin[] { a, b }) {
			c.pos.x += c.vel.x * t;
			c.pos.y += c.vel.y * t;
		}
	}

	// ---- placing the cue ball and picking ----

	/** Places the cue ball in hand at x, y when it overlaps no ball and lies where it may go. */
	boolean PlaceCueBall(float x, float y) {
		float r = PoolBall.radius, hx = LENGTH / 2 - r, hy = WIDTH / 2 - r;
		if (x < -hx || x > hx || y < -hy || y > hy)
			return false;
		if (ballInHand == 1) {
			if (showBaulk) {
				float dx = x - BaulkX(), d = DRadius();
				if (dx > 0 || dx * dx + y * y > d * d)
					return false;
			}
			else if (x > headSpot.x)
				return false;
		}
		for (int i = 1; i < MAXCOINS; i++) {
			Coin c = aCoins[i];
			float dx = c.pos.x - x, dy = c.pos.y - y;
			if (c.eActive == Coin.Status.Active && dx * dx + dy * dy < PoolBall.dee2)
				return false;
		}
		aCoins[0].SetPos(x, y);
		aCoins[0].ClearVel();
		aCoins[0].SetActive(Coin.Status.Active);
		aCoins[0].curBaseY = aCoins[0].boardBaseY;
		ballInHand = 0;
		cueBallJustPlaced = true;
		SetState(GameState.eShootStriker);
		return true;
	}

	/** The baulk line and the radius of the D, for UK tables. */
	float BaulkX() {
		return -LENGTH / 2 + LENGTH * 0.2f;
	}

	float DRadius() {
		return WIDTH / 4;
	}

	/** Distance along the ray to a ball's surface, or -1 when the ray misses it. */
	static float RayHitsBall(Vector3f o, Vector3f d, Coin c) {
		float cx = c.pos.x - o.x, cy = c.pos.y - o.y, cz = PoolBall.radius - o.z;
		float dd = d.x * d.x + d.y * d.y + d.z * d.z;
		float t = (cx * d.x + cy * d.y + cz * d.z) / dd;
		float px = cx - t * d.x, py = cy - t * d.y, pz = cz - t * d.z;
		float r = PoolBall.radius * 1.5f;
		return t > 0 && px * px + py * py + pz * pz <= r * r ? t : -1;
	}

	/** Grabs the cue ball in hand when the ray meets it. */
	boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float maxDistance) {
		float t = RayHitsBall(rayOrigin, rayDirection, aCoins[0]);
		coinPicked = State == GameState.ePositionStriker && selfPlayer && ballInHand > 0 && t >= 0 && t <= maxDistance;
		return coinPicked;
	}

	/** Sets the cue ball down at the table point under the screen point, when one was picked. */
	void DropCoin(boolean bInitialDrop, float screenx, float screeny) {
		if (coinPicked && GLView.renderer != null) {
			Vector3f p = GLView.renderer.ScreenToTable(screenx, screeny);
			if (p != null)
				PlaceCueBall(p.x, p.y);
		}
		coinPicked = false;
	}

	protected boolean HandleKeyCodeTab(int keyCode) {
		return false;
	}

	/** Keys for aiming, power and shooting, resume and restart; false lets the screen handle the key. */
	boolean HandleKeyDown(int keyCode) {
		switch (keyCode) {
			case 10000: LoadGame(); return true;
			case 10500: ResetGame(false, false); return true;
			case KeyEvent.KEYCODE_R: Replay(); return true;
			case KeyEvent.KEYCODE_J:
				if (networkPlay)
					JoinNetworkGame();
				return networkPlay;
			case KeyEvent.KEYCODE_DPAD_LEFT: aimAngle += 0.02f; return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT: aimAngle -= 0.02f; return true;
			case KeyEvent.KEYCODE_DPAD_UP: shotPower = Math.min(1.0f, shotPower + 0.05f); return true;
			case KeyEvent.KEYCODE_DPAD_DOWN: shotPower = Math.max(0.05f, shotPower - 0.05f); return true;
			case KeyEvent.KEYCODE_0: case KeyEvent.KEYCODE_1:
				return (State == GameState.ePositionStriker || State == GameState.eShootStriker) && HandleKeyCodeTab(keyCode);
			case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER:
				if (State == GameState.ePositionStriker && selfPlayer)
					PlaceCueBall(aCoins[0].pos.x, aCoins[0].pos.y);
				else if (selfPlayer)
					BeginStroke();
				return true;
			case KeyEvent.KEYCODE_BACK:
				if (cueBallJustPlaced && State == GameState.eShootStriker) {
					cueBallJustPlaced = false;
					ballInHand = Math.max(ballInHand, bOpeningShot ? 1 : 2);
					aCoins[0].SetActive(Coin.Status.RePosition);
					SetState(GameState.ePositionStriker);
					return true;
				}
				return false;
		}
		return false;
	}

	// ---- saved games ----

	File SaveFile() {
		return new File(context.getFilesDir(), "save_" + GameSelection.boardType.name() + ".dat");
	}

	/** Writes the board to the app's private storage, one game per board type. */
	void SaveGame() {
		if (context == null || State == GameState.eStrokeStarted || State == GameState.eBoardOver)
			return;
		ByteBuffer bb = ByteBuffer.allocate(4096);
		bb.putInt(MAXCOINS);
		for (Coin c : aCoins) {
			bb.putInt(c.eActive.ordinal());
			bb.putFloat(c.pos.x);
			bb.putFloat(c.pos.y);
		}
		bb.putInt(nCurPlayer).putInt(nBreakingPlayer).putInt(ballInHand).putInt(nextBall);
		bb.putInt(calledBall).putInt(calledPocket).putInt(State.ordinal());
		bb.putInt(bOpeningShot ? 1 : 0).putInt(breakingShot ? 1 : 0);
		for (Team t : arrTeams)
			bb.putInt(t.framesWon).putInt(t.foulCount).putInt(t.nTotalPoints).putInt(t.cash);
		SaveGameExtra(bb);
		try (FileOutputStream out = new FileOutputStream(SaveFile())) {
			out.write(bb.array(), 0, bb.position());
		} catch (Exception e) {
			SetStatusMsg("无法保存游戏", 1);
		}
	}

	/** Restores the saved game of this board type; the current game stays when there is none. */
	void LoadGame() {
		try (FileInputStream in = new FileInputStream(SaveFile())) {
			byte[] data = new byte[(int) SaveFile().length()];
			if (in.read(data) != data.length)
				throw new Exception("short");
			ByteBuffer bb = ByteBuffer.wrap(data);
			if (bb.getInt() != MAXCOINS)
				throw new Exception("board");
			Coin[] saved = aCoinsCopy;
			for (Coin c : saved) {
				c.SetActive(Coin.Status.values()[bb.getInt()]);
				c.SetPos(bb.getFloat(), bb.getFloat());
				c.ClearVel();
				c.curBaseY = c.boardBaseY;
			}
			int[] turn = new int[9];
			for (int i = 0; i < turn.length; i++)
				turn[i] = bb.getInt();
			int[][] teams = new int[2][4];
			for (int[] t : teams)
				for (int i = 0; i < 4; i++)
					t[i] = bb.getInt();
			LoadGameExtra(bb);
			CopyCoinArray(saved, aCoins, MAXCOINS);
			nCurPlayer = turn[0];
			nBreakingPlayer = turn[1];
			ballInHand = turn[2];
			nextBall = turn[3];
			calledBall = turn[4];
			calledPocket = turn[5];
			bOpeningShot = turn[7] == 1;
			breakingShot = turn[8] == 1;
			for (int i = 0; i < 2; i++) {
				arrTeams[i].framesWon = teams[i][0];
				arrTeams[i].foulCount = teams[i][1];
				arrTeams[i].nTotalPoints = teams[i][2];
				arrTeams[i].cash = teams[i][3];
			}
			selfPlayer = !networkPlay || IsLocalPlayer(nCurPlayer);
			bSMReplay = false;
			SetState(GameState.values()[turn[6]]);
			UpdateScorePanel();
			SetStatusMsg("已恢复游戏存档", 0);
		} catch (Exception e) {
			SetStatusMsg("没有可恢复的游戏存档", 1);
		}
	}

	protected void SaveGameExtra(ByteBuffer bb) {
	}

	protected void LoadGameExtra(ByteBuffer bb) throws Exception {
	}

	// ---- online play and leaving ----

	static final float SHOT_TIME = 45.0f;
	int localSeat = 0;
	boolean opponentOnline = false;
	float shotClock = SHOT_TIME;
	int shownClock = 0;
	String pendingRack = null, pendingCall = null;
	// The client of this board's online game; gsvrClient is the one of the game on screen.
	GameServerClient client = null;

	int GetCalledObjects() {
		return 0;
	}

	void UpdateCalledObjects(int calledObjects) {
	}

	/** Joins the private board GameSelection.privateBoardId (key J); the first to join breaks. */
	void JoinNetworkGame() {
		if (client != null)
			return;
		final GameServerClient c = new GameServerClient(this);
		new Thread(new Runnable() {
			public void run() {
				if (!c.Join(GameSelection.privateBoardId, GetGameSvrBoardType(), GameSelection.yourName, true)) {
					SetStatusMsg("无法连接到游戏服务器", 1);
					return;
				}
				gsvrClient = c;
				Connected(c);
				Post(99, 0, 0, null);
			}
		}).start();
	}

	/** Plays the new frame through the client that has joined the board. */
	void Connected(GameServerClient c) {
		synchronized (this) {
			client = c;
			localSeat = c.seat;
			nBreakingPlayer = 0;
			ResetGame(true, false);
		}
		c.Start();
	}

	/** A message from the other device. */
	public synchronized void OnServerMessage(String kind, String text) {
		String[] f = text.split(" ");
		switch (kind) {
			case "online":
				opponentOnline = true;
				client.virtualBoard.allowChat &= Integer.parseInt(f[0]);
				client.virtualBoard.names[1 - localSeat] = text.substring(f[0].length()).trim();
				UpdateScorePanel();
				Post(9, 1, 0, Integer.valueOf(1));
				break;
			case "rack":
				pendingRack = text;
				if (State == GameState.ePositionStriker && bOpeningShot && !selfPlayer) {
					SyncRackConfig(text);
					aCoins[0].SetActive(Coin.Status.RePosition);
					pendingRack = null;
				}
				break;
			case "shot":
				aCoins[0].SetPos(Float.parseFloat(f[0]), Float.parseFloat(f[1]));
				aCoins[0].SetActive(Coin.Status.Active);
				aCoins[0].curBaseY = aCoins[0].boardBaseY;
				aimAngle = Float.parseFloat(f[2]);
				shotPower = Float.parseFloat(f[3]);
				State = GameState.eShootStriker;
				BeginStroke();
				break;
			case "timeout":
				shotTimedOut = true;
				AnalyzeStrokeOutcome();
				break;
			case "call":
				if (State == GameState.eStrokeStarted)
					pendingCall = text;
				else
					UpdateCalledObjects(Integer.parseInt(text));
				break;
			case "chat":
				Post(18, 0, 0, new GameServerClient.ChatMsg(GetPlayerName(1 - localSeat) + ": " + text));
				break;
			case "frame":
				GameSelection.UpdateStats(1, 0, 0);
				FrameConceded(localSeat);
				if (State != GameState.eBoardOver)
					Post(26, 0, 0, null);
				break;
			case "exit":
				if (text.equals("0"))
					GameSelection.UpdateStats(1, 0, 0);
				Post(1, Integer.parseInt(text), 0, null);
				break;
			case "reject":
				Post(1, 2, 0, null);
				break;
		}
	}

	/** On one's own turn online the clock runs, shown each second; when it runs out the turn passes. */
	void RunShotClock(float elapsed) {
		boolean running = opponentOnline && selfPlayer && (State == GameState.ePositionStriker || State == GameState.eShootStriker);
		if (running)
			shotClock -= elapsed;
		int secs = running ? Math.max(0, (int) Math.ceil(shotClock)) : 0;
		if (secs != shownClock)
			Post(12, shownClock = secs, 0, null);
		if (running && shotClock <= 0) {
			client.Send("timeout", "");
			shotTimedOut = true;
			AnalyzeStrokeOutcome();
		}
	}

	boolean IsPlayingNetworkOpponent() {
		return networkPlay && client != null && client.virtualBoard != null;
	}

	boolean HasPenaltyForNetworkExit() {
		return IsPlayingNetworkOpponent() && opponentOnline && State != GameState.eBoardOver;
	}

	/** Tells the other device that this player leaves: conceding the game (0) when it counts, otherwise just leaving (1). */
	void DoOnExitStuff() {
		if (IsPlayingNetworkOpponent())
			client.Send("exit", HasPenaltyForNetworkExit() ? "0" : "1");
	}

	void PreCloseServerClient() {
		if (client != null)
			client.Close();
		client = gsvrClient = null;
		networkPlay = false;
	}

	/** Gives the frame to the other side, counted as lost online. */
	void ConcedeGameFromUI() {
		// Online the local player concedes; on one device, the player whose turn it is.
		int conceder = IsPlayingNetworkOpponent() ? localSeat : nCurPlayer;
		if (IsPlayingNetworkOpponent()) {
			client.Send("frame", "");
			GameSelection.UpdateStats(0, 1, 0);
		}
		SetStatusMsg(GetPlayerName(conceder) == "你" ? "你认输了本局" : GetPlayerName(conceder) + " 认输了本局", 0);
		FrameConceded(1 - conceder);
	}

	/** A conceded frame won: the game is over once a side has MATCH_FRAMES, otherwise the next frame starts. */
	void FrameConceded(int winner) {
		if (++arrTeams[arrPlayers[winner].nTeamIdx].framesWon >= MATCH_FRAMES)
			SetState(GameState.eBoardOver);
		else
			ResetGame(false, true);
	}

	// ---- drawing ----

	protected abstract void DrawBalls();

	protected abstract void DrawBallsES2();

	protected void DrawBallsCubeMapSimul() {
		DrawBalls();
	}

	void ApplyBallTextureTransform(int i) {
	}

	void ApplyBallTextureTransformES2(int i) {
	}
}
