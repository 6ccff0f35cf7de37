/*
 * Tests the settings screen and the weather panel under Robolectric. Each test serves a config,
 * and a weather reply, from PanelsHost's local server, starts MainActivity from the package's
 * launch intent and takes the first content fragment as the AppSettingsFragment. The helpers find
 * a setting's row by its SettingType, build a fresh row view to read its toggle or value, and open
 * a row's list dialog. Changes are then checked in the settings SharedPreferences, in broadcasts,
 * in the airship preferences or in the weather views. locate hands a location straight to the
 * weather fragment's callback through reflection and waits for a temperature; tearDown stops any
 * activity still held and closes the host.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.jacobsmedia.view.ListDialogFragment;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.UrbanAirship;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.VideoRssFeed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The app settings screen (feature type 2) as the app's home screen, and the weather panel that
 * the config turns on, with the config and the weather service served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Three features: the settings screen comes first (order 1, display_type 0) and is what launch
     * casts to AppSettingsFragment, beside a feature with one stream and a video feed feature.
     */
    private static final String FEATURES = "[{\"id\": 1, \"type\": 2, \"name\": \"Settings\", \"display_type\": 0, \"order\": 1, \"settings\": {}},"
            + " {\"id\": 2, \"type\": 1, \"name\": \"Live\", \"display_type\": 1, \"order\": 2,"
            + "  \"settings\": {\"streams\": [{\"id\": 1, \"name\": \"FM\", \"source\": \"http://127.0.0.1/stream\"}]}},"
            + " {\"id\": 3, \"type\": 10, \"name\": \"Videos\", \"display_type\": 1, \"order\": 3,"
            + "  \"settings\": {\"content_type\": 2, \"file_type\": 0, \"feed\": \"http://127.0.0.1/v.rss\", \"item_name\": \"item\"}}]";
    /**
     * Two API entries: one carries two push tags, with news subscribed and sport not, and the
     * other has push on; the airship test cuts the second entry away.
     */
    private static final String APIS = "[{\"type\": 4, \"tags\": [{\"tag\": \"news\", \"display\": \"News alerts\", \"subscribed\": true},"
            + " {\"tag\": \"sport\", \"display\": \"Sport\", \"subscribed\": false}]}, {\"type\": 6, \"push\": true}]";
    /**
     * The temperature 295.15 is what the weather views convert: less 273.15 it is 22 for °C, and
     * 22 × 9/5 + 32 = 71.6, which rounds to 72 for °F.
     */
    private static final String WEATHER = "{\"weather\": [{\"description\": \"clear sky\", \"icon\": \"01d\"}],"
            + " \"main\": {\"temp\": 295.15}, \"name\": \"Wallaby Bay\"}";

    private final PanelsHost _host = new PanelsHost();
    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * The same file that the assertions pass to the AudioPlayer, VideoRssFeed and UrbanAirship
     * readers.
     */
    private final SharedPreferences _prefs = _app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    /**
     * Set by launch; a test that destroys the activity itself sets this to null so that tearDown
     * does not drive it again.
     */
    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;
    private AppSettingsFragment _settings;

    @After
    public void tearDown() {
        if (_controller != null) {
            _controller.pause().stop().destroy();
        }
        _host.close();
    }

    private void launch(boolean weather) throws Exception {
        launch(weather, APIS);
    }

    private void launch(boolean weather, String apis) throws Exception {
        // weather switches the weather panel on or off; with celsius false the temperature shows
        // in °F until the unit is changed.
        _host.serve("/config.json", "{\"status\": 1, \"settings\": {\"weather\": " + weather + ", \"celsius\": false},"
                + " \"features\": " + FEATURES + ", \"apis\": " + apis + "}");
        _host.serve("/weather.json", WEATHER);
        // Started only after both paths are served.
        _host.start();
        // The launch intent starts the activity the manifest declares as launcher, as tapping the
        // app icon would.
        Intent intent = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
        _controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        _activity = _controller.get();
        // Waits for the config to arrive and for a first content fragment to be shown.
        PanelsHost.waitFor(() -> PanelsHost.content(_activity) != null);
        _settings = (AppSettingsFragment) PanelsHost.content(_activity);
    }

    private ListView list() {
        return _settings.getView().findViewById(R.id.appSettingsList);
    }

    /**
     * Items are SettingType constants, so == matches by identity; a type that the screen does not
     * list fails the test with an AssertionError rather than returning -1.
     */
    private int position(AppSettings.SettingType type) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            if (list().getAdapter().getItem(i) == type) {
                return i;
            }
        }
        throw new AssertionError(type + " not listed");
    }

    private CompoundButton toggle(AppSettings.SettingType type) {
        // A new row view is built on each call, so its state reflects the adapter now and not a
        // view drawn earlier.
        return list().getAdapter().getView(position(type), null, list()).findViewById(R.id.settingsItemToggleLayout);
    }

    private String value(AppSettings.SettingType type) {
        TextView value = list().getAdapter().getView(position(type), null, list()).findViewById(R.id.settingsItemValue);
        return value.getText().toString();
    }

    /** Taps a valued row and returns the list dialog it opens. */
    private AlertDialog open(AppSettings.SettingType type) {
        // No view is passed, so the click listener gets a null view and the row's position.
        list().performItemClick(null, position(type), 0);
        // Runs the main looper so that the dialog fragment's transaction commits and
        // findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        ListDialogFragment dialog = (ListDialogFragment) _settings.getChildFragmentManager().findFragmentByTag("list");
        return (AlertDialog) dialog.getDialog();
    }

    private TextView weatherView(int id) {
        return _activity.findViewById(id);
    }

    /** Hands the weather panel a location, as the location service would. */
    private void locate() throws Exception {
        handLocation();
        PanelsHost.waitFor(() -> weatherView(R.id.weatherTemperature).getText().length() > 0);
    }

    private void handLocation() throws Exception {
        Fragment weather = _activity.getSupportFragmentManager().findFragmentById(R.id.mainWeather);
        // The weather fragment's private location callback is read by reflection, so a location
        // fix can be delivered without any location service.
        Field callback = WeatherFragment.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        Location location = new Location("test");
        // These coordinates reappear in the expected request as lat=-33.500000 and lon=151.250000.
        location.setLatitude(-33.5);
        location.setLongitude(151.25);
        ((LocationCallback) callback.get(weather)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
    }

    @Test
    public void switchingOffSavesWhereReadersLookAndBroadcasts() throws Exception {
        // Autoplay is switched on before launch so that its row starts checked and one click turns
        // it off.
        VideoRssFeed.setVideoAutoPlayEnabled(_prefs, true);
        launch(false);
        List<Boolean> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the boolean that each AUTOSTART broadcast carries.
                heard.add(AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.AUTOSTART, intent));
            }
        };
        AppSettings.registerSettingChangeReceiverForSetting(_activity, AppSettings.SettingType.AUTOSTART, receiver);

        assertTrue(toggle(AppSettings.SettingType.AUTOSTART).isChecked());
        toggle(AppSettings.SettingType.AUTOSTART).performClick();
        toggle(AppSettings.SettingType.AUTOPLAY_VIDEO).performClick();
        // Runs the queued main-looper work, including delivery of the broadcast, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AudioPlayer.isAutostartAllowed(_prefs));
        assertFalse(VideoRssFeed.isVideoAutoPlayEnabled(_prefs));
        assertFalse(toggle(AppSettings.SettingType.AUTOSTART).isChecked());
        // Exactly one broadcast, carrying false: the autoplay toggle sends nothing to the
        // AUTOSTART receiver.
        assertEquals(Collections.singletonList(false), heard);
    }

    @Test
    public void chosenPlaybackQualityIsShownAndSaved() throws Exception {
        launch(false);

        // Choosing position 1 in the quality dialog selects HIGH, both on the row and in the
        // preferences.
        open(AppSettings.SettingType.PLAYBACK_QUALITY).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(_app.getString(R.string.playback_quality_high_short), value(AppSettings.SettingType.PLAYBACK_QUALITY));
        assertEquals(AudioPlayer.StreamQuality.HIGH, AudioPlayer.getStreamQuality(_prefs));
    }

    @Test
    public void pushSubscriptionsListConfigTagsAndSaveChange() throws Exception {
        launch(false);

        AlertDialog dialog = open(AppSettings.SettingType.PUSH_SUBSCRIPTIONS);
        ListView tags = dialog.getListView();
        assertEquals("News alerts", tags.getAdapter().getItem(0));
        assertEquals("Sport", tags.getAdapter().getItem(1));
        // Position 1 is Sport, which starts unsubscribed; checking it and pressing the positive
        // button saves the choice.
        tags.performItemClick(tags.getAdapter().getView(1, null, tags), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<UrbanAirship.Tag> saved = ((UrbanAirship) _activity.getApiOfType(Api.ApiType.URBAN_AIRSHIP)).getTags(_prefs);
        assertTrue(saved.get(0).isSubscribed());
        // News stays subscribed and Sport is now subscribed as well.
        assertTrue(saved.get(1).isSubscribed());
    }

    @Test
    public void urbanAirshipAloneListsPushAndItsSwitchAndTagsReachAirship() throws Exception {
        // Cuts APIS just before its second entry and closes the array, leaving only the entry with
        // the tags.
        launch(false, APIS.substring(0, APIS.indexOf(", {\"type\": 6")) + "]");
        // The test reads the tags and the notification switch that the app passes on from the
        // preferences file of this name.
        SharedPreferences airship = _app.getSharedPreferences("com.urbanairship.standin", Context.MODE_PRIVATE);

        AlertDialog dialog = open(AppSettings.SettingType.PUSH_SUBSCRIPTIONS);
        ListView tags = dialog.getListView();
        tags.performItemClick(tags.getAdapter().getView(1, null, tags), 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both tag names are stored once Sport joins News.
        assertEquals(new HashSet<>(Arrays.asList("news", "sport")), airship.getStringSet("tags", null));

        assertTrue(toggle(AppSettings.SettingType.PUSH_NOTIFICATIONS).isChecked());
        toggle(AppSettings.SettingType.PUSH_NOTIFICATIONS).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the default set to true, false can only come from the write made by the switch.
        assertFalse(airship.getBoolean("user_notifications_enabled", true));
    }

    @Test
    public void localyticsLogsTheOpenedFeaturesEventsWhenTheActivityStops() throws Exception {
        // A home feature with two child buttons, Studio and Gallery, plus an API entry of type 6
        // whose log lines the test collects.
        _host.serve("/config.json", "{\"status\": 1, \"apis\": [{\"type\": 6}], \"features\": ["
                + "{\"id\": 1, \"type\": 4, \"name\": \"Home\", \"display_type\": 0, \"settings\": {\"list_view\": {\"title_place\": \"left\"}}},"
                + " {\"id\": 2, \"type\": 13, \"name\": \"Studio\", \"display_type\": 1, \"order\": 2, \"parent\": 1, \"settings\": {}},"
                + " {\"id\": 3, \"type\": 13, \"name\": \"Gallery\", \"display_type\": 1, \"order\": 3, \"parent\": 1, \"settings\": {}}]}");
        _host.start();
        _controller = Robolectric.buildActivity(MainActivity.class,
                _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName())).setup();
        // For each of the two buttons: wait for the button list and its two rows, tap the button,
        // then go back to the list for the next pass.
        for (int i = 0; i < 2; i++) {
            PanelsHost.waitFor(() -> _controller.get().findViewById(R.id.buttonContainerListView) != null);
            ListView buttons = _controller.get().findViewById(R.id.buttonContainerListView);
            // getChildAt(i) needs laid-out rows, so the wait ends only once both children exist.
            PanelsHost.waitFor(() -> buttons.getChildCount() == 2);
            buttons.performItemClick(buttons.getChildAt(i), i, i);
            shadowOf(Looper.getMainLooper()).idle();
            _controller.get().getOnBackPressedDispatcher().onBackPressed();
        }
        // The log is read after pause and stop but before destroy, since the events are expected
        // once the activity stops.
        _controller.pause().stop();

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Localytics")) {
            logged.add(item.msg);
        }
        // One BUTTON_CLICK per tap, in tap order, with the feature's name as detail1.
        assertEquals(Arrays.asList("event: BUTTON_CLICK {detail1=Studio}", "event: BUTTON_CLICK {detail1=Gallery}"), logged);
        // Destroyed here and set to null so that tearDown skips it.
        _controller.destroy();
        _controller = null;
    }

    @Test
    public void creditsLinkStartsEmailWithVersion() throws Exception {
        launch(false);

        _settings.getView().findViewById(R.id.appSettingsEmail).performClick();

        // The email intent arrives wrapped in a chooser and is read back from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(_activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:" + _app.getString(R.string.feature_app_settings_email), email.getDataString());
        // The body is checked only for containing this text, not for being equal to it.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Wallaby 1.0 (1)"));
    }

    @Test
    public void weatherOfALocationIsFetchedHereAndShown() throws Exception {
        launch(true);

        locate();

        // The fetch goes to the local host, with the latitude and longitude printed to six
        // decimals and the key taken from the settings_weather_api_key resource.
        assertTrue(_host.requests.contains("/weather.json?lat=-33.500000&lon=151.250000&appid="
                + _app.getString(R.string.settings_weather_api_key)));
        // The place name from the reply is shown in capitals.
        assertEquals("WALLABY BAY", weatherView(R.id.weatherStatus).getText().toString());
        // With celsius false, 295.15 is shown as 72°F.
        assertEquals("72°F", weatherView(R.id.weatherTemperature).getText().toString());
    }

    @Test
    public void aLocationArrivingAfterPauseFetchesNoWeatherOnceTheScreenIsGone() throws Exception {
        launch(true);

        // The location is handed over while the activity is paused, and the activity is then
        // stopped and destroyed.
        _controller.pause();
        handLocation();
        _controller.stop().destroy();
        _controller = null;
        // Waits on the same condition that is asserted false below, giving any late request time
        // to reach the host before the check.
        PanelsHost.waitFor(() -> _host.requests.stream().anyMatch(r -> r.startsWith("/weather.json")));

        assertFalse(_host.requests.stream().anyMatch(r -> r.startsWith("/weather.json")));
    }

    @Test
    public void chosenWeatherUnitRedrawsTheWeather() throws Exception {
        launch(true);
        locate();

        // Position 0 in the unit dialog is Celsius, as the value the row then shows confirms.
        open(AppSettings.SettingType.WEATHER_UNIT).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(_app.getString(R.string.feature_app_settings_weather_unit_c), value(AppSettings.SettingType.WEATHER_UNIT));
        // The 295.15 already fetched is redrawn as 22°C without a new location.
        assertEquals("22°C", weatherView(R.id.weatherTemperature).getText().toString());
    }
}
