// Stand-in for the Localytics SDK (an analytics and push service that no registry serves): once
// integrated, it keeps the session's tagged events and hands them on, written to the log, on upload.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Localytics {
    private static final String TAG = "Localytics";

    private static boolean _integrated;
    private static boolean _sessionOpen;
    private static boolean _notificationsDisabled;
    private static final List<String> _events = new ArrayList<>();

    private Localytics() {}

    public static synchronized void integrate(Context context) {
        _integrated = true;
    }

    public static synchronized void openSession() {
        _sessionOpen = _integrated;
    }

    public static synchronized void closeSession() {
        _sessionOpen = false;
    }

    /**
     * Events count only inside an open session.
     */
    public static synchronized void tagEvent(String eventName, Map<String, String> attributes) {
        if (_sessionOpen) {
            _events.add(eventName + " " + attributes);
        }
    }

    /**
     * Writes the events to the log and drops them, where the real SDK sends them to Localytics'
     * servers.
     */
    public static synchronized void upload() {
        for (String event : _events) {
            Log.i(TAG, "event: " + event);
        }
        _events.clear();
    }

    public static synchronized void registerPush() {
        if (_integrated && !_notificationsDisabled) {
            Log.i(TAG, "registered for push");
        }
    }

    public static synchronized void setNotificationsDisabled(boolean disabled) {
        _notificationsDisabled = disabled;
    }
}
