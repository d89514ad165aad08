/*
 * The callback pair through which the server's answer, or Volley's failure, reaches the calling
 * app.
 */
package com.draviza.ca_analytics.net;

import com.android.volley.VolleyError;

/**
 * Implemented by the calling app to receive the server's answer.
 */
public interface NetworkResponseListener {
    void onResponse(String response);

    void onError(VolleyError volleyError);
}
