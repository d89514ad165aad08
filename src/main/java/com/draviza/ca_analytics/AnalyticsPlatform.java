/*
 * Platforms the library can report, each sent as the fixed integer code that getValue returns.
 */
package com.draviza.ca_analytics;

/**
 * The platforms that this library reports, each sent as its id.
 */
public enum AnalyticsPlatform {
	ANDROID(1);

	int value = 0;

	public int getValue() {
		return value;
	}

	AnalyticsPlatform(int code) {
		this.value = code;
	}
}
