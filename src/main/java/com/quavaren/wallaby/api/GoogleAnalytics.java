package com.quavaren.wallaby.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

/**
 * Google Analytics tracking: {"type": 5, "tracking_id"}. The user's opt-out switch is kept in the
 * preferences; events are logged only while it is on.
 */
public class GoogleAnalytics extends Api {

    /**
     * Every user's opt-out lives under this key; renaming it resets all users to the default, on.
     */
    private static final String PREF_ENABLED = "com.quavaren.wallaby.GOOGLE_ANALYTICS_ENABLED";

    private final String _trackingId;

    GoogleAnalytics(JsonObject json) {
        super(ApiType.GOOGLE_ANALYTICS, json);
        _trackingId = getString("tracking_id");
    }

    public String getTrackingId() {
        return _trackingId;
    }

    /**
     * On unless the user has turned it off.
     */
    public static boolean isGoogleAnalyticsEnabled(SharedPreferences sp) {
        // Defaults to true, so a user who never chose is tracked.
        return sp.getBoolean(PREF_ENABLED, true);
    }

    public static void setGoogleAnalyticsEnabled(Context context, SharedPreferences sp, boolean enabled) {
        // apply() writes to disk in the background; reads through the same preferences see the new
        // value at once.
        sp.edit().putBoolean(PREF_ENABLED, enabled).apply();
    }
}
