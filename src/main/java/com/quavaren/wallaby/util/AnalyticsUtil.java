package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.data.AppConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands an activity's events and session to the analytics services the config names: Localytics
 * and Google Analytics (while the user leaves it on). It also tells whether Localytics brings push.
 */
public class AnalyticsUtil {
    private final Context _context;
    private final Localytics _localytics;
    private final GoogleAnalytics _googleAnalytics;
    private SharedPreferences _preferences;

    /**
     * A null appConfig leaves both services null, and every method then skips them.
     */
    public AnalyticsUtil(Context context, AppConfig appConfig) {
        // The application context, so this object does not hold on to the activity.
        _context = context.getApplicationContext();
        _localytics = appConfig == null ? null : (Localytics) appConfig.getApiOfType(Api.ApiType.LOCALYTICS);
        _googleAnalytics = appConfig == null ? null
                : (GoogleAnalytics) appConfig.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS);
    }

    /**
     * @param registerPush true from the launcher, which registers this install for Localytics push
     */
    public void initialize(SharedPreferences preferences, boolean registerPush) {
        _preferences = preferences;
        // Registration needs both the caller's request and a configured Localytics with push.
        if (registerPush && hasLocalyticsPush()) {
            com.localytics.android.Localytics.registerPush();
        }
    }

    /**
     * Opens the Localytics session, and applies the user's push switch, which a settings screen
     * may have changed meanwhile.
     */
    public void onResume(SharedPreferences preferences) {
        _preferences = preferences;
        if (_localytics != null) {
            com.localytics.android.Localytics.openSession();
            if (hasLocalyticsPush()) {
                // The user's switch says enabled, Localytics takes disabled, hence the negation.
                com.localytics.android.Localytics.setNotificationsDisabled(!isLocalyticsPushEnabled(preferences));
            }
        }
    }

    public void onStop() {
        if (_localytics != null) {
            // The session is closed before the upload.
            com.localytics.android.Localytics.closeSession();
            com.localytics.android.Localytics.upload();
        }
    }

    /**
     * The event type names the event; the first detail is its action and the rest its label.
     */
    public void logEvent(EventTrackerInterface.EventType eventType, String... details) {
        if (_localytics != null) {
            Map<String, String> attributes = new HashMap<>();
            // Keys are numbered from 1: details ("play", "Test FM") give detail1=play and
            // detail2=Test FM.
            for (int i = 0; i < details.length; i++) {
                attributes.put("detail" + (i + 1), details[i]);
            }
            com.localytics.android.Localytics.tagEvent(eventType.name(), attributes);
        }

        // _preferences is the one last passed to initialize or onResume.
        if (_googleAnalytics != null && !TextUtils.isEmpty(_googleAnalytics.getTrackingId())
                && GoogleAnalytics.isGoogleAnalyticsEnabled(_preferences)) {
            // With no details the action is "" and the label null.
            String action = details.length > 0 ? details[0] : "";
            // The rest is joined with spaces: ("play", "Test", "FM") gives action "play" and label
            // "Test FM".
            String label = details.length > 1 ? TextUtils.join(" ", Arrays.copyOfRange(details, 1, details.length)) : null;
            // A tracker is made for every event sent.
            com.google.android.gms.analytics.GoogleAnalytics.getInstance(_context)
                    .newTracker(_googleAnalytics.getTrackingId())
                    .send(new HitBuilders.EventBuilder(eventType.name(), action).setLabel(label).build());
        }
    }

    public boolean hasLocalyticsPush() {
        return _localytics != null && _localytics.hasPush();
    }

    public boolean isLocalyticsPushEnabled(SharedPreferences preferences) {
        return hasLocalyticsPush() && Localytics.isLocalyticsPushEnabled(preferences);
    }
}
