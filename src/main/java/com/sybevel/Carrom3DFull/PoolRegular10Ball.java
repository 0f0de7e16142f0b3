/*
 * Plays ten-ball pool on top of the nine-ball rules. The constructor sets an eleven-coin rack and
 * turns on called shots. ConfirmBeginStroke makes the local shooter name a ball and pocket, or a
 * safety, by posting an alert message. BeginStroke drops any incomplete call, and
 * AnalyzeStrokeOutcome then judges fouls, the called pocket and the money ball. Picking and
 * dropping on screen, or the 0 and 1 keys, change the called ball and pocket, and GetCalledObjects
 * packs them into one int for the game server in network play. Each path through
 * AnalyzeStrokeOutcome clears the call afterwards.
 */
package com.sybevel.Carrom3DFull;

import android.os.Message;
import android.view.KeyEvent;

import com.sybevel.Carrom3DFull.GameSelection.GameSelection;
import com.sybevel.Carrom3DFull.Settings.Settings;

public class PoolRegular10Ball extends PoolRegular9Ball {

    /**
     * Eleven coins are the cue ball at index 0 plus balls 1 to 10, and ball 10 is the money ball.
     */
    PoolRegular10Ball() {
        MAXCOINS = 11;
        boardOverType = 2;
        rackGroups = 4;
        moneyBallIdx = 10;
        longestRackGroup = 4;
        useCallShot = true;
    }
    @Override
    String GetGameSvrBoardType() {
        return GetGameSvrBoardType("Pool10BallV10");
    }
    /**
     * CallSafety sets this flag, and the next ConfirmBeginStroke that needs a call consumes it, so
     * one safety covers one stroke only.
     */
    protected boolean safetyCalled = false;
    /**
     * Stops a second prompt from being posted while the first is still open; NominateBall and
     * CallSafety clear it.
     */
    protected boolean confirming = false;

    protected void BeginStroke() {
        // The base class may refuse to start the stroke, so the call is only checked once the
        // state really is eStrokeStarted.
        super.BeginStroke();
        if (State != GameBoard.GameState.eStrokeStarted)
            return;
        // A half call, such as a ball with no pocket, is cleared completely, so
        // AnalyzeStrokeOutcome can never credit it.
        if (calledBall == -1 || calledPocket == -1) {
            calledPocket = -1;
            calledBall = -1;
            if (!bOpeningShot && nextBall!=moneyBallIdx) {
                SetStatusMsg("Safety was called", 0, true);
            }
        }
    }

    protected boolean ConfirmBeginStroke() {
        // return true if shot calls are complete or not required (opening shot)
        // return false if shot calls are not complete and user response is pending
        boolean confirmed = true;
        // Only the local player must call, and not on the opening shot or after a timeout; when
        // the money ball is the lowest ball no call is needed. A calledBall of 0 counts as no
        // call.
        if (selfPlayer && !bOpeningShot && !shotTimedOut) {
            if (nextBall != moneyBallIdx &&
                    (calledBall <= 0 || calledPocket < 0)) {
                if (safetyCalled) {
                    safetyCalled = false;
                }
                else {
                    confirmed = false;
                    if (!confirming) {
                        confirming = true;
                        // Message 15 carries this board to GameBoard.alertHandler, and the method
                        // returns false so the stroke waits; if no message can be obtained, the
                        // stroke still stays unconfirmed.
                        Message msg = Message.obtain();
                        if (msg != null) {
                            try {
                                msg.what = 15;
                                msg.obj = this;
                                msg.setTarget(GameBoard.alertHandler);
                                msg.sendToTarget();
                            }
                            catch (Exception ex) {}
                        }
                    }
                }
            }
        }
        return confirmed;
    }

    /**
     * Closes the prompt and puts the player back in eShootStriker, so they can pick a ball and
     * pocket before trying again.
     */
    protected void NominateBall() {
        confirming = false;
        SetState(GameBoard.GameState.eShootStriker);
    }

    protected void CallSafety() {
        safetyCalled = true;
        confirming = false;
    }

    boolean PickCoin(Vector3f rayOrigin, Vector3f rayDirection, float maxDistance) {
        // Candidates are cleared first so a result from an earlier ray never carries over into
        // DropCoin.
        tryCalledBall = -1;
        tryCalledPocket = -1;
        boolean ret = super.PickCoin(rayOrigin, rayDirection, maxDistance);
        // Ball and pocket picking is tried only when the base pick hit nothing, and only while
        // aiming; the return value still reflects just the base pick.
        if (ret == false) {
            if (State == GameBoard.GameState.ePositionStriker || State == GameBoard.GameState.eShootStriker) {
                TryPickCalledBall(rayOrigin, rayDirection, maxDistance);
                TryPickCalledPocket(rayOrigin, rayDirection, maxDistance);
            }
        }
        return ret;
    }

    /**
     * Reverses GetCalledObjects. For example, 0x030403 gives ball 3, pocket field 4 (pocket 3) and
     * aiming-line code 3; zero fields become -1.
     */
    void UpdateCalledObjects(int calledObjects) {
        int coin = calledObjects & 255; calledObjects >>= 8;
        int pocket = calledObjects & 255; calledObjects >>= 8;
        lastShotAimingLine = Settings.CollisionVector.fromVec(calledObjects & 0x07);
        calledBall = (coin>0) ? coin: -1;
        calledPocket = (pocket>0) ? pocket-1 : -1;
    }
    protected int GetCalledObjects() {
        int calledObjects = 0;
        // Layout: bits 0-7 hold the ball, bits 8-15 hold the pocket plus one, and bits 16 and up
        // hold the aiming line. The plus one lets "no pocket" (-1) encode as 0.
        calledObjects |= lastShotAimingLine.getVec()<<16;
        calledObjects |= (calledPocket+1) << 8;
        calledObjects |= (calledBall > 0) ? calledBall : 0;
        return calledObjects;
    }
    /**
     * Acts only on the initial drop outside the cue spin and tilt views, and treats the tap as a
     * toggle. A new ball selects that ball. Tapping the called ball again with a new pocket sets
     * the pocket, and with the same pocket or no pocket it clears the ball. A pocket tap alone
     * sets the pocket, or clears it if it is already called.
     */
    void DropCoin(boolean bInitialDrop, float screenx, float screeny) {
        super.DropCoin(bInitialDrop, screenx, screeny);
        if (displayMode != GameBoard.DisplayMode.CUESPIN && displayMode != GameBoard.DisplayMode.CUETILT) {
            if (bInitialDrop) {
                if (tryCalledBall != -1) {
                    if (calledBall != tryCalledBall) {
                        calledBall = tryCalledBall;
                    }
                    else if (tryCalledPocket != -1) {
                        if (calledPocket != tryCalledPocket) {
                            calledPocket = tryCalledPocket;
                        }
                        else {
                            calledBall = -1;
                        }
                    }
                    else {
                        calledBall = -1;
                    }
                }
                else if (tryCalledPocket != -1) {
                    if (calledPocket != tryCalledPocket) {
                        calledPocket = tryCalledPocket;
                    }
                    else {
                        calledPocket = -1;
                    }
                }
                // The server copy is updated only when the virtual board exists, so a purely local
                // game sends nothing.
                if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null) {
                    gsvrClient.SetCalledObjects(GetCalledObjects());
                }
            }
        }
        // Cleared on every drop, even an ignored one, so the next pick starts fresh.
        tryCalledBall = -1;
        tryCalledPocket = -1;
    }

    protected boolean HandleKeyCodeTab(int keyCode) {
        // Ball cycles 1 to MAXCOINS-1; from -1 the first press gives 0, which counts as no call.
        // Pocket cycles 0 to 5.
        if (keyCode == KeyEvent.KEYCODE_0) {
            ++calledBall;
            if (calledBall >= MAXCOINS)
                calledBall = 1;
        }
        else if (keyCode == KeyEvent.KEYCODE_1) {
            ++calledPocket;
            if (calledPocket >= 6)
                calledPocket = 0;
        }
        // After every key press the server receives the packed call; the method returns true
        // whichever key was pressed.
        if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null) {
            gsvrClient.SetCalledObjects(GetCalledObjects());
        }
        return true;
    }

    /**
     * Builds three lines: the name cut to 12 characters, frames won beside the game name, and the
     * foul count beside its label. Player index 1 gets the value before the label; other players
     * get it after.
     */
    protected String GetPlayerScore(int ii) {

        StringBuilder txt = new StringBuilder();
        String pname = GetPlayerName(ii);
        if (pname.length() > 12)
            txt.append(pname.substring(0, 12));
        else
            txt.append(pname);
        txt.append("\n");
        if (ii == 1)
            txt.append(arrTeams[ii].framesWon).append("  ").append(gameName);
        else
            txt.append(gameName).append("  ").append(arrTeams[ii].framesWon);
        txt.append("\n");
        if (ii == 1)
            txt.append(arrTeams[ii].foulCount).append("  ").append("犯规");
        else
            txt.append("犯规").append("  ").append(arrTeams[ii].foulCount);
        AppendCashValueToScore(txt, ii);
        if (AIThinking == ii)
            txt.append("\nThinking...");
        return txt.toString();
    }

    /**
     * Has three branches: a replay restores the saved coins and leaves, a normal stroke is judged,
     * and a timed-out stroke forfeits the turn.
     */
    void AnalyzeStrokeOutcome() {

        if (bSMReplay) {
            bSMReplay = false;
            CopyCoinArray(aCoinsCopy, aCoins, MAXCOINS);
            SetState(ReplayExitState);
        }
        else if (shotTimedOut == false) {
            int i;
            GameBoard.GameState nextState = GameBoard.GameState.eContinueBoard;
            if (bOpeningShot && nNumBreakShots > 0)
                --nNumBreakShots;
            // The cue ball is coin 0, so a pocketed cue ball is a foul on its own.
            boolean bCueBallSunk = (aCoins[0].eActive == Coin.Status.InPocket) ? true : false;

            // assume no scoring by default
            boolean bPlayAgain = false;
            StringBuilder msg = new StringBuilder();
            int points = 0;
            int lowestActiveBall = -1;
            int lowestPottedBall = -1;
            boolean calledBallPotted = false;
            boolean moneyBallLegallyPotted = false;

            if (bCueBallSunk)
                msg.append("犯规: 白球入袋\n");

            // initialize to the lowest-number active ball
            for (i = 1; i < MAXCOINS; ++i) {
                if (lowestActiveBall == -1) {
                    if (aCoins[i].eActive == Coin.Status.Active) {
                        lowestActiveBall = i;
                        break;
                    }
                }
            }

            // A called ball scores 1 only if its final position equals the called pocket's
            // position. The money ball scores 2 without a call when it was the target ball.
            for (i = 1; i < MAXCOINS; ++i) {
                if (aCoins[i].eActive == Coin.Status.InPocket) {
                    if (lowestPottedBall == -1) {
                        lowestPottedBall = i;
                    }
                    boolean calledBallPottedThisTry = false;
                    if (calledBall == i && calledPocket >= 0) {
                        // called ball counts only if it went into the called pocket
                        if (aCoins[i].pos.Equals(pockets[calledPocket])) {
                            calledBallPottedThisTry = true;
                        }
                    }
                    if (calledBallPottedThisTry || (i == nextBall && i == moneyBallIdx)) {
                        if (i != moneyBallIdx) {
                            calledBallPotted = true;
                            ++points;
                        }
                        else {
                            calledBallPotted = true;
                            points += 2;
                            moneyBallLegallyPotted = true;
                        }
                    }
                }
            }
            // firstCollIdx of -1 means the cue ball touched no ball; otherwise nextBall still
            // holds the target from before this stroke.
            if (firstCollIdx == -1) {
                msg.append("犯规: 未击中任意球\n");
            }
            else if (firstCollIdx != nextBall) {
                // first touch must be that of low ball for all types of shots
                msg.append("犯规: 最先未接触到最低编号的球\n");
            }
            if (breakingShot) {
                // Bit 31 marks the cue ball reaching a rail first on the break.
                if (0 != (wallCollBits & (1 << 31))) {
                    // violations on breaking shots
                    msg.append("犯规: 母球先接触到了轨道\n");
                }
                else if (lowestPottedBall == -1) {
                    // count rail contacts, ignoring bits 0 and 31, stopping at four
                    wallCollBits &= 0x7ffffffe;
                    int nColls = 0;
                    while (wallCollBits != 0) {
                        if (0 != (wallCollBits & 1))
                            ++nColls;
                        if (nColls >= 4)
                            break;
                        wallCollBits >>= 1;
                    }
                    if (nColls < 4) {
                        msg.append("犯规: 入袋一个球或驱动四个目标球到轨道失败\n");
                    }
                }
            }
            else if (lowestPottedBall == -1 && (0 == (wallCollBits & 0x7fffffff))) {
                msg.append("犯规: 入袋一个球或驱动一个目标球到轨道失败\n");
            }

            // A foul is any appended message; each ends in a newline, which is trimmed before
            // display.
            boolean bFoul = (msg.length() > 0) ? true : false;
            boolean moneyBallPotted = (aCoins[moneyBallIdx].eActive == Coin.Status.InPocket) ? true : false;
            // tmpLowestBall keeps the target from before this stroke, because nextBall is
            // overwritten on the next line.
            int tmpLowestBall = nextBall;
            nextBall = lowestActiveBall;
            GameBoard.Team curTeam = arrTeams[arrPlayers[nCurPlayer].nTeamIdx];

            // The foul counter stops at 3 and resets after a clean stroke; a third consecutive
            // foul ends the game.
            if (!bFoul)
                curTeam.foulCount = 0;
            else if (curTeam.foulCount < 3)
                ++curTeam.foulCount;

            if (bFoul) {
                if (tmpLowestBall == moneyBallIdx && moneyBallPotted && bCueBallSunk) {
                    DeclareGameOver("犯规: 踹到了魔球\n", 1 - nCurPlayer);
                    nextState = GameBoard.GameState.eBoardOver;
                }
                else if (curTeam.foulCount >= 3) {
                    DeclareGameOver("Three consecutive fouls is loss of game\n", 1 - nCurPlayer);
                    nextState = GameBoard.GameState.eBoardOver;
                }
                else {
                    // A money ball potted on a foul is respotted; if it is the only ball left, it
                    // becomes the next target.
                    if (moneyBallPotted) {
                        SpotMoneyBall();
                        if (lowestActiveBall == -1) {
                            lowestActiveBall = moneyBallIdx;
                            nextBall = lowestActiveBall;
                        } // else, no need to modify yet
                    }
                    SetStatusMsg(msg.substring(0, msg.length() - 1), 1);
                    aCoins[0].SetActive(Coin.Status.RePosition);
                    // Ball in hand is 2 after a foul; a timeout gives 1 on the break and 2
                    // otherwise.
                    ballInHand = 2;
                }
            }
            else { // !bFoul
                if (moneyBallPotted) {
                    // The money ball wins only when it was the target ball and went down; an early
                    // money ball is respotted and play goes on.
                    if (moneyBallLegallyPotted) {
                        DeclareGameOver("", nCurPlayer);
                        nextState = GameBoard.GameState.eBoardOver;
                    }
                    else {
                        SpotMoneyBall();
                        if (lowestActiveBall == -1) {
                            lowestActiveBall = moneyBallIdx;
                            nextBall = lowestActiveBall;
                        }
                    }
                }
                // A respotted money ball doesn't take away the called ball's visit.
                if (calledBallPotted) {
                    bPlayAgain = true;
                }
                else if (breakingShot && lowestPottedBall != -1) {
                    bPlayAgain = true;
                }
            }

            // update score
            int idx = arrPlayers[nCurPlayer].nTeamIdx;
            if (!bFoul) {
                GameBoard.Team team = arrTeams[idx];
                team.nTotalPoints += points;
            }

            bOpeningShot = false;
            breakingShot = false;

            ClearPocketedCoins();
            // The cash value gets -1 on a foul, otherwise the points from this stroke (0, 1, 2 or
            // 3).
            UpdateCashValue((bFoul) ? -1 : points);
            if (nextState == GameBoard.GameState.eContinueBoard) {
                AssignNextPlayer(bPlayAgain);
            }
            else {
                SetState(nextState);
            }
        }
        else {
            StringBuilder msg = new StringBuilder("Failed to execute shot in allotted time.\n");
            String name = GetPlayerName(nCurPlayer);
            if (name == "你")
                msg.append("你失去了本回合的击球资格.");
            else
                msg.append(name).append(" forfeits turn.");
            SetStatusMsg(msg.toString(), 1);
            aCoins[0].SetActive(Coin.Status.RePosition);
            ballInHand = breakingShot ? 1 : 2;
            AssignNextPlayer(false);
        }
        // Reached by all three branches, so the next stroke always starts with no call and the
        // server gets 0.
        calledPocket = -1;
        calledBall = -1;
        if (networkPlay && gsvrClient != null && gsvrClient.virtualBoard != null) {
            gsvrClient.SetCalledObjects(0);
        }
    }
}
