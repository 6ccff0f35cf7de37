/*
 * A Feature that opens the settings screen and decides which setting rows that screen lists, plus
 * static helpers for a LocalBroadcastManager channel that announces setting changes. Each
 * SettingType maps to one broadcast action, made of the shared prefix followed by the constant's
 * name, and the new value travels as a boolean or string extra. Senders call
 * broadcastSettingChange. Listeners register for one, several or all types, and on receipt recover
 * the type from the action and the value from the extra. The show_version and show_credits flags
 * are read from the feature's settings at construction.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.UrbanAirship;

import java.util.ArrayList;
import java.util.List;

/**
 * The app settings screen, and the local broadcast that tells every screen when a setting changes.
 */
@SuppressLint("ParcelCreator")
public class AppSettings extends Feature {

    /**
     * The prefix ends in a dot, and the SettingType name is appended to it. For WEATHER the action
     * is the prefix plus "WEATHER", and getSettingTypeFromBroadcast strips the prefix to get the
     * name back. Renaming a constant therefore changes its action string.
     */
    private static final String ACTION_SETTING_CHANGED = "com.quavaren.wallaby.ACTION_SETTING_CHANGED.";
    /**
     * One extra key serves both boolean and string values. Readers tell them apart by the value's
     * runtime type.
     */
    private static final String EXTRA_VALUE = "com.quavaren.wallaby.SETTING_VALUE";

    /**
     * Each row holds its name and description string resources and whether it is an on/off switch.
     * WEATHER_UNIT, PLAYBACK_QUALITY and PUSH_SUBSCRIPTIONS are the rows that are not switches.
     */
    public enum SettingType {
        AUTOPLAY_AUDIO(R.string.feature_app_settings_name_autoplay_audio, R.string.feature_app_settings_description_autoplay_audio, true),
        AUTOPLAY_VIDEO(R.string.feature_app_settings_name_autoplay_video, R.string.feature_app_settings_description_autoplay_video, true),
        AUTOSTART(R.string.feature_app_settings_name_autostart, R.string.feature_app_settings_description_autostart, true),
        GOOGLE_PRIVACY(R.string.feature_app_settings_name_google_privacy, R.string.feature_app_settings_description_google_privacy, true),
        REMEMBER_LAST_STREAM(R.string.feature_app_settings_name_remember_last_stream, R.string.feature_app_settings_description_remember_last_stream, true),
        WEATHER(R.string.feature_app_settings_name_weather, R.string.feature_app_settings_description_weather, true),
        WEATHER_UNIT(R.string.feature_app_settings_name_weather_unit, R.string.feature_app_settings_description_weather_unit, false),
        PLAYBACK_QUALITY(R.string.feature_app_settings_name_playback_quality, R.string.feature_app_settings_description_playback_quality, false),
        PUSH_NOTIFICATIONS(R.string.feature_app_settings_name_push_notifications, R.string.feature_app_settings_description_push_notifications, true),
        PUSH_SUBSCRIPTIONS(R.string.feature_app_settings_name_push_subscriptions, R.string.feature_app_settings_description_push_subscriptions, false);

        private final int _nameId;
        private final int _descriptionId;
        private final boolean _isOnOff;

        SettingType(@StringRes int nameId, @StringRes int descriptionId, boolean isOnOff) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = isOnOff;
        }

        @StringRes
        public int getNameId() {
            return _nameId;
        }

        @StringRes
        public int getDescriptionId() {
            return _descriptionId;
        }

        public boolean isOnOff() {
            return _isOnOff;
        }
    }

    protected boolean _hasVersion;
    protected boolean _hasCredits;

    public AppSettings(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.APP_SETTINGS, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        // Both flags default to true when the config leaves them out.
        _hasVersion = getSettingBoolean("show_version", true);
        _hasCredits = getSettingBoolean("show_credits", true);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // The fragment is shown for every detail display type except EXTERNAL. For EXTERNAL the
        // method only logs an error and opens nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, AppSettingsFragment.newInstance(this));
        } else {
            Log.e(AppSettings.class.getSimpleName(), "App Settings Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        // The embedded flag is ignored, so the same fragment is returned in both cases.
        return AppSettingsFragment.newInstance(this);
    }

    public boolean hasVersion() {
        return _hasVersion;
    }

    public boolean hasCredits() {
        return _hasCredits;
    }

    /**
     * The rows that apply to this app: each setting is listed only when the config has a feature
     * or service that reads it.
     */
    public List<SettingType> getSettingsList(FeatureSupportInterface fsi) {
        // The list's order follows the order of the checks below.
        List<SettingType> settings = new ArrayList<>();

        boolean hasAudioFeed = false;
        boolean hasVideoFeed = false;
        // Scans every RSS feed once, OR-ing the flags, so a single audio feed and a single video
        // feed anywhere in the config are enough.
        for (Feature feature : fsi.getFeaturesOfType(FeatureType.RSS_FEED)) {
            hasAudioFeed |= feature instanceof AudioRssFeed;
            hasVideoFeed |= feature instanceof VideoRssFeed;
        }

        // Having any audio player adds all three player rows.
        if (!fsi.getFeaturesOfType(FeatureType.AUDIO_PLAYER).isEmpty()) {
            settings.add(SettingType.AUTOSTART);
            settings.add(SettingType.REMEMBER_LAST_STREAM);
            settings.add(SettingType.PLAYBACK_QUALITY);
        }
        if (hasAudioFeed) {
            settings.add(SettingType.AUTOPLAY_AUDIO);
        }
        if (hasVideoFeed) {
            settings.add(SettingType.AUTOPLAY_VIDEO);
        }

        // The weather rows are listed in every config, with no condition.
        settings.add(SettingType.WEATHER);
        settings.add(SettingType.WEATHER_UNIT);

        if (fsi.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS) != null) {
            settings.add(SettingType.GOOGLE_PRIVACY);
        }

        if (fsi.hasPushMessaging()) {
            settings.add(SettingType.PUSH_NOTIFICATIONS);
            // The host is the fragment's context (AppSettingsFragment casts it), whose
            // preferences hold the user's tag choices.
            Api urbanAirship = fsi.getApiOfType(Api.ApiType.URBAN_AIRSHIP);
            // Subscriptions are listed only when the Urban Airship API is present, the host is a
            // Context, and getTags finds tags in the "settings" preferences. Otherwise only the
            // notifications switch is listed.
            if (urbanAirship instanceof UrbanAirship && fsi instanceof Context && !((UrbanAirship) urbanAirship)
                    .getTags(((Context) fsi).getSharedPreferences("settings", Context.MODE_PRIVATE)).isEmpty()) {
                settings.add(SettingType.PUSH_SUBSCRIPTIONS);
            }
        }

        return settings;
    }

    //region Setting change broadcasts

    /**
     * Registers the receiver through LocalBroadcastManager for changes of one setting, or of every
     * setting when settingType is null. The caller unregisters it.
     */
    public static void registerSettingChangeReceiverForSetting(Context context, SettingType settingType, BroadcastReceiver receiver) {
        // A null type expands to values(), so the filter holds one action per constant.
        if (settingType == null) {
            registerSettingChangeReceiverForSettings(context, receiver, SettingType.values());
        } else {
            registerSettingChangeReceiverForSettings(context, receiver, settingType);
        }
    }

    public static void registerSettingChangeReceiverForSettings(Context context, BroadcastReceiver receiver, SettingType... settingTypes) {
        // Builds one filter with an action per type, so a single receiver hears every listed
        // setting.
        IntentFilter filter = new IntentFilter();
        for (SettingType settingType : settingTypes) {
            filter.addAction(ACTION_SETTING_CHANGED + settingType.name());
        }
        // Local broadcasts are delivered only within this app's process.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * This overload is for on/off settings, and its value is read back with
     * getBooleanValueFromBroadcast.
     */
    public static void broadcastSettingChange(Context context, SettingType settingType, boolean value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_SETTING_CHANGED + settingType.name()).putExtra(EXTRA_VALUE, value));
    }

    /**
     * When a string value is read with getBooleanValueFromBroadcast, the result is null, because
     * the extra is not a Boolean.
     */
    public static void broadcastSettingChange(Context context, SettingType settingType, String value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(ACTION_SETTING_CHANGED + settingType.name()).putExtra(EXTRA_VALUE, value));
    }

    /**
     * @return the setting the broadcast is about, or null when it is no setting change.
     */
    public static SettingType getSettingTypeFromBroadcast(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Null intents and actions from other sources are rejected before the substring is taken.
        if (action == null || !action.startsWith(ACTION_SETTING_CHANGED)) {
            return null;
        }
        try {
            // An action that has the prefix but no matching constant name, for example the bare
            // prefix, which leaves "", makes valueOf throw, and that case returns null.
            return SettingType.valueOf(action.substring(ACTION_SETTING_CHANGED.length()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Boolean getBooleanValueFromBroadcast(Intent intent) {
        // When the extras are absent, the key is missing or the value has another type, the result
        // is null instead of a cast error.
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA_VALUE);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public static String getStringValueFromBroadcast(Intent intent) {
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(EXTRA_VALUE);
        return value instanceof String ? (String) value : null;
    }

    /**
     * @return the on/off value of the broadcast, or null when it is about another setting.
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType settingType, Intent intent) {
        // Example: a WEATHER_UNIT broadcast checked for WEATHER gives null. A matching type whose
        // value was sent as a string also gives null.
        return getSettingTypeFromBroadcast(intent) == settingType ? getBooleanValueFromBroadcast(intent) : null;
    }
    //endregion
}
