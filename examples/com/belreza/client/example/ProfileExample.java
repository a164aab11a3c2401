package com.belreza.client.example;

import com.belreza.client.webdriver.BelreZaWebDriver;
import com.belreza.client.webdriver.BelrezaApi;

/**
 * Creates a profile with three tabs, starts it, attaches a driver to its browser, quits and removes
 * the profile. Run it with the local API's port.
 */
public class ProfileExample {

	public static void main(String[] args) {
		BelrezaApi api = BelrezaApi.create(Integer.parseInt(args[0]));
		String profileId = api.createProfile("{\"name\": \"example\", \"tabs\": [\"news\", \"mail\", \"shop\"]}");
		System.out.println("created profile " + profileId + ", started: " + api.startProfile(profileId));
		BelreZaWebDriver driver = BelreZaWebDriver.create(api, profileId);
		System.out.println("tabs: " + driver.getWindowHandles() + ", current: " + driver.getWindowHandle());
		driver.quit();
		System.out.println("data: " + api.getProfileData(profileId));
		System.out.println("removed: " + api.removeProfile(profileId));
	}
}
