/*
 * Six-ball variant of the nine-ball rules: seven coins, ball 6 as the money ball, three rack
 * groups, and no called shots.
 */
package com.sybevel.Carrom3DFull;

public class PoolRegular6Ball extends PoolRegular9Ball {

    PoolRegular6Ball() {
        MAXCOINS = 7;
        boardOverType = 2;
        rackGroups = 3;
        moneyBallIdx = 6;
        longestRackGroup = 3;
        useCallShot = false;
    }
    @Override
    String GetGameSvrBoardType() {
        return GetGameSvrBoardType("Pool6BallV10");
    }
}
