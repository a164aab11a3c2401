/*
 * Wraps an HTTP JSON API that starts, stops, creates, removes and reads browser profiles. Each
 * public call builds a URL under apiUrl and sends a GET, or a JSON POST for creation. parse then
 * reads the reply into a Response, returns its value when the status is OK, and throws a
 * RuntimeException carrying the value otherwise. I/O failures are logged and turned into false or
 * null. ERROR replies are not caught, so they reach the caller as exceptions. The base URL is the
 * only state, so one instance can serve many profile ids.
 */
package com.belreza.client.webdriver;

import com.google.gson.Gson;
import com.belreza.client.pubapi.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openqa.selenium.io.IOUtils;

public class BelrezaApi {
	// ---------------------------------------------------------------------
	// Members...
	// ---------------------------------------------------------------------

	/**
	 * Logger...
	 */
	private static final Logger logger = Logger.getLogger(BelrezaApi.class.getName());

	/**
	 * Always ends in "/api/v1/", so endpoint paths are appended without a separator.
	 */
	private final String apiUrl;

	// ---------------------------------------------------------------------
	// Constructors...
	// ---------------------------------------------------------------------

	private BelrezaApi(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	// ---------------------------------------------------------------------
	// Methods...
	// ---------------------------------------------------------------------

	public static BelrezaApi create(int port) {
		return create("http://127.0.0.1", port);
	}

	public static BelrezaApi create(String host, int port) {
		return new BelrezaApi(host + ":" + port + "/api/v1/");
	}

	String getApiUrl() {
		return apiUrl;
	}

	/**
	 * Returns true once the reply is OK and false only on I/O failure; an ERROR reply throws from
	 * parse instead.
	 */
	public boolean startProfile(String profileId) {
		try {
			get(apiUrl + "session/" + profileId + "/start");
		} catch (IOException e) {
			logger.log(Level.WARNING, "can't call startProfile api url", e);
			return false;
		}
		return true;
	}

	/**
	 * Same outcomes as startProfile, using the close endpoint.
	 */
	public boolean stopProfile(String profileId) {
		try {
			get(apiUrl + "session/" + profileId + "/close");
		} catch (IOException e) {
			logger.log(Level.WARNING, "can't call stopProfile api url", e);
			return false;
		}
		return true;
	}

	public String createProfile(String profileData) {
		String newProfileId;
		try {
			// profileData is sent as the raw request body, and the OK value is cast to String, so
			// the new id must come back as a JSON string.
			newProfileId = (String) post(apiUrl + "session-create", profileData);
		} catch (IOException e) {
			logger.log(Level.WARNING, "can't call createProfile api url", e);
			return null;
		}
		return newProfileId;
	}

	/**
	 * Same outcomes as startProfile, using the remove endpoint.
	 */
	public boolean removeProfile(String profileId) {
		try {
			get(apiUrl + "session/" + profileId + "/remove");
		} catch (IOException e) {
			logger.log(Level.WARNING, "can't call removeProfile api url", e);
			return false;
		}
		return true;
	}

	public String getProfileData(String profileId) {
		String profileData;
		try {
			// The OK value must be a JSON string, or the cast throws ClassCastException.
			profileData = (String) get(apiUrl + "session/" + profileId + "/get-data");
		} catch (IOException e) {
			logger.log(Level.WARNING, "can't call getProfileData api url", e);
			return null;
		}
		return profileData;
	}

	/**
	 * Get
	 * 
	 * @param urlStr
	 * @return
	 * @throws IOException
	 */
	private static Object get(String urlStr) throws IOException {
		String respJson = doGet(urlStr);
		return parse(respJson);
	}

	private static String doGet(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
		// The stream is closed even when reading fails.
		try (InputStream is = conn.getInputStream()) {
			return IOUtils.readFully(is);
		}
	}

	private static Object parse(String respJson) {
		// Gson fills status and value from the reply's fields of those names; value keeps the
		// parsed JSON type, such as String for a JSON string.
		Response response = new Gson().fromJson(respJson, Response.class);
		// Compares by text with OK_STATUS through the shared OK instance, so any other status,
		// ERROR included, throws.
		if (Response.OK.status.equals(response.status)) {
			return response.value;
		} else {
			// The ERROR value becomes the exception message; a non-string value makes the cast
			// throw ClassCastException instead.
			throw new RuntimeException((String) response.value);
		}
	}

	private static Object post(String urlStr, String data) throws IOException {
		String respJson = doPost(urlStr, data);
		return parse(respJson);
	}

	private static String doPost(String urlStr, String data) throws IOException {
		// The length is counted in UTF-8 bytes rather than characters, so Content-Length matches
		// the bytes actually written.
		byte[] postDataBytes = data.getBytes("UTF-8");
		URL url = new URL(urlStr);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
		// Must be set before getOutputStream is called; the body is written and closed before the
		// reply is read.
		conn.setDoOutput(true);
		try (OutputStream outputStream = conn.getOutputStream()) {
			outputStream.write(postDataBytes);
		}
		try (InputStream is = conn.getInputStream()) {
			return IOUtils.readFully(is);
		}
	}
}
