/*
 * Checks LogManager through Robolectric's captured logcat: the Android priority for each level,
 * the splitting of long messages, and the silence that initializeLogs(false) sets.
 */
package com.draviza.ca_analytics.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
	private final LogManager logManager = LogManager.getInstance();

	/**
	 * LogManager is a shared instance, so the disabled state would carry into later tests; this
	 * restores it after every test.
	 */
	@After
	public void enableLogs() {
		logManager.initializeLogs(true);
	}

	@Test
	public void eachLevelReachesLogcatAtItsPriority() {
		logManager.log("tag", "d");
		logManager.log("tag", "i", LogManager.LogLevel.INFO, LogManager.LogTo.ALL);
		logManager.log("tag", "w", LogManager.LogLevel.WARNING, LogManager.LogTo.LOCAL);
		logManager.safeLog("tag", "message", "content", LogManager.LogLevel.ERROR, LogManager.LogTo.LOCAL);
		// SENTRY-only output doesn't reach logcat, so five calls give four entries; the first
		// call, which gives no level, comes out as DEBUG.
		logManager.log("tag", "sentry", LogManager.LogLevel.ERROR, LogManager.LogTo.SENTRY);

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
		assertEquals(4, logs.size());
		int[] priorities = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
		for (int i = 0; i < priorities.length; i++) {
			assertEquals(priorities[i], logs.get(i).type);
		}
		// safeLog joins message and content with " , ".
		assertEquals("message , content", logs.get(3).msg);
	}

	@Test
	public void longContentIsSplitIntoEntriesOf4000() {
		logManager.log("tag", "x".repeat(9000), LogManager.LogLevel.WARNING, LogManager.LogTo.LOCAL);

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("tag");
		// 9000 characters come out as 4000 + 4000 + 1000.
		assertEquals(3, logs.size());
		assertEquals(4000, logs.get(0).msg.length());
		assertEquals(4000, logs.get(1).msg.length());
		assertEquals(1000, logs.get(2).msg.length());
	}

	@Test
	public void disabledLogsSilenceAllButWarningMessages() {
		logManager.initializeLogs(false);
		logManager.log("tag", "d", LogManager.LogLevel.ERROR, LogManager.LogTo.ALL);
		logManager.safeLog("tag", "message", "content", LogManager.LogLevel.INFO, LogManager.LogTo.LOCAL);
		LogManager.printWarningMessage("warning");

		assertTrue(ShadowLog.getLogsForTag("tag").isEmpty());
		// printWarningMessage still writes while logs are disabled, at WARN and under its own tag.
		assertEquals(Log.WARN, ShadowLog.getLogsForTag("CALogManager").get(0).type);
	}
}
