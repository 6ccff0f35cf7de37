// Stand-in for Urban Airship's SDK (a push messaging service that no registry serves): the push
// settings of this install, its channel id and tags, made once and kept in the stand-in's preferences.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.AirshipNotificationProvider;

import java.util.Set;
import java.util.UUID;

public class PushManager {
    private static final String CHANNEL_ID = "channel_id";
    private static final String NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String TAGS = "tags";

    private final SharedPreferences _preferences;
    private AirshipNotificationProvider _notificationProvider;

    public PushManager(Context context) {
        _preferences = context.getSharedPreferences("com.urbanairship.standin", Context.MODE_PRIVATE);
        if (!_preferences.contains(CHANNEL_ID)) {
            // The id is made locally at once, where the real id comes from registration and is
            // null until then.
            _preferences.edit().putString(CHANNEL_ID, UUID.randomUUID().toString()).apply();
        }
    }

    public String getChannelId() {
        return _preferences.getString(CHANNEL_ID, null);
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        _preferences.edit().putBoolean(NOTIFICATIONS_ENABLED, enabled).apply();
    }

    /**
     * The channel's tags: the push topics this install receives.
     */
    public void setTags(Set<String> tags) {
        _preferences.edit().putStringSet(TAGS, tags).apply();
    }

    public void setNotificationProvider(AirshipNotificationProvider provider) {
        _notificationProvider = provider;
    }
}
