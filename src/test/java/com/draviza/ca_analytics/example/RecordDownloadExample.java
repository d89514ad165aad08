/*
 * Drives recordDownload from a Robolectric test so the library can be run by hand against a
 * server. System properties pick the release type, the host:port that HTTP requests are proxied
 * to, the comma-separated packages, the device id and the consent flag. One request goes out per
 * package. The main looper is then pumped until every request has answered, by response or by
 * error, or until 30 seconds pass; nothing is asserted.
 */
package com.draviza.ca_analytics.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.draviza.ca_analytics.AnalyticsPlatform;
import com.draviza.ca_analytics.debug.Debug;
import com.draviza.ca_analytics.net.NetworkResponseListener;
import com.draviza.ca_analytics.net.VolleyWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the calling app: records a download of each package in -Dexample.packages with the
 * analytics server at -Dexample.server. See the README for the whole command.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordDownloadExample {
	@Test
	public void recordDownloads() throws InterruptedException {
		Debug.releaseType = Debug.ReleaseType.valueOf(System.getProperty("example.release", "SHEEDA"));
		// Expects host:port. Plain-HTTP connections use this pair as their proxy, so the default
		// SHEEDA, whose server URL is http, is sent here.
		String[] server = System.getProperty("example.server", "127.0.0.1:8090").split(":");
		System.setProperty("http.proxyHost", server[0]);
		System.setProperty("http.proxyPort", server[1]);
		ShadowLog.stream = System.out;

		String[] packages = System.getProperty("example.packages", "com.example.one").split(",");
		// Counts answers of either kind; a mutable holder is needed because the anonymous
		// listeners can capture only effectively final locals.
		final AtomicInteger answers = new AtomicInteger();
		for (String packageName : packages) {
			VolleyWebService.getWebService().recordDownload("example", RuntimeEnvironment.getApplication(),
					packageName, System.getProperty("example.device"), 0, AnalyticsPlatform.ANDROID,
					Boolean.parseBoolean(System.getProperty("example.consent", "false")),
					new NetworkResponseListener() {
						public void onResponse(String response) {
							System.out.println("response: " + response);
							answers.incrementAndGet();
						}

						public void onError(VolleyError volleyError) {
							System.out.println("error: " + volleyError + " status "
									+ (volleyError.networkResponse == null ? "none" : volleyError.networkResponse.statusCode));
							answers.incrementAndGet();
						}
					});
		}
		long end = System.currentTimeMillis() + 30000;
		while (answers.get() < packages.length && System.currentTimeMillis() < end) {
			// Volley posts its callbacks to the main looper, which Robolectric runs only when
			// idled, so without this call the listeners never fire.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
