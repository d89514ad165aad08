/*
 * Global switch for the analytics server; NetworkConstants reads releaseType when it builds URLs,
 * and LIVE is the default.
 */
package com.draviza.ca_analytics.debug;

/**
 * The server that the library reports to; the calling app may set releaseType.
 */
public class Debug {
	public enum ReleaseType { LIVE, NOORI, SHEEDA }

	public static ReleaseType releaseType = ReleaseType.LIVE;
}
