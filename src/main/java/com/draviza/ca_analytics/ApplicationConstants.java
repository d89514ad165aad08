/*
 * Holds the library's version string as one shared constant.
 */
package com.draviza.ca_analytics;

public class ApplicationConstants {
	/**
	 * The library's version, the same as the pom's.
	 */
	public static final String sdkVersion = "1.0.0";
}
