package com.sybevel.Carrom3DFull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Facebook's Graph and REST service, on loopback, for runs and tests: it answers
 * the calls the app makes (me, the FQL friend list, a request's get and delete, logout and the
 * friends' pictures) from the data the run gives it. Point() aims the SDK's base URLs at it, from
 * the run side.
 */
public class FacebookStandIn {
	public String token = "TOKEN";
	// How many calls came with a token other than this one.
	public int refused;
	public JSONObject me = new JSONObject();
	public JSONArray friends = new JSONArray();
	public final HashMap<String, JSONObject> requests = new HashMap<String, JSONObject>();
	// Each friend's picture, by uid.
	public final HashMap<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final HttpServer server;

	public FacebookStandIn() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::Handle);
		server.start();
	}

	public String Address() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Sends the SDK's Graph and REST calls here. */
	public void Point() throws Exception {
		for (String[] f : new String[][] { { "GRAPH_BASE_URL", Address() }, { "RESTSERVER_URL", Address() + "restserver.php" } }) {
			Field field = com.facebook.android.Facebook.class.getDeclaredField(f[0]);
			field.setAccessible(true);
			field.set(null, f[1]);
		}
	}

	public void Stop() {
		server.stop(0);
	}

	synchronized void Handle(HttpExchange ex) throws java.io.IOException {
		HashMap<String, String> q = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query == null)
			query = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String path = ex.getRequestURI().getPath().substring(1), method = q.get("method");
		byte[] out;
		if (path.startsWith("pic/"))
			out = pictures.getOrDefault(path.substring(4), new byte[0]);
		else if (token == null || !token.equals(q.get("access_token"))) {
			refused++;
			out = "{\"error\":{\"message\":\"Error validating access token\",\"type\":\"OAuthException\"}}".getBytes("UTF-8");
		}
		else
			out = Answer(path, method, q).getBytes("UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	String Answer(String path, String method, HashMap<String, String> q) {
		if (path.equals("restserver.php")) {
			if ("auth.expireSession".equals(method)) {
				token = null;
				return "true";
			}
			// The FQL friend list: every friend, or only those using the app, ordered by name when the query asks so.
			String fql = q.get("query");
			ArrayList<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < friends.length(); i++)
				if (!fql.contains("is_app_user=1") || friends.optJSONObject(i).optBoolean("is_app_user"))
					list.add(friends.optJSONObject(i));
			if (fql.contains("order by name"))
				list.sort(Comparator.comparing((JSONObject f) -> f.optString("name")));
			return new JSONArray(list).toString();
		}
		if (path.equals("me"))
			return me.toString();
		if ("delete".equals(method))
			return requests.remove(path) != null ? "true" : "false";
		JSONObject request = requests.get(path);
		return request != null ? request.toString() : "false";
	}
}
