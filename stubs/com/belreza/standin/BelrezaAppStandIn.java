package com.belreza.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import com.belreza.client.pubapi.Response;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.openqa.selenium.io.IOUtils;

/**
 * Stand-in for the Belreza desktop app, which is not rebuilt here: it keeps profiles in memory,
 * "opens" a profile's browser as a list of tab handles, and serves the local API under /api/v1/
 * and the JSON Wire Protocol endpoint under /api/v1/webdriver that the client library calls.
 */
public class BelrezaAppStandIn {
	// ---------------------------------------------------------------------
	// Members...
	// ---------------------------------------------------------------------

	/**
	 * Logger...
	 */
	private static final Logger logger = Logger.getLogger(BelrezaAppStandIn.class.getName());

	private final Gson gson = new Gson();
	private final Map<String, String> profiles = new HashMap<String, String>();
	private final Map<String, List<String>> browsers = new HashMap<String, List<String>>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final HttpServer server;
	private int nextId;

	// ---------------------------------------------------------------------
	// Constructors...
	// ---------------------------------------------------------------------

	public BelrezaAppStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/v1/", this::handle);
		server.start();
		logger.info("Belreza app stand-in listening on port " + getPort());
	}

	// ---------------------------------------------------------------------
	// Methods...
	// ---------------------------------------------------------------------

	public static void main(String[] args) throws IOException {
		new BelrezaAppStandIn(Integer.parseInt(args[0]));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
		String body;
		try (InputStream is = exchange.getRequestBody()) {
			body = IOUtils.readFully(is);
		}
		Object reply = path[0].equals("webdriver") ? webDriver(exchange.getRequestMethod(), path, body) : api(path, body);
		byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private Response api(String[] path, String body) {
		if (path[0].equals("session-create")) {
			String id = "profile-" + ++nextId;
			profiles.put(id, body);
			return Response.OK(id);
		}
		String id = path.length == 3 ? path[1] : "";
		if (!profiles.containsKey(id)) {
			return Response.ERROR("no profile " + id);
		}
		switch (path[2]) {
		case "get-data":
			return Response.OK(profiles.get(id));
		case "start":
			List<String> tabs = new ArrayList<String>();
			for (int i = tabCount(profiles.get(id)); i > 0; i--) {
				tabs.add("tab-" + ++nextId);
			}
			browsers.put(id, tabs);
			return Response.OK;
		case "close":
			browsers.remove(id);
			return Response.OK;
		case "remove":
			browsers.remove(id);
			profiles.remove(id);
			return Response.OK;
		default:
			return Response.ERROR("unknown call " + path[2]);
		}
	}

	private int tabCount(String profileData) {
		try {
			JsonElement data = new JsonParser().parse(profileData);
			if (data.isJsonObject() && data.getAsJsonObject().has("tabs")) {
				return data.getAsJsonObject().getAsJsonArray("tabs").size();
			}
		} catch (JsonSyntaxException e) {
			// plain text data: one tab
		}
		return 1;
	}

	private Map<String, Object> webDriver(String method, String[] path, String body) {
		if (path.length == 2) {
			Map<?, ?> desired = (Map<?, ?>) gson.fromJson(body, Map.class).get("desiredCapabilities");
			List<String> tabs = browsers.get(desired == null ? null : desired.get("belreza-profileId"));
			if (tabs == null) {
				return wire(null, 33, "the profile's browser is not open");
			}
			String sid = "session-" + ++nextId;
			sessions.put(sid, new Session(tabs));
			return wire(sid, 0, new HashMap<String, Object>());
		}
		String sid = path[2];
		Session session = sessions.get(sid);
		if (session == null) {
			return wire(sid, 6, "no session " + sid);
		}
		if (path.length == 3 && method.equals("DELETE")) {
			sessions.remove(sid);
			return wire(sid, 0, null);
		}
		switch (path.length == 4 ? path[3] : "") {
		case "window_handles":
			return wire(sid, 0, session.tabs);
		case "window_handle":
			return wire(sid, 0, session.current);
		case "window":
			Object handle = gson.fromJson(body, Map.class).get("name");
			if (!session.tabs.contains(handle)) {
				return wire(sid, 23, "no window " + handle);
			}
			session.current = (String) handle;
			return wire(sid, 0, null);
		default:
			return wire(sid, 9, "unknown command " + method + " " + String.join("/", path));
		}
	}

	private static Map<String, Object> wire(String sid, int status, Object value) {
		Map<String, Object> reply = new HashMap<String, Object>();
		reply.put("sessionId", sid);
		reply.put("status", status);
		reply.put("value", status == 0 ? value : Collections.singletonMap("message", value));
		return reply;
	}

	/** A WebDriver session: the tabs of its profile's browser and the current one. */
	private static class Session {
		private final List<String> tabs;
		private String current;

		private Session(List<String> tabs) {
			this.tabs = tabs;
			this.current = tabs.get(0);
		}
	}
}
