// Stand-in for Google Play services' analytics tracker (no registry here serves it): each hit's
// fields, with the tracking id and the current screen, are logged with android.util.Log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> fields = new TreeMap<String, String>(hit);
        fields.put("tid", trackingId);
        if (screenName != null) {
            fields.put("screen", screenName);
        }
        Log.i("Tracker", fields.toString());
    }
}
