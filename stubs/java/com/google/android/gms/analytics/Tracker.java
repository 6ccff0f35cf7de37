// Stand-in for Google Analytics for Android (served only outside the registries reached here): sends
// hits for one tracking id, here written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String _trackingId;

    Tracker(String trackingId) {
        _trackingId = trackingId;
    }

    /**
     * Only logs; the real Tracker sends the hit.
     */
    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", _trackingId + " hit: " + hit);
    }
}
