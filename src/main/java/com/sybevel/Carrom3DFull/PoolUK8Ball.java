/*
 * Implements UK-rules eight-ball on top of PoolRegular8Ball. It racks the balls and draws each
 * group of balls from its own region of a texture atlas, using the fixed-function texture matrix
 * (optionally with a cube-map reflection on a second unit) or one ES2 shader uniform. It judges
 * every stroke for fouls, group assignment, frame wins and second visits. AnalyzeStrokeOutcome
 * reads the ball statuses, firstCollIdx and wallCollBits left by the shot, updates tableOpen,
 * twoVisits and ballInHand, and then hands control to AssignNextPlayer or SetState. twoVisits
 * carries over between strokes, is cleared by ResetGame, and is saved after the parent's extra
 * data.
 */
package com.sybevel.Carrom3DFull;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.Settings.Settings;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

public class PoolUK8Ball extends PoolRegular8Ball
{
    /**
     * Armed by a foul, a shot timeout or a foul break; the next stroke that is clean but pots
     * nothing consumes it and may give the shooter another turn.
     */
    boolean twoVisits = false;
    
    PoolUK8Ball() { 
    	super();
    	// gameName is printed next to each team's frame count by GetPlayerScore.
    	gameName = "Frames";
    	showBaulk = true;
    	useRoundedCushions = true;
    }
    
    String GetGameSvrBoardType() {
    	return GetGameSvrBoardType("Pool8BallUKV10");
    }
    
    boolean ResetGame(boolean bClearPoints, boolean switchPlayers) {
        // Cleared before delegating so that a pending second visit from the last game cannot carry
        // into the new one.
        twoVisits = false;
        return super.ResetGame(bClearPoints, switchPlayers);
    }

    /**
     * Empty override: an incoming rack config is ignored, because ArrangeForOpeningShot always
     * uses the fixed ball order below.
     */
    void SyncRackConfig(String config) {}
    
    public void ArrangeForOpeningShot()
    {
        rackConfig = "_NOTUSED_";
    	
        // Both flags are read by AnalyzeStrokeOutcome to apply the break rules to the next stroke.
        bOpeningShot = true;
        breakingShot = true;
    	
        float xc = footSpot.x;
        // Touching balls in adjacent rows are 2*yincr apart and offset by yincr vertically, so the
        // row spacing is sqrt((2y)^2 - y^2) = sqrt(3)*y.
        float yincr = PoolBall.radius + coinGap;
        float xincr = Utils.sqrtf(3.0f) * yincr;
        
        // Ball numbers in rack order, row by row from the apex: 9; 10,1; 2,8,11; and so on. The 15
        // entries fill rows of 1+2+3+4+5 balls, and the 8 sits in the middle of the third row.
        int[] ballPos = new int[] {  9,10, 1,  2, 8,11,12,  3,13,4,5,14,  6,7,15  };
        
        int ballIdx = 0;
        // The cue ball goes on the head spot, on the table's centre line.
        aCoins[0].pos.x = headSpot.x; // Cue Ball
        aCoins[0].pos.y = 0.0f;
        
        // 8-ball pool triangle
        for (int i=0; i<5; i++) {
            for (int j=0; j<= i; j++, ballIdx++) {
                // (j*2-i) centres each row on y=0; for row 2, j=0,1,2 gives -2, 0 and 2 times
                // yincr.
                aCoins[ballPos[ballIdx]].SetPos(xc + i*xincr, (j*2-i)*yincr);
            }   
        }
        
        // Every ball, including pocketed ones, gets its velocity, spin, status and base height
        // reset, so a mid-game re-rack restores the whole table.
        for (int i=0; i<MAXCOINS; i++) {
            aCoins[i].ClearVel();
            aCoins[i].angVel.clear();
            aCoins[i].SetActive(Coin.Status.Active);
            aCoins[i].curBaseY = aCoins[i].boardBaseY;
        }
        
        MatrixF tmpM1 = matrixFFactory.Fetch();
        
        // Ball 8's orientation is set to a rotation of 135 degrees about Z followed by 90 degrees
        // about Y. Release(1) pairs with the single Fetch.
        Matrix.setIdentityM(tmpM1.f, 0);
        Matrix.rotateM(tmpM1.f, 0, 135.0f, 0.0f, 0.0f, 1.0f);
        Matrix.rotateM(tmpM1.f, 0, 90.0f, 0.0f, 1.0f, 0.0f);
        
        System.arraycopy(tmpM1.f, 0, aCoins[8].curRotMatrix, 0, 16);
        
        matrixFFactory.Release(1);
    }
    
    protected void InitializeRoundedWalls()
    {
        // Uses the snooker wall setup, to match useRoundedCushions set in the constructor.
        InitializeRoundedWallsSnooker();
    }
    
    protected void DrawBallsCubeMapSimul() 
    {
        // Texture unit 1 adds a cube map (GL_ADD) on top of the unit 0 ball atlas. The mesh
        // normals act as 3D cube-map coordinates, rotated by each ball's curRotMatrix.
        gl.glActiveTexture(GL11.GL_TEXTURE1);
        gl.glEnable(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP);
        gl.glBindTexture(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP, SkyBox.cubeMapTextureID);
        gl.glTexEnvx(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_ADD);
        gl.glClientActiveTexture(GL11.GL_TEXTURE1);
        gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

        // With VBOs, the pointer argument is an offset into the bound buffer; otherwise it is the
        // client-side normals buffer.
        if (Settings.useVBOs && PoolBall.vboInfo != null) {
            gl11.glTexCoordPointer(3, GL11.GL_FLOAT, 0, PoolBall.vboInfo.offN());
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, PoolBall.vboInfo.VBOs[0]);
        }
        else gl.glTexCoordPointer(3, GL11.GL_FLOAT, 0, PoolBall.mesh.normalsBuf);
        
        // Atlas cells are half the width and one eighth of the height. With translate(0.5,0) and
        // scale(-0.5,0.125), s maps to 0.5-0.5s (mirrored over 0..0.5) and t maps to 0..0.125. The
        // non-training cue ball instead maps t to 1/64..2/64.
        float sIncr = 0.5f;
        float tIncr = 0.125f;
        float tIncr0 = 0.015625f; // Cue ball rows when not using the training cue ball
        
        gl.glMatrixMode(GL11.GL_TEXTURE);
        // The texture matrix is held per active unit, so the active unit is switched before each
        // load: unit 1 receives the rotation and unit 0 the atlas transform.
        gl.glActiveTexture(GL11.GL_TEXTURE1);
        gl.glLoadMatrixf(aCoins[0].curRotMatrix, 0);
        gl.glActiveTexture(GL11.GL_TEXTURE0);
        gl.glLoadIdentity();
        if (Settings.trainingCueBall) {
            gl.glTranslatef(1*sIncr, 0*tIncr, 0.0f);
            gl.glScalef(-sIncr, tIncr, 1.0f);
        }
        else {
            gl.glTranslatef(1*sIncr, tIncr0, 0.0f);
            gl.glScalef(-sIncr, tIncr0, 1.0f);
        }
        
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        aCoins[0].Render(gl, false, true);
        
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glActiveTexture(GL11.GL_TEXTURE1);
        gl.glLoadMatrixf(aCoins[8].curRotMatrix, 0);
        gl.glActiveTexture(GL11.GL_TEXTURE0);
        gl.glLoadIdentity();
        // Ball 8 maps s to 1-0.5s, the right half of the atlas, in the top eighth row.
        gl.glTranslatef(2*sIncr, 0*tIncr, 0.0f);
        gl.glScalef(-sIncr, tIncr, 1.0f);

        gl.glMatrixMode(GL11.GL_MODELVIEW);
        aCoins[8].Render(gl, false, true);
        
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        // Balls 1 to 7 share one transform that maps s to 0.5-s/16 and t to 0.125..0.25; it is
        // loaded once for all seven.
        gl.glTranslatef(1*sIncr, 1*tIncr, 0.0f);
        gl.glScalef(-sIncr/8.0f, tIncr, 1.0f);
        
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        
        // Only unit 1 is active inside the loop, so each load changes just the cube-map rotation
        // and leaves the shared unit 0 atlas transform in place.
        gl.glActiveTexture(GL11.GL_TEXTURE1);
        for (int i=1; i<8; i++) {
            gl.glMatrixMode(GL11.GL_TEXTURE);
            gl.glLoadMatrixf(aCoins[i].curRotMatrix, 0);
            gl.glMatrixMode(GL11.GL_MODELVIEW);
            aCoins[i].Render(gl, false, true);
        }
        
        gl.glActiveTexture(GL11.GL_TEXTURE0);
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        // Balls 9 to 15 use the same horizontal mapping as balls 1 to 7, but t runs 0.375..0.5.
        gl.glTranslatef(1*sIncr, 3*tIncr, 0.0f);
        gl.glScalef(-sIncr/8.0f, tIncr, 1.0f);
        
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        
        gl.glActiveTexture(GL11.GL_TEXTURE1);
        for (int i=9; i<MAXCOINS; i++) {
            gl.glMatrixMode(GL11.GL_TEXTURE);
            gl.glLoadMatrixf(aCoins[i].curRotMatrix, 0);
            gl.glMatrixMode(GL11.GL_MODELVIEW);
            aCoins[i].Render(gl, false, true);
        }
        
        // Restores single-texture state, so later drawing that assumes unit 0 and no cube map is
        // unaffected.
        gl.glActiveTexture(GL11.GL_TEXTURE1);
        gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL11ExtensionPack.GL_TEXTURE_CUBE_MAP);
        gl.glActiveTexture(GL11.GL_TEXTURE0);
        gl.glClientActiveTexture(GL11.GL_TEXTURE0);
    }
    
    void ApplyBallTextureTransform(int i)
    {
        float sIncr = 0.5f;
        float tIncr = 0.125f;
         
        // Acts on whichever matrix is current and starts from identity, so repeated calls do not
        // pile up transforms. The branches reproduce the group mappings used by DrawBalls.
        gl.glLoadIdentity();

        if (i == 8) // Right side texture set
        {
            gl.glTranslatef(2*sIncr, 0*tIncr, 0.0f);
            gl.glScalef(-sIncr, tIncr, 1.0f);
        }
        else if (i < 8) // left bottom texture
        {
            gl.glTranslatef(1*sIncr, 1*tIncr, 0.0f);
            gl.glScalef(-sIncr/8.0f, tIncr, 1.0f);
        }
        else // Top texture
        {
            gl.glTranslatef(1*sIncr, 3*tIncr, 0.0f);
            gl.glScalef(-sIncr/8.0f, tIncr, 1.0f);
        }
    }
    
    void ApplyBallTextureTransformES2(int i)
    {
        float sIncr = 0.5f;
        float tIncr = 0.125f;
        
        if (i == 8) // Right side texture set
        {
            // The four values hold the scale pair and then the offset pair of the matching
            // fixed-function translate and scale; for ball 8 that is (-0.5, 0.125, 1.0, 0).
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -sIncr, tIncr, 2*sIncr, 0*tIncr);
        }
        else if (i < 8) // left bottom texture
        {
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -sIncr/8.0f, tIncr, 1*sIncr, 1*tIncr);
        }
        else // Top texture
        {
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -sIncr/8.0f, tIncr, 1*sIncr, 3*tIncr);
        }
    }
    
    protected void DrawBalls() 
    {
        float sIncr = 0.5f;
        float tIncr = 0.125f;
        float tIncr0 = 0.015625f;
        
        // Single-texture version of DrawBallsCubeMapSimul: the texture matrix changes only between
        // groups, and each ball renders in modelview mode.
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity(); // For cue ball
        
        if (Settings.trainingCueBall) {
            gl.glTranslatef(1*sIncr, 0*tIncr, 0.0f);
            gl.glScalef(-sIncr, tIncr, 1.0f);
        }
        else {
            gl.glTranslatef(1*sIncr, tIncr0, 0.0f);
            gl.glScalef(-sIncr, tIncr0, 1.0f);
        }
        
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        aCoins[0].Render(gl, false, true);
        
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glTranslatef(2*sIncr, 0*tIncr, 0.0f);
        gl.glScalef(-sIncr, tIncr, 1.0f);

        gl.glMatrixMode(GL11.GL_MODELVIEW);
        aCoins[8].Render(gl, false, true);
        
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glTranslatef(1*sIncr, 1*tIncr, 0.0f);
        gl.glScalef(-sIncr/8.0f, tIncr, 1.0f);
        
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        
        for (int i=1; i<8; i++) {
            aCoins[i].Render(gl, false, true);
        }
        
        gl.glMatrixMode(GL11.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glTranslatef(1*sIncr, 3*tIncr, 0.0f);
        gl.glScalef(-sIncr/8.0f, tIncr, 1.0f);
        
        gl.glMatrixMode(GL11.GL_MODELVIEW);
        
        for (int i=9; i<MAXCOINS; i++) {
            aCoins[i].Render(gl, false, true);
        }
    }
    
    protected void DrawBallsES2()
    {
        float sIncr = 0.5f;
        float tIncr = 0.125f;
        float tIncr0 = 0.015625f;
        
        // Same grouping and values as DrawBalls, passed through one uniform that is set before
        // each group rather than through a matrix.
        if (Settings.trainingCueBall) {
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -sIncr, tIncr, 1*sIncr, 0*tIncr);
        }
        else {
            GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -sIncr, tIncr0, 1*sIncr, tIncr0);
        }
        
        aCoins[0].Render(gl, false, true);
        
        GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -sIncr, tIncr, 2*sIncr, 0*tIncr);
        aCoins[8].Render(gl, false, true);
        
        GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -sIncr/8.0f, tIncr, 1*sIncr, 1*tIncr);
        
        for (int i=1; i<8; i++) {
            aCoins[i].Render(gl, false, true);
        }
        
        GLES20.glUniform4f(Shaders.gamePieceShader.texTransformUniform, -sIncr/8.0f, tIncr, 1*sIncr, 3*tIncr);
        
        for (int i=9; i<MAXCOINS; i++) {
            aCoins[i].Render(gl, false, true);
        }
    }
    
    void AnalyzeStrokeOutcome()
    {
        // Restores the balls saved before the replay and returns to the stored state. Unlike the
        // timeout branch, this branch does not return, so the rest of the method still runs.
        if (bSMReplay)
        {
            bSMReplay = false;
            CopyCoinArray(aCoinsCopy, aCoins, MAXCOINS);
            SetState(ReplayExitState);
        }
        else if (shotTimedOut) {
            StringBuilder msg = new StringBuilder();
            msg.append("Failed to execute shot in allotted time.\n");
            
            String playerName = GetPlayerName(nCurPlayer);
            if (playerName == "你") {
                msg.append("你失去了本回合的击球资格.");
            }
            else {
                msg.append(playerName).append(" forfeits turn.");
            }
        
            SetStatusMsg(msg.toString(), 1);
            aCoins[0].SetActive(Coin.Status.RePosition);
            // Ball in hand is granted only if the timed-out shot was the break. The early return
            // skips all counting and cash updates.
            ballInHand = breakingShot ? 1 : 0;
            twoVisits = true;
            AssignNextPlayer(false);
            return;
        }
        
        GameBoard.GameState nextState = GameBoard.GameState.eContinueBoard;

        // nNumBreakShots is reduced once per opening stroke and never goes below zero.
        if (bOpeningShot && nNumBreakShots > 0) nNumBreakShots--;

        boolean bCueBallSunk = (aCoins[0].eActive == Coin.Status.InPocket) ? true: false;
        boolean ball8Pocketed = (aCoins[8].eActive == Coin.Status.InPocket) ? true: false;
        boolean bPlayAgain = false;

        StringBuilder msg = new StringBuilder();
        boolean eFoul = false;
        int lowestActiveBall = -1;
        int lowestPottedBall = -1;
        int activeBallCount = 0;
        int activeSolidBallCount = 0;
        int activeStripedBallCount = 0;
        int pottedBallCount = 0;
        int pointsSolid = 0;
        int pointsStriped = 0;
        boolean reRacked = false;
        
        // Counts are taken only when the cue ball touched something. Ball 8 counts toward the
        // totals but toward neither group; for example, potting 3 and 12 gives lowestPottedBall 3,
        // pottedBallCount 2, and one point for each group.
        if (firstCollIdx != -1)
        {
            for (int i=1; i<MAXCOINS; i++) // Ignore cue ball
            {
                if (aCoins[i].eActive == Coin.Status.Active)
                {
                    if (lowestActiveBall == -1) 
                        lowestActiveBall = i;
                    activeBallCount++;
                    if (i < 8) activeSolidBallCount++;
                    else if (i > 8) activeStripedBallCount++;
                }
                if (aCoins[i].eActive == Coin.Status.InPocket)
                {
                    if (lowestPottedBall == -1) 
                        lowestPottedBall = i;
                    pottedBallCount++;
                    if (i < 8) pointsSolid++;
                    else if (i > 8) pointsStriped++;
                }
            }        
        }

        if (bCueBallSunk) {
            eFoul = true;
            msg.append("犯规: 白球入袋\n");
        }

        if (firstCollIdx == -1) {
            eFoul = true;
            msg.append("犯规: 未击中任意球\n");
        }

        if (breakingShot) {
            // Potting the 8 on the break overrides any earlier foul, including a sunk cue ball,
            // and replaces the message. The table is re-racked and the same player breaks again
            // with ball in hand.
            if (ball8Pocketed) {
                eFoul = false;
                msg = new StringBuilder();
                msg.append("8-ball was potted on the break.\nTable has been re-racked.\n"); //No foul
                ArrangeForOpeningShot();
                reRacked = true;
                aCoins[0].SetActive(Coin.Status.RePosition);
                ballInHand = 1;
                bPlayAgain = true;
            }
            else {
                boolean fairBreak = true;
                
                if (lowestPottedBall == -1) {
                    int cnt = 0;
                    
                    // Counts the distinct rails in bits 1 to 30. For example, wallCollBits 0b10110
                    // sets bits 1, 2 and 4, so cnt is 3 and the break is a foul.
                    wallCollBits &= 0x7ffffffe; // mask out bits 0 and 31
                    
                    // Count the rails hit, stopping at 4
                    while (wallCollBits != 0) {
                        if ((wallCollBits & 1) != 0) {
                            cnt++;
                            if (cnt >= 4)
                                break;
                        }
                        wallCollBits >>= 1;
                    }

                    if (cnt < 4) {
                        fairBreak = false;
                        eFoul = true;
                        msg.append("犯规: 未击中规定球或任意球入袋\n");
                    }
                }
                else if (!eFoul) {
                    bPlayAgain = true;
                    // tableOpen 1 means player 0 takes solids (1-7) and player 1 stripes; 2 means
                    // the reverse. Only the lowest potted ball decides, so player 0 potting 5 and
                    // 11 gives 1, and player 1 potting 3 gives 2.
                    if (tableOpen == 0)
                    {
                        if ((nCurPlayer == 0 && lowestPottedBall <= 7) ||
                            (nCurPlayer == 1 && lowestPottedBall >= 9))
                        {
                            tableOpen = 1; // Table is now solids
                        }
                        else  if ((nCurPlayer == 1 && lowestPottedBall <= 7) ||
                                  (nCurPlayer == 0 && lowestPottedBall >= 9))
                        {
                            tableOpen = 2; // Table is now striped
                        }
                    }
                }
                // A foul break re-racks the table, gives ball in hand and arms the two-visit
                // penalty for the incoming player.
                if (!fairBreak) {
                    ArrangeForOpeningShot();
                    reRacked = true;
                    aCoins[0].SetActive(Coin.Status.RePosition);
                    ballInHand = 1;
                    twoVisits = true;
                }
            }
        }
        else {
            boolean tableOpenSolidAndSolidHit = false, tableOpenStripeAndStripeHit = false, tableOpenStripeAndSolidHit = false;
            boolean tableOpenSolidAnd8BallHit = false, tableOpenStripeAnd8BallHit = false;

            // While groups are set, the first contact is a foul if it is an opponent's ball, or
            // the 8 while the shooter still has group balls on the table. For example, player 0 on
            // stripes (tableOpen 2) first hitting ball 4 is a foul. With tableOpen 0, none of
            // these checks apply.
            if ((tableOpen == 1) && (nCurPlayer == 1) && (firstCollIdx <= 7))
                tableOpenSolidAndSolidHit = true;
            if ((tableOpen == 1) && (nCurPlayer == 0) && (firstCollIdx >= 9))
                tableOpenStripeAndStripeHit = true;
            if ((tableOpen == 2) && (nCurPlayer == 1) && (firstCollIdx >= 9))
                tableOpenStripeAndSolidHit = true;
            if ((tableOpen == 2) && (nCurPlayer == 0) && (firstCollIdx <= 7))
                tableOpenSolidAndSolidHit = true;
            if ((tableOpen == 1) && (firstCollIdx == 8) && (((nCurPlayer == 0) && (activeSolidBallCount > 0))
                                                         || ((nCurPlayer == 1) && (activeStripedBallCount > 0))))
                tableOpenSolidAnd8BallHit = true;
            if ((tableOpen == 2) && (firstCollIdx == 8) && (((nCurPlayer == 1) && (activeSolidBallCount > 0))
                                                         || ((nCurPlayer == 0) && (activeStripedBallCount > 0))))
                tableOpenStripeAnd8BallHit = true;

            if (tableOpenSolidAndSolidHit || tableOpenStripeAndStripeHit || 
                tableOpenStripeAndSolidHit || tableOpenSolidAndSolidHit || 
                tableOpenSolidAnd8BallHit || tableOpenStripeAnd8BallHit)
            {
                eFoul = true;
                msg.append("犯规: 最先未接触到规定的球\n");
            }

            // The mask keeps bits 0 to 30; potting nothing and touching no rail is a foul.
            if (lowestPottedBall == -1 && (wallCollBits & 0x7fffffff) == 0) 
            { // No pocketed balls and no-rails hit
                eFoul = true;
                msg.append("犯规: 未击中规定球或任意球入袋\n");
            }

            boolean tableOpenSolidAndStripePotted = false, tableOpenStripeAndSolidPotted = false;

            // Potting any ball of the opponent's group is a foul, even if own-group balls also
            // dropped.
            if ((tableOpen == 1) && (((nCurPlayer == 1) && (pointsSolid > 0)) || ((nCurPlayer == 0) && (pointsStriped > 0))))
                tableOpenSolidAndStripePotted = true;
            if ((tableOpen == 2) && (((nCurPlayer == 0) && (pointsSolid > 0)) || ((nCurPlayer == 1) && (pointsStriped > 0))))
                tableOpenStripeAndSolidPotted = true;

            if (tableOpenSolidAndStripePotted || tableOpenStripeAndSolidPotted) 
            { // Potted a ball of wrong type
                eFoul = true;
                msg.append("犯规: 不符合规定的球入袋\n");
            }

            if (eFoul) {
                twoVisits = true;
            }

            int winnerIdx = -1; // 0..1 or -1 for no winner

            if (ball8Pocketed) {
                // Potting the 8 is illegal while the table is open, while the shooter has group
                // balls left, or alongside any other ball, since pottedBallCount includes the 8
                // itself. Any foul on this stroke, earlier ones included, gives the frame to the
                // opponent.
                boolean tableOpenSolidAndSolidLeft = false, tableOpenStripeAndStripeLeft = false;

                if ((tableOpen == 1) && (((nCurPlayer == 0) && (activeSolidBallCount > 0)) || 
                                        ((nCurPlayer == 1) && (activeStripedBallCount > 0))))
                    tableOpenSolidAndSolidLeft = true;
                if ((tableOpen == 2) && (((nCurPlayer == 1) && (activeSolidBallCount > 0)) || 
                                        ((nCurPlayer == 0) && (activeStripedBallCount > 0))))
                    tableOpenStripeAndStripeLeft = true;

                if ((tableOpen == 0) || (tableOpenSolidAndSolidLeft) || (tableOpenStripeAndStripeLeft) || (pottedBallCount > 1))
                {
                    eFoul = true;
                    msg.append("犯规: 8球非法入袋\n");
                }
                if (eFoul) winnerIdx = 1 - nCurPlayer;
                else winnerIdx = nCurPlayer;
            }

            if (winnerIdx != -1) 
            {
                // The frame is credited to the winner's team. Stats count a win or a loss
                // depending on whether the winner is the local player, and games against Self are
                // not counted.
                GameBoard.Team team = arrTeams[arrPlayers[winnerIdx].nTeamIdx];
                team.framesWon++;
                nextState = GameBoard.GameState.eBoardOver;
                String playerName = GetPlayerName(winnerIdx);
                if (playerName == "你") {
                    msg.append("你赢了 !!\n");

                    if (GameSelection.opponent != GameSelection.Opponent.Self)
                        GameSelection.UpdateStats(1, 0, 0);
                }
                else {
                    msg.append(playerName).append(" wins this frame\n");

                    if (GameSelection.opponent != GameSelection.Opponent.Self)
                        GameSelection.UpdateStats(0, 1, 0);
                }
            }
            else {
                // With no winner, a legal pot keeps the turn and can assign groups by the same
                // lowest-ball rule as on the break.
                if (lowestPottedBall != -1) {
                    if (!eFoul) {
                        bPlayAgain = true;
                        if (tableOpen == 0)
                        {
                            if ((nCurPlayer == 0 && lowestPottedBall <= 7) ||
                                (nCurPlayer == 1 && lowestPottedBall >= 9))
                            {
                                tableOpen = 1; // Table is now solids
                            }
                            else  if ((nCurPlayer == 1 && lowestPottedBall <= 7) ||
                                      (nCurPlayer == 0 && lowestPottedBall >= 9))
                            {
                                tableOpen = 2; // Table is now striped
                            }
                        }
                    }
                }
            }
        }

        // Every appended line ends in a newline, so only the last one is dropped; a foul message
        // is shown with mode 1.
        if (msg.length() > 0)
        {
            if (eFoul) SetStatusMsg(msg.substring(0, msg.length() - 1), 1); 
            else SetStatusMsg(msg.substring(0, msg.length() - 1), 0);
        }

        if (nextState == GameBoard.GameState.eContinueBoard) 
        {
            if (eFoul) {
                // A sunk cue ball goes to hand, on a fair break too, and any foul gives two visits.
                if (bCueBallSunk) {
                    aCoins[0].SetActive(Coin.Status.RePosition);
                    ballInHand = 1;
                }
                twoVisits = true;
            }
            else if (lowestPottedBall != -1) {
                // A legal pot keeps the turn here, which also leaves any pending twoVisits armed.
                bPlayAgain = true;
            }
            else if (twoVisits) {
                // A clean miss with two visits pending grants the shooter another visit if the
                // table is open or they still have group balls; the pending flag is cleared either
                // way.
                boolean tableOpenSolidAndSolidLeft = false, tableOpenStripeAndStripeLeft = false;

                if ((tableOpen == 1) && (((nCurPlayer == 0) && (activeSolidBallCount > 0)) || 
                                        ((nCurPlayer == 1) && (activeStripedBallCount > 0))))
                    tableOpenSolidAndSolidLeft = true;
                if ((tableOpen == 2) && (((nCurPlayer == 1) && (activeSolidBallCount > 0)) || 
                                        ((nCurPlayer == 0) && (activeStripedBallCount > 0))))
                    tableOpenStripeAndStripeLeft = true;

                if ((tableOpen == 0) || (tableOpenSolidAndSolidLeft) || (tableOpenStripeAndStripeLeft))
                {
                	String playerName = GetPlayerName(nCurPlayer);
                    if (playerName == "你") {
                        SetStatusMsg("您被授予第二次访问", 0);
                    }
                    else {
                        SetStatusMsg(playerName + " is awarded a second visit", 0);
                    }
                    bPlayAgain = true;
                }
                twoVisits = false;
            }
        }

        // A re-racked table is broken again, so its break flags stay set.
        bOpeningShot = reRacked;
        breakingShot = reRacked;
        ClearPocketedCoins();

        // Cash is -1 for a foul, otherwise the number of own-group balls potted on this stroke. It
        // stays 0 while the table is open, and groups assigned earlier in this stroke already
        // count; for example, player 1 on solids potting 2 and 6 gives 2.
        int cashVal = (eFoul)? -1: 0;

        if (!eFoul) 
        {
            if (tableOpen == 1) {
                if (nCurPlayer == 0) cashVal = pointsSolid;
                else if (nCurPlayer == 1) cashVal = pointsStriped;
            }
            else if (tableOpen == 2) {
                if (nCurPlayer == 0) cashVal = pointsStriped;
                else if (nCurPlayer == 1) cashVal = pointsSolid;
            }
        }

        UpdateCashValue(cashVal);
        
        // Only a continuing frame passes the turn; a won frame goes straight to eBoardOver.
        if (nextState == GameBoard.GameState.eContinueBoard) AssignNextPlayer(bPlayAgain);
        else SetState(nextState);
    }
    
    protected void UpdateScorePanel()
    {
        // Both players share pool_yr while the table is open. tableOpen 1 gives player 0 snkr_ylw
        // and player 1 snkr_red, and 2 swaps them. Only the current player's icon is passed; the
        // other gets -1.
        int player0TextureId = R.drawable.pool_yr;
        int player1TextureId = player0TextureId;
        
        if (tableOpen == 1)
        {
            player0TextureId = R.drawable.snkr_ylw;
            player1TextureId = R.drawable.snkr_red;
        }
        else if (tableOpen == 2)
        {
            player0TextureId = R.drawable.snkr_red;
            player1TextureId = R.drawable.snkr_ylw;
        }
        
        SetScorePanelText(GetPlayerScore(0), GetPlayerScore(1), 
            (nCurPlayer == 0)? player0TextureId: -1, 
            (nCurPlayer == 1)? player1TextureId: -1);
    }
    
    protected String GetPlayerScore(int playerIdx)
    {
        StringBuilder sb = new StringBuilder();
        String name = GetPlayerName(playerIdx);
        // Make sure name never occupies more than a row
        if (name.length() > 12) sb.append(name.substring(0, 12));
        else sb.append(name);
        sb.append("\n");
        // The right-side player's count comes before the label, so the two panels read as mirror
        // images.
        if (playerIdx == 1) //right side player
        {
            sb.append(arrTeams[playerIdx].framesWon).append("  ").append(gameName);
        }
        else // left
        {
            sb.append(gameName).append("  ").append(arrTeams[playerIdx].framesWon);
        }
        AppendCashValueToScore(sb, playerIdx);
        // Appended only when the AI index matches this player, so other values add nothing.
        if (AIThinking == playerIdx) sb.append("\nThinking...");
        return sb.toString();
    }
    
    protected void SaveGameExtra(ByteBuffer bb)
    {
        super.SaveGameExtra(bb);
        // Written after the parent's extra data; LoadGameExtra must read in the same order.
        bb.putInt(twoVisits ? 1: 0); //4
    }

    protected void LoadGameExtra(ByteBuffer bb) throws Exception
    {
        super.LoadGameExtra(bb);
        // Only the value 1 restores true; any other int gives false.
        twoVisits = (1 == bb.getInt()); //4
    }
    

}
