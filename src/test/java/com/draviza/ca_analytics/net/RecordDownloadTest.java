/*
 * Sends recordDownload through Volley to an in-process AnalyticsServer and checks what reaches the
 * listener. Each test gets a fresh server on a free port, so the counts start at zero. The JVM
 * HTTP proxy points at that server, and releaseType SHEEDA selects a plain-http URL to which those
 * proxy settings apply. Consent decides whether device details are sent, and a null device id is
 * refused with status 400.
 */
package com.draviza.ca_analytics.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.draviza.ca_analytics.AnalyticsPlatform;
import com.draviza.ca_analytics.debug.Debug;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class RecordDownloadTest {
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = AnalyticsServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Debug.releaseType = Debug.ReleaseType.SHEEDA;
	}

	@After
	public void stopServer() {
		// Clearing the proxy and resetting releaseType keeps other tests in the same JVM from
		// being routed to a stopped server.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		Debug.releaseType = Debug.ReleaseType.LIVE;
	}

	private static class Answer implements NetworkResponseListener {
		String response;
		VolleyError error;

		public void onResponse(String response) {
			this.response = response;
		}

		public void onError(VolleyError volleyError) {
			this.error = volleyError;
		}
	}

	private Answer record(String deviceID, boolean userConsent) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		Answer answer = new Answer();
		VolleyWebService.getWebService().recordDownload("test", context, "com.example.one", deviceID, 0,
				AnalyticsPlatform.ANDROID, userConsent, answer);
		long end = System.currentTimeMillis() + 20000;
		// Volley delivers on the main looper, which Robolectric runs only when idled. The
		// 20-second bound keeps a lost reply from hanging the test; in that case both fields are
		// returned null.
		while (answer.response == null && answer.error == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return answer;
	}

	@Test
	public void downloadsReachTheServerAndItsAnswerReachesTheListener() throws Exception {
		assertEquals("{\"package\":\"com.example.one\",\"downloads\":1,\"devices\":1,\"deviceDetails\":true}",
				record("device-1", true).response);
		assertEquals("{\"package\":\"com.example.one\",\"downloads\":2,\"devices\":2,\"deviceDetails\":false}",
				record("device-2", false).response);

		Answer refused = record(null, true);
		assertTrue(String.valueOf(refused.response), refused.error != null);
		assertEquals(400, refused.error.networkResponse.statusCode);
	}
}
