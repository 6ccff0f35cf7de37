// Stand-in for Google Analytics for Android (served only outside the registries reached here): hands
// out the tracker of a tracking id.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics _instance;
    private final Map<String, Tracker> _trackers = new HashMap<>();

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = _trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            _trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
