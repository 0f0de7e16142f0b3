/*
 * Runs an HTTP relay on loopback where boards are keyed by the "board" query value. /join creates
 * a board on first use and seats at most two names. When the second name joins, it queues an
 * "online" line for each seat with the other seat's name. /send appends the request body to the
 * other seat's queue, and /poll returns the caller's queue and empties it. /send and /poll look up
 * a board that /join must already have created.
 */
package com.sybevel.Carrom3DFull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

/**
 * Stand-in for the game server, on loopback, for runs and tests: it relays the two players'
 * messages of a private board, answers whether a board waits for its second player, passes a
 * rejected invitation to the inviter, and hands out the latest version name and a notice that
 * the run gives, encoded as the client reads it.
 */
public class GameServerStandIn {
	static class Board {
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<StringBuilder> queues = new ArrayList<StringBuilder>();
		int chat = 1;
		boolean rejected = false;

		Board() {
			queues.add(new StringBuilder());
			queues.add(new StringBuilder());
		}
	}

	public String version = "";
	public String notice = "";
	public final ArrayList<String> registered = new ArrayList<String>();
	final HashMap<String, Board> boards = new HashMap<String, Board>();
	private final HttpServer server;

	public GameServerStandIn() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::Handle);
		server.start();
	}

	public String Address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void Stop() {
		server.stop(0);
	}

	/** Base64 of the notice (a 14-character timestamp, then its text), "||||" and the checksum the client checks. */
	public static String EncodeNotice(String msg) throws Exception {
		byte[] seq = msg.getBytes("UTF-8");
		int len = msg.length(), hash = len;
		for (int i = 0; i < len; i++)
			hash ^= seq[i];
		hash &= 0xff;
		int sum = ((hash & 0x7F) << 24) | ((hash ^ 0x66) << 16) | ((hash ^ 0x99) << 8) | (hash ^ 0xff);
		sum ^= (len * len) & 0x7FFFFFFF;
		return Base64.getEncoder().encodeToString((msg + "||||" + Integer.toHexString(sum)).getBytes("UTF-8"));
	}

	synchronized void Handle(HttpExchange ex) throws java.io.IOException {
		HashMap<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(body);
		}
		Board board = q.containsKey("board") ? boards.get(q.get("board")) : null;
		String path = ex.getRequestURI().getPath(), reply = "";
		switch (path) {
			case "/version": reply = version; break;
			case "/notif": reply = notice; break;
			case "/register": registered.add(q.get("uid") + " " + q.get("flag")); break;
			case "/waiting": reply = board != null && board.names.size() == 1 && !board.rejected ? "1" : "0"; break;
			case "/reject":
				if (board != null) {
					board.rejected = true;
					board.queues.get(0).append("reject \n");
				}
				break;
			case "/join":
				if (board == null)
					boards.put(q.get("board"), board = new Board());
				if (board.names.size() == 2) {
					reply = "";
					break;
				}
				board.names.add(q.get("name"));
				board.chat &= Integer.parseInt(q.get("chat"));
				reply = Integer.toString(board.names.size() - 1);
				if (board.names.size() == 2)
					for (int seat = 0; seat < 2; seat++)
						board.queues.get(seat).append("online " + board.chat + " " + board.names.get(1 - seat) + "\n");
				break;
			case "/send":
				board.queues.get(1 - Integer.parseInt(q.get("seat"))).append(body.toString("UTF-8")).append("\n");
				break;
			case "/poll":
				StringBuilder queue = board.queues.get(Integer.parseInt(q.get("seat")));
				reply = queue.toString();
				queue.setLength(0);
				break;
			default:
				ex.sendResponseHeaders(404, -1);
				return;
		}
		byte[] out = reply.getBytes("UTF-8");
		ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		if (out.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
	}
}
