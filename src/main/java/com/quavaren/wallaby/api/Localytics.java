package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

/**
 * Localytics analytics: {"type": 6, "push"}. "push" says whether Localytics also delivers push
 * messages; the user's push switch is kept in the preferences.
 */
public class Localytics extends Api {

    /**
     * Every user's push choice lives under this key; renaming it resets everyone to on.
     */
    private static final String PREF_PUSH_ENABLED = "com.quavaren.wallaby.LOCALYTICS_PUSH_ENABLED";

    private final boolean _hasPush;

    Localytics(JsonObject json) {
        super(ApiType.LOCALYTICS, json);
        // The config's "push" flag, which is separate from the user's own switch in the
        // preferences.
        _hasPush = getBoolean("push");
    }

    public boolean hasPush() {
        return _hasPush;
    }

    /**
     * On unless the user has turned it off.
     */
    public static boolean isLocalyticsPushEnabled(SharedPreferences sp) {
        return sp.getBoolean(PREF_PUSH_ENABLED, true);
    }

    public static void setLocalyticsPushEnabled(SharedPreferences sp, boolean enabled) {
        // apply() writes in the background; later reads see the new value straight away.
        sp.edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
    }
}
