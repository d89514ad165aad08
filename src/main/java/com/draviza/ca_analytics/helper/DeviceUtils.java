/*
 * Gathers screen size, model and Android version into a table for analytics requests, through one
 * lazily created instance.
 */
package com.draviza.ca_analytics.helper;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.Hashtable;

/**
 * The device details that are sent with the user's consent.
 */
public class DeviceUtils {
    private static DeviceUtils deviceUtils;

    public static DeviceUtils getInstance() {
        if (deviceUtils == null) {
            deviceUtils = new DeviceUtils();
        }
        return deviceUtils;
    }

    /**
     * Screen width and height in pixels as numbers; model and Android version as strings.
     */
    public Hashtable<String, Object> getDeviceInfo(Context context) {
        // Width and height stay Integers, and StringRequest writes these two keys unquoted, so
        // they arrive as JSON numbers.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("width", metrics.widthPixels);
        info.put("height", metrics.heightPixels);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        return info;
    }
}
