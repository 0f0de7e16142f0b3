package com.sybevel.Carrom3DFull.GameServer;

import com.sybevel.Carrom3DFull.Settings.Settings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client of the game server at Settings.serverAddress, over HTTP: the version and notice
 * look-ups, invitations, and the messages of one online game, which the other device's client
 * relays through the server. Each message is a line: its kind, a space, its text.
 */
public class GameServerClient {
	public static String versionName = null;

	public static class ChatMsg {
		public String msg;

		public ChatMsg(String msg) { this.msg = msg; }
	}

	/** The private board played online: whether chat is allowed and the two players' names. */
	public static class VirtualBoard {
		public int allowChat = 0;
		public String[] names = new String[2];
	}

	/** Takes the other device's messages, on the client's own thread. */
	public interface Listener {
		void OnServerMessage(String kind, String text);
	}

	public VirtualBoard virtualBoard = null;
	public int seat = -1;
	private final Listener listener;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();
	private String boardId;
	private volatile boolean running = false;

	public GameServerClient(Listener listener) {
		this.listener = listener;
	}

	/** The server's answer to a request, or null when it can't be had. */
	static String Http(String method, String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(Settings.serverAddress + path).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			c.setRequestMethod(method);
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			if (c.getResponseCode() != 200)
				return null;
			try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
				return in.useDelimiter("\\A").hasNext() ? in.next() : "";
			}
		} catch (Exception e) {
			return null;
		}
	}

	static String Q(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static void GetLatestVersion() {
		String v = Http("GET", "/version", null);
		if (v != null)
			versionName = v.trim();
	}

	/** The latest notice: base64 of its timestamp and text, "||||", and a hex checksum. */
	public static String GetServerNotif(String ts) {
		return Http("GET", "/notif?ts=" + Q(ts), null);
	}

	public static Boolean IsGameWaiting(String pvtId) {
		String r = Http("GET", "/waiting?board=" + Q(pvtId), null);
		return r != null && r.trim().equals("1");
	}

	public static Boolean RejectGameInvitation(String pvtId) {
		return Http("POST", "/reject?board=" + Q(pvtId), "") != null;
	}

	public static Boolean RegisterFBUser(String uid, boolean flag) {
		return Http("POST", "/register?uid=" + Q(uid) + "&flag=" + (flag ? "Y" : "N"), "") != null;
	}

	/** Takes a seat at the private board; false when the server can't be reached. */
	public boolean Join(String id, String boardType, String name, boolean allowChat) {
		String r = Http("POST", "/join?board=" + Q(id) + "&type=" + Q(boardType) + "&name=" + Q(name)
				+ "&chat=" + (allowChat ? 1 : 0), "");
		if (r == null || r.trim().length() == 0)
			return false;
		boardId = id;
		seat = Integer.parseInt(r.trim());
		virtualBoard = new VirtualBoard();
		virtualBoard.names[seat] = name;
		virtualBoard.allowChat = allowChat ? 1 : 0;
		return true;
	}

	/** Starts taking the other device's messages. */
	public void Start() {
		running = true;
		new Thread(new Runnable() {
			public void run() {
				while (running) {
					String r = Http("GET", "/poll?board=" + Q(boardId) + "&seat=" + seat, null);
					if (r != null)
						for (String line : r.split("\n"))
							if (running && line.length() > 0) {
								int sp = line.indexOf(' ');
								listener.OnServerMessage(sp < 0 ? line : line.substring(0, sp), sp < 0 ? "" : line.substring(sp + 1));
							}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
	}

	/** Sends a message to the other device, in order, off the caller's thread. */
	public void Send(final String kind, final String text) {
		if (boardId == null || sender.isShutdown())
			return;
		sender.execute(new Runnable() {
			public void run() {
				Http("POST", "/send?board=" + Q(boardId) + "&seat=" + seat, kind + " " + text.replace('\n', ' '));
			}
		});
	}

	public void SetCalledObjects(int calledObjects) {
		Send("call", Integer.toString(calledObjects));
	}

	public void SendChat(String msg) {
		Send("chat", msg);
	}

	/** Stops taking messages; those already being sent still go. */
	public void Close() {
		running = false;
		sender.shutdown();
	}
}
