package com.sybevel.Carrom3DFull.GameServer;

/**
 * The client of the game server: version and notice look-ups, invitations and the online game.
 */
public class GameServerClient {
	public static String versionName = null;

	public static class ChatMsg {
		public String msg;

		public ChatMsg(String msg) { this.msg = msg; }
	}

	/** The private board being played online. */
	public static class VirtualBoard {
		public int allowChat = 0;
	}

	public VirtualBoard virtualBoard = null;

	public static void GetLatestVersion() {
	}

	public static String GetServerNotif(String ts) {
		return null;
	}

	public static Boolean IsGameWaiting(String pvtId) {
		return false;
	}

	public static Boolean RejectGameInvitation(String pvtId) {
		return false;
	}

	public static Boolean RegisterFBUser(String uid, boolean flag) {
		return false;
	}

	public void SetCalledObjects(int calledObjects) {
	}

	public void SendChat(String msg) {
	}
}
