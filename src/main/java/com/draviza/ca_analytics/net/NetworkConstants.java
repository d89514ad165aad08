/*
 * Builds request URLs: getRequestUrl chooses a server base from Debug.releaseType and appends
 * "/analytics/", and uriSetup adds the endpoint name for a request code.
 */
package com.draviza.ca_analytics.net;

import com.draviza.ca_analytics.debug.Debug;

public class NetworkConstants {
	public static final String APIVERSION = "api_v1";
	public static final String NOORI_SERVER_URL = "http://analytics-staging.example/admin";
	public static final String SHEEDA_SERVER_URL = "http://analytics-dev.example/dev/admin";
	public static final String LIVE_SERVER_URL = "https://analytics-live.example/admin";
	public static final int PORT = 80;
	public static final int REQUESTCODE_DOWNLOAD_COUNT = 1;
	
	public static final String letterS = "s";
	public static final String letterE = "e";
	public static String uriSetup(int requestCode) {

			String requestURL = getRequestUrl();

			switch (requestCode) {
				// For REQUESTCODE_DOWNLOAD_COUNT in a LIVE build the result is LIVE_SERVER_URL
				// followed by "/analytics/recordDownloads"; any other code returns the bare base
				// URL.
				case REQUESTCODE_DOWNLOAD_COUNT: requestURL += "recordDownloads";
					break;
			}
		return requestURL;
	}

	public static String getRequestUrl ()
	{
		String url = "";

		if( Debug.releaseType == Debug.ReleaseType.LIVE )
		{
			url = LIVE_SERVER_URL;

		}
		else  if( Debug.releaseType == Debug.ReleaseType.NOORI )
		{
			url = NOORI_SERVER_URL;
		}
		else if( Debug.releaseType == Debug.ReleaseType.SHEEDA )
		{
			url = SHEEDA_SERVER_URL;
		}

		// If no release type matches, url is still empty here and the result is just
		// "/analytics/".
		url = url+ "/analytics/";
		return url;

	}
}
