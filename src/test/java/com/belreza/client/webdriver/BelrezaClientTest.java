/*
 * Runs the client library against an in-memory app on a free port. startApp gives each test a
 * fresh app and API, and stopApp shuts the app down, so no profile or session carries over between
 * tests. The tests cover profile calls, driver sessions, quit when the profile stop fails, and
 * hosts or ports that give no connection.
 */
package com.belreza.client.webdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.SessionNotCreatedException;
import org.openqa.selenium.io.IOUtils;

import com.belreza.standin.BelrezaAppStandIn;

public class BelrezaClientTest {

	private BelrezaAppStandIn app;
	private BelrezaApi api;

	@Before
	public void startApp() throws Exception {
		// Port 0 lets the system choose a free port, which getPort then reports to the API.
		app = new BelrezaAppStandIn(0);
		api = BelrezaApi.create(app.getPort());
	}

	@After
	public void stopApp() {
		app.stop();
	}

	@Test
	public void profileJobs() {
		String first = api.createProfile("{\"name\": \"first\"}");
		// Data that is not JSON is accepted too and must come back unchanged.
		String second = api.createProfile("plain text");
		assertNotEquals(first, second);
		assertEquals("{\"name\": \"first\"}", api.getProfileData(first));
		assertEquals("plain text", api.getProfileData(second));
		assertTrue(api.startProfile(first));
		assertTrue(api.stopProfile(first));
		assertTrue(api.removeProfile(first));
		try {
			api.getProfileData(first);
			fail("a removed profile has no data");
		} catch (RuntimeException e) {
			assertEquals("no profile " + first, e.getMessage());
		}
	}

	@Test
	public void driverLandsOnNewestTabAndQuitStopsProfile() {
		String id = api.createProfile("{\"tabs\": [\"a\", \"b\", \"c\"]}");
		api.startProfile(id);
		BelreZaWebDriver driver = BelreZaWebDriver.create(app.getPort(), id);
		List<String> tabs = new ArrayList<String>(driver.getWindowHandles());
		assertEquals(3, tabs.size());
		// The handles come back in creation order, and the driver must sit on the last, newest tab
		// even though the app starts sessions on the first.
		assertEquals(tabs.get(2), driver.getWindowHandle());
		driver.quit();
		// Quit stopped the profile, so its browser is closed and a new session is refused.
		try {
			BelreZaWebDriver.create(app.getPort(), id);
			fail("a stopped profile takes no driver");
		} catch (SessionNotCreatedException expected) {
		}
	}

	@Test
	public void quitEndsSessionWhenStopFails() throws Exception {
		String id = api.createProfile("{}");
		api.startProfile(id);
		BelreZaWebDriver driver = BelreZaWebDriver.create(app.getPort(), id);
		// Built now, while the session exists, so it can be probed over raw HTTP after quit.
		URL handles = new URL(api.getApiUrl() + "webdriver/session/" + driver.getSessionId() + "/window_handles");
		// Removing the profile makes the stop inside quit fail with the app's error.
		api.removeProfile(id);
		try {
			driver.quit();
			fail("a failed stop is not shown as success");
		} catch (RuntimeException e) {
			assertEquals("no profile " + id, e.getMessage());
		}
		// Status 6 is the app's reply for an unknown session, proving quit still deleted the
		// session after the stop failed.
		assertTrue(IOUtils.readFully(handles.openStream()).contains("\"status\":6"));
	}

	@Test
	public void nothingListeningGivesFalseAndNull() throws Exception {
		int port;
		// Binding port 0 and closing at once leaves a port that most likely has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		BelrezaApi closed = BelrezaApi.create(port);
		assertFalse(closed.startProfile("p"));
		assertFalse(closed.stopProfile("p"));
		assertFalse(closed.removeProfile("p"));
		assertNull(closed.createProfile("{}"));
		assertNull(closed.getProfileData("p"));
	}

	@Test
	public void hostThatMakesNoUrlGivesNoDriver() {
		// A host containing a space must give null rather than a driver.
		assertNull(BelreZaWebDriver.create("http://bad host", app.getPort(), "p"));
	}
}
