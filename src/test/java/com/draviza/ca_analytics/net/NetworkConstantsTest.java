/*
 * Checks the URL each Debug.releaseType gives: getRequestUrl returns the base, and uriSetup adds
 * the endpoint for a request code.
 */
package com.draviza.ca_analytics.net;

import static org.junit.Assert.assertEquals;

import com.draviza.ca_analytics.debug.Debug;

import org.junit.After;
import org.junit.Test;

public class NetworkConstantsTest {
	/**
	 * releaseType is static and global, so it is reset to the LIVE default to leave later tests
	 * unaffected.
	 */
	@After
	public void resetReleaseType() {
		Debug.releaseType = Debug.ReleaseType.LIVE;
	}

	@Test
	public void eachReleaseTypeChoosesItsServer() {
		assertEquals("https://analytics-live.example/admin/analytics/", NetworkConstants.getRequestUrl());
		assertEquals("https://analytics-live.example/admin/analytics/recordDownloads",
				NetworkConstants.uriSetup(NetworkConstants.REQUESTCODE_DOWNLOAD_COUNT));

		Debug.releaseType = Debug.ReleaseType.NOORI;
		assertEquals("http://analytics-staging.example/admin/analytics/recordDownloads",
				NetworkConstants.uriSetup(NetworkConstants.REQUESTCODE_DOWNLOAD_COUNT));

		Debug.releaseType = Debug.ReleaseType.SHEEDA;
		assertEquals("http://analytics-dev.example/dev/admin/analytics/recordDownloads",
				NetworkConstants.uriSetup(NetworkConstants.REQUESTCODE_DOWNLOAD_COUNT));
	}

	@Test
	public void requestCodeWithNoEndpointGivesTheBaseUrl() {
		Debug.releaseType = Debug.ReleaseType.SHEEDA;
		// A request code with no endpoint, here 99, yields the base URL alone, trailing slash
		// included.
		assertEquals("http://analytics-dev.example/dev/admin/analytics/", NetworkConstants.uriSetup(99));
	}
}
