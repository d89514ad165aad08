/*
 * Builds and queues the request that records a download: recordDownload creates a POST
 * StringRequest for REQUESTCODE_DOWNLOAD_COUNT, fills its body parameters and hands it to
 * VolleyClient under the given tag. Success and error callbacks are forwarded to the caller's
 * NetworkResponseListener. The service object is a lazily created singleton with no state of its
 * own.
 */
package com.draviza.ca_analytics.net;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draviza.ca_analytics.AnalyticsPlatform;
import com.draviza.ca_analytics.ApplicationConstants;
import com.draviza.ca_analytics.helper.DeviceUtils;

public class VolleyWebService {
    private static VolleyWebService webService;
    public static String TAG = "info_Network_Analytics";

    public static VolleyWebService getWebService() {
        if (webService == null) {
            webService = new VolleyWebService();
        }
        return webService;
    }

    public void recordDownload(String tag, final Context context,
                               String packageName, String deviceID,
                               int isMac,
                               AnalyticsPlatform platform,
                               boolean userConsent,
                               final NetworkResponseListener networkResponseListener)
    {
        StringRequest volleyNetworkRequest = new StringRequest(
                StringRequest.RequestMethod.POST,
                NetworkConstants.REQUESTCODE_DOWNLOAD_COUNT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response)
                    {
                        // The caller's listener must not be null, since both callbacks call it
                        // without a check.
                        networkResponseListener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        networkResponseListener.onError(volleyError);
                    }
                });

        // isMac is boxed to an Integer and is not one of the raw keys in getPostData, so a value
        // of 1 is sent as the JSON string "1".
        volleyNetworkRequest.addPostParameter( "is_mac",isMac);
        volleyNetworkRequest.addPostParameter( "package",packageName);
        volleyNetworkRequest.addPostParameter("uniqueDeviceID", deviceID);
        volleyNetworkRequest.addPostParameter("osID", String.valueOf(platform.getValue()));
        volleyNetworkRequest.addPostParameter("uniqueDeviceID", deviceID);
        volleyNetworkRequest.addPostParameter("sdkVersion",ApplicationConstants.sdkVersion);

        // Device details are sent only with user consent; their entries are merged last and
        // replace any earlier parameter with the same key.
        if (userConsent) {
            volleyNetworkRequest.addPostHashTable(DeviceUtils.getInstance().getDeviceInfo(context));
        }

        VolleyClient.getInstance(context).addToRequestQueue(volleyNetworkRequest, tag);
    }
}
