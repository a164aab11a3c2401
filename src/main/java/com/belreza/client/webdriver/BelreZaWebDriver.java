/*
 * Opens a remote WebDriver session for one Belreza profile, sending the profile id as a capability
 * to a "webdriver" endpoint under the API's base URL. The static create methods build or take a
 * BelrezaApi, then open the session and switch it to the last handle in its window list. The API
 * object and profile id are kept so that quit can stop the profile before ending the session.
 */
package com.belreza.client.webdriver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.utils.URIBuilder;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.io.IOUtils;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Belreza Web Driver
 * 
 */
public class BelreZaWebDriver extends RemoteWebDriver {
	// ---------------------------------------------------------------------
	// Members...
	// ---------------------------------------------------------------------

	/**
	 * Logger...
	 */
	private static final Logger logger = Logger.getLogger(BelreZaWebDriver.class.getName());

	/**
	 * Sent as a capability when the session opens, and passed to stopProfile on quit.
	 */
	private final String profileId;

	/**
	 * Supplies the base URL of the endpoint and stops the profile on quit.
	 */
	private final BelrezaApi api;

	// ---------------------------------------------------------------------
	// Constructors...
	// ---------------------------------------------------------------------

	private BelreZaWebDriver(BelrezaApi api, URL webDriverEndpoint, String profileId, Capabilities capabilities) {
		super(webDriverEndpoint, capabilities);
		this.api = api;
		this.profileId = profileId;
	}

	// ---------------------------------------------------------------------
	// Methods...
	// ---------------------------------------------------------------------

	public static BelreZaWebDriver create(int port, String profileId) {
		return create(BelrezaApi.create(port), profileId);
	}

	public static BelreZaWebDriver create(String host, int port, String profileId) {
		return create(BelrezaApi.create(host, port), profileId);
	}

	public static BelreZaWebDriver create(BelrezaApi api, String profileId) {
		DesiredCapabilities dc = new DesiredCapabilities();
		// The RemoteWebDriver constructor sends these capabilities in its new-session request, so
		// the profile id reaches the endpoint there.
		dc.setCapability("belreza-profileId", profileId);
		BelreZaWebDriver belreZaWebDriver;
		try {
			// The string is joined with no separator, so the base URL needs a trailing slash: a
			// base ending in "/api/" gives "/api/webdriver".
			URIBuilder ub = new URIBuilder(api.getApiUrl() + "webdriver");
			belreZaWebDriver = new BelreZaWebDriver(api, ub.build().toURL(), profileId, dc);
		} catch (URISyntaxException e1) {
			logger.log(Level.WARNING, "invalid url", e1);
			// A bad URL yields null rather than an exception, so callers must check the result.
			return null;
		} catch (MalformedURLException e2) {
			logger.log(Level.WARNING, "invalid url", e2);
			return null;
		}

		// switch to the most recently opened tab
		ArrayList<String> tabs = new ArrayList<String> (belreZaWebDriver.getWindowHandles());
		// Throws if the session reports no window handles, since the index would be -1.
		belreZaWebDriver.switchTo().window(tabs.get(tabs.size() - 1));
		return belreZaWebDriver;
	}

	@Override
	public void quit() {
		// The profile is stopped before the session ends. super.quit still runs when the stop
		// fails, and an ERROR status from the stop is thrown after it.
		try {
			api.stopProfile(profileId);
		} finally {
			super.quit();
		}
	}

	private String send(String urlStr) throws IOException {
		URL url = new URL(urlStr);
		URLConnection conn = url.openConnection();
		conn.setDoOutput(false);
		conn.setDoInput(true);
		InputStream is = conn.getInputStream();
		return IOUtils.readFully(is);
	}

}
