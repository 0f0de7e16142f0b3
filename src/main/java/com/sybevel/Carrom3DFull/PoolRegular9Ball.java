/*
 * Nine-ball's rules on GameBoard's shared stroke state. ArrangeForOpeningShot writes a shuffled
 * rack as a comma-separated ball order, and SyncRackConfig places the balls slot by slot from that
 * string. After each stroke, AnalyzeStrokeOutcome reads firstCollIdx, wallCollBits and each ball's
 * status to find fouls. It then updates nextBall and the team's foulCount, and either ends the
 * frame through DeclareGameOver or hands the turn on through AssignNextPlayer. The texture methods
 * pick each ball's cell of the atlas before the mesh is drawn.
 */
package com.sybevel.Carrom3DFull;

import android.opengl.GLES20;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.opengles.GL11;

/**
 * Nine-ball, and the base of ten- and six-ball: the lowest ball must be struck first, a legal pot
 * continues the turn and the money ball potted legally wins. The rack is rackGroups rows growing
 * by one ball up to longestRackGroup and shrinking after it.
 */
public class PoolRegular9Ball extends GameBoard {
    int moneyBallIdx;
    int rackGroups;
    int longestRackGroup;
    boolean useCallShot;

    PoolRegular9Ball() {
        // Index 0 is the cue ball, so 10 covers the cue ball and balls 1 to 9.
        MAXCOINS = 10;
        boardOverType = 2;
        // With longestRackGroup 3, RowSize gives rows of 1, 2, 3, 2 and 1, which is nine slots,
        // one for each object ball.
        rackGroups = 5;
        moneyBallIdx = 9;
        longestRackGroup = 3;
        useCallShot = false;
    }

    String GetGameSvrBoardType() {
        return GetGameSvrBoardType("Pool9BallV10");
    }

    /** Racks the balls: the 1-ball at the apex, the money ball in the middle of the third row, the others shuffled. */
    public void ArrangeForOpeningShot() {
        ArrayList<Integer> order = new ArrayList<Integer>();
        // Ball 1 and the money ball are left out of the shuffle so they can be put in fixed slots
        // afterwards.
        for (int b = 2; b < MAXCOINS; b++)
            if (b != moneyBallIdx)
                order.add(b);
        Collections.shuffle(order);
        order.add(0, 1);
        // This insert comes after the apex ball, so the index counts it: RowStart(2) is 1+2=3, and
        // 3+1=4 is the middle of the third row's slots 3, 4 and 5.
        order.add(RowStart(2) + 1, moneyBallIdx);
        StringBuilder sb = new StringBuilder();
        for (int b : order)
            sb.append(sb.length() > 0 ? "," : "").append(b);
        SyncRackConfig(sb.toString());
    }

    /** The first slot of a rack row. */
    int RowStart(int row) {
        int start = 0;
        for (int i = 0; i < row; i++)
            start += RowSize(i);
        return start;
    }

    int RowSize(int row) {
        // Past the longest row, rows shrink again: with longestRackGroup 3, row 3 gets 2*3-1-3 = 2
        // balls.
        return row < longestRackGroup ? row + 1 : 2 * longestRackGroup - 1 - row;
    }

    /** Racks the balls in the order given, slot by slot, as ArrangeForOpeningShot wrote it. */
    void SyncRackConfig(String config) {
        rackConfig = config;
        bOpeningShot = true;
        breakingShot = true;
        nextBall = 1;
        String[] balls = config.split(",");
        // Touching balls in a triangle sit one diameter apart across a row, and rows are sqrt(3)
        // times the half-spacing apart.
        float yincr = PoolBall.radius + coinGap, xincr = Utils.sqrtf(3.0f) * yincr;
        for (int i = 0; i < MAXCOINS; i++) {
            aCoins[i].ClearVel();
            aCoins[i].angVel.clear();
            aCoins[i].SetActive(Coin.Status.Active);
            // Every ball is reset to stopped and active before placing, so racking again after a
            // frame clears any potted or moving balls.
            aCoins[i].curBaseY = aCoins[i].boardBaseY;
        }
        aCoins[0].SetPos(headSpot.x, 0.0f);
        int slot = 0;
        for (int row = 0; row < rackGroups; row++)
            for (int j = 0; j < RowSize(row); j++, slot++)
                aCoins[Integer.parseInt(balls[slot].trim())].SetPos(footSpot.x + row * xincr, (j * 2 - (RowSize(row) - 1)) * yincr);
    }

    /** The ball the ray meets first becomes the candidate called ball. */
    void TryPickCalledBall(Vector3f rayOrigin, Vector3f rayDirection, float maxDistance) {
        float best = maxDistance;
        // The loop starts at 1 so the cue ball can never be called. Because the test uses <=, the
        // later ball wins a tie, and tryCalledBall stays as it was when nothing is hit.
        for (int i = 1; i < MAXCOINS; i++) {
            float t = aCoins[i].eActive == Coin.Status.Active ? RayHitsBall(rayOrigin, rayDirection, aCoins[i]) : -1;
            if (t >= 0 && t <= best) {
                best = t;
                tryCalledBall = i;
            }
        }
    }

    /** The pocket nearest the point where the ray meets the table becomes the candidate called pocket. */
    void TryPickCalledPocket(Vector3f rayOrigin, Vector3f rayDirection, float maxDistance) {
        // Only a ray pointing down can meet the table plane z = 0.
        if (rayDirection.z >= 0)
            return;
        // For example, an origin at z = 1 with a direction z of -0.5 meets the table at t = 2.
        float t = -rayOrigin.z / rayDirection.z;
        // Only a pocket within 0.12 of the hit point can be picked; the nearest of those wins.
        float x = rayOrigin.x + t * rayDirection.x, y = rayOrigin.y + t * rayDirection.y, best = 0.12f * 0.12f;
        for (int p = 0; p < 6; p++) {
            float dx = x - pockets[p].x, dy = y - pockets[p].y;
            if (dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                tryCalledPocket = p;
            }
        }
    }

    void AnalyzeStrokeOutcome() {
        if (bSMReplay) {
            bSMReplay = false;
            CopyCoinArray(aCoinsCopy, aCoins, MAXCOINS);
            SetState(ReplayExitState);
            return;
        }
        // A timed-out stroke skips the foul checks below and gives the other player ball in hand.
        if (shotTimedOut) {
            String name = GetPlayerName(nCurPlayer);
            SetStatusMsg("超时未击球.\n" + (name == "你" ? "你失去了本回合的击球资格." : name + " 失去了本回合的击球资格."), 1);
            aCoins[0].SetActive(Coin.Status.RePosition);
            ballInHand = breakingShot ? 1 : 2;
            AssignNextPlayer(false);
            return;
        }
        if (bOpeningShot && nNumBreakShots > 0)
            --nNumBreakShots;
        StringBuilder msg = new StringBuilder();
        int lowestActiveBall = -1, potted = 0;
        // lowestActiveBall is the lowest-numbered ball still on the table, and potted counts the
        // object balls pocketed on this stroke, leaving out the cue ball.
        for (int i = 1; i < MAXCOINS; ++i) {
            if (aCoins[i].eActive == Coin.Status.Active && lowestActiveBall == -1)
                lowestActiveBall = i;
            if (aCoins[i].eActive == Coin.Status.InPocket)
                ++potted;
        }
        if (aCoins[0].eActive == Coin.Status.InPocket)
            msg.append("犯规: 白球入袋\n");
        if (firstCollIdx == -1)
            msg.append("犯规: 未击中任意球\n");
        else if (firstCollIdx != nextBall)
            msg.append("犯规: 最先未接触到最低编号的球\n");
        if (breakingShot) {
            // On the break, bit 31 of wallCollBits marks the cue ball reaching a rail first.
            if (0 != (wallCollBits & (1 << 31)))
                msg.append("犯规: 母球先接触到了轨道\n");
            else if (potted == 0 && Integer.bitCount(wallCollBits & 0x7ffffffe) < 4)
                msg.append("犯规: 入袋一个球或驱动四个目标球到轨道失败\n");
        }
        else if (potted == 0 && (0 == (wallCollBits & 0x7fffffff)))
            msg.append("犯规: 入袋一个球或驱动一个目标球到轨道失败\n");

        // Each foul message ends with a newline, so any text here means a foul; the last newline
        // is cut off before it is shown.
        boolean bFoul = msg.length() > 0;
        boolean moneyBallPotted = aCoins[moneyBallIdx].eActive == Coin.Status.InPocket;
        nextBall = lowestActiveBall;
        GameBoard.Team curTeam = arrTeams[arrPlayers[nCurPlayer].nTeamIdx];
        if (!bFoul)
            curTeam.foulCount = 0;
        else if (curTeam.foulCount < 3)
            ++curTeam.foulCount;

        GameBoard.GameState nextState = GameBoard.GameState.eContinueBoard;
        boolean bPlayAgain = false;
        if (bFoul) {
            if (curTeam.foulCount >= 3) {
                // The winner is 1 - nCurPlayer, which takes the players to be seats 0 and 1.
                DeclareGameOver("连续三次犯规判负\n", 1 - nCurPlayer);
                nextState = GameBoard.GameState.eBoardOver;
            }
            else {
                if (moneyBallPotted) {
                    SpotMoneyBall();
                    // lowestActiveBall was found before the respot, so if the money ball was the
                    // last ball left it is -1 and is set here.
                    if (nextBall == -1)
                        nextBall = moneyBallIdx;
                }
                SetStatusMsg(msg.substring(0, msg.length() - 1), 1);
                aCoins[0].SetActive(Coin.Status.RePosition);
                ballInHand = 2;
            }
        }
        else if (moneyBallPotted) {
            DeclareGameOver("", nCurPlayer);
            nextState = GameBoard.GameState.eBoardOver;
        }
        else {
            // Any legal pot keeps the turn, and each potted ball scores one point.
            bPlayAgain = potted > 0;
            curTeam.nTotalPoints += potted;
        }

        bOpeningShot = false;
        breakingShot = false;
        ClearPocketedCoins();
        // A foul is passed as -1, otherwise the number of balls potted.
        UpdateCashValue(bFoul ? -1 : potted);
        if (nextState == GameBoard.GameState.eContinueBoard)
            AssignNextPlayer(bPlayAgain);
        else
            SetState(nextState);
    }

    void DeclareGameOver(String preMsg, int winner) {
        // With nextBall at -1, no ball is left to be struck first.
        nextBall = -1;
        arrTeams[arrPlayers[winner].nTeamIdx].framesWon++;
        String name = GetPlayerName(winner);
        if (preMsg == null)
            preMsg = "";
        if (name == "你") {
            SetStatusMsg(preMsg + "你赢了 !!", 0);
            if (GameSelection.opponent != GameSelection.Opponent.Self) {
                // Stats are kept only for games against someone else.
                GameSelection.UpdateStats(1, 0, 0);
            }
        }
        else {
            SetStatusMsg(preMsg + name + " 获胜", 0);
            if (GameSelection.opponent != GameSelection.Opponent.Self) {
                GameSelection.UpdateStats(0, 1, 0);
            }
        }
    }

    void SpotMoneyBall() {

        // The search starts two row spacings past the foot spot, on the centre line.
        float x = footSpot.x + Utils.sqrtf(3.0f)*2 *(PoolBall.radius+coinGap);
        float y = 0;
        for (int i = 0; i < MAXCOINS; ++i) {
            if (aCoins[i].eActive == Coin.Status.Active) {
                while (true) {
                    float dx = aCoins[i].pos.x - x;
                    float dy = aCoins[i].pos.y - y;
                    // dee2 is the squared diameter, so this steps x along by a radius for as long
                    // as the spot overlaps this ball.
                    if(dx*dx + dy*dy < PoolBall.dee2)
                        x += PoolBall.radius;
                    else
                        break;
                    // When the spot gets within a radius of twice the foot spot's x, the search
                    // goes back to x = 0.
                    if (x >= (footSpot.x*2 - PoolBall.radius))
                        x = 0.0f;
                }
            }
        }
        aCoins[moneyBallIdx].curBaseY = aCoins[moneyBallIdx].boardBaseY;
        aCoins[moneyBallIdx].eActive = Coin.Status.Active;
        AddMarshalCoin(moneyBallIdx, x, y, Coin.Status.Active);
        SetStatusMsg("Respotting " + moneyBallIdx + "-ball", 0, false);
    }

    /** Each numbered ball has its own cell in the atlas row from t = 0.5; the cue ball is drawn as in UK 8-ball. */
    void ApplyBallTextureTransform(int i) {
        gl.glLoadIdentity();
        if (i == 0) {
            // For the cue ball, u' = 0.5 - 0.5u and v' runs from 1/64 to 2/64.
            gl.glTranslatef(0.5f, 0.015625f, 0.0f);
            gl.glScalef(-0.5f, 0.015625f, 1.0f);
        }
        else {
            // For ball i, u' runs from i/16 to (i+1)/16, mirrored by the negative scale, and v'
            // from 0.5 to 0.625. Ball 9, for example, gets 9/16 to 10/16.
            gl.glTranslatef((i + 1) / 16.0f, 0.5f, 0.0f);
            gl.glScalef(-1.0f / 16.0f, 0.125f, 1.0f);
        }
    }

    void ApplyBallTextureTransformES2(int i) {
        if (i == 0)
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -0.5f, 0.015625f, 0.5f, 0.015625f);
        else
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -1.0f / 16.0f, 0.125f, (i + 1) / 16.0f, 0.5f);
    }

    protected void DrawBalls() {
        for (int i = 0; i < MAXCOINS; i++) {
            gl.glMatrixMode(GL11.GL_TEXTURE);
            ApplyBallTextureTransform(i);
            // The mode goes back to modelview so that Render's transforms move the ball rather
            // than its texture.
            gl.glMatrixMode(GL11.GL_MODELVIEW);
            aCoins[i].Render(gl, false, true);
        }
    }

    protected void DrawBallsES2() {
        for (int i = 0; i < MAXCOINS; i++) {
            ApplyBallTextureTransformES2(i);
            aCoins[i].Render(gl, false, true);
        }
    }
}
