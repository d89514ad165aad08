/*
 * Keeps one process-wide Volley RequestQueue; callers tag each request and hand it here, and
 * Volley runs it.
 */
package com.draviza.ca_analytics.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue, made from the application context.
 */
public class VolleyClient {
    private static VolleyClient volleyClient;
    private final RequestQueue requestQueue;

    private VolleyClient(Context context) {
        // Uses the application context, not the caller's, so the long-lived queue never holds an
        // Activity.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Only the first call's context is used; later arguments are ignored.
     */
    public static VolleyClient getInstance(Context context) {
        if (volleyClient == null) {
            volleyClient = new VolleyClient(context);
        }
        return volleyClient;
    }

    public void addToRequestQueue(Request request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }
}
