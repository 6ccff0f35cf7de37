/*
 * Shows the app's settings as a list, reads each stored value from the "settings" shared
 * preferences into _settingValues, and writes user changes back through static setters on the
 * feature classes. onAttach gathers the host interface, arguments, preferences and option labels.
 * onCreateView binds and colors the views. onActivityCreated then loads push tags, fills the
 * adapter and fills the value map. For on/off settings, a key's presence in _settingValues means
 * on; other settings map to the text shown in the row. Every local change records
 * _lastBroadcastType before broadcasting, so the receiver can skip its own echo.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.UrbanAirship;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.jacobsmedia.view.ListDialogFragment;

import java.util.HashMap;
import java.util.List;

/**
 * Fragment for user-configurable settings for the application.
 * <p>
 * This feature provides a set of options for the application as a whole, as well as any customizable options
 * specific to individual features enabled in the app.  On/off options are represented by a toggle switch,
 * other options by a value that opens a selection dialog.  The values currently shown are kept in
 * {@link #_settingValues}, while the settings themselves are stored in shared preferences.
 * </p>
 * <p>
 * This class uses a set of static utility methods to perform all storage/retrieval of application settings.
 * When those methods are called from here, a matching change to the local list of settings happens
 * immediately.  If the app settings change somewhere else, this class uses a broadcast listener to make
 * sure the relevant values here are updated.  That is performed via the
 * {@link #_settingChangedReceiver} listener.
 * </p>
 */
public class AppSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, ListDialogFragment.ListDialogFragmentListener,
        ListDialogFragment.ListDialogFragmentMultiChoiceListener {

    /**
     * View fields filled by the static inject method in onCreateView and set back to null by reset
     * in onDestroyView.
     */
    TextView _email;
    TextView _title;
    View _logo;
    TextView _version;
    TextView _createdBy;
    ListView _listView;

    private AppSettings _feature;
    private SettingsAdapter _adapter;
    /**
     * Weather unit labels; the dialog's selected index is used directly, and index 0 means Celsius
     * in showWeatherUnits and initializeValues.
     */
    private String[] _weatherUnits;
    /**
     * Long playback quality labels for the dialog; the order (default, high, low) must match the
     * index switch in onListItemSelected.
     */
    private String[] _playbackQualityOptions;
    /**
     * Short label for each stream quality, shown as the value of the PLAYBACK_QUALITY row.
     */
    private HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
    /**
     * Values shown in the list: an on/off setting is on only while its key is present, and a
     * choice setting maps to its display label.
     */
    private HashMap<AppSettings.SettingType, String> _settingValues;
    private FeatureSupportInterface _featureSupport;
    private SharedPreferences _sharedPreferences;
    /**
     * Setting type of the last change this fragment broadcast, so the receiver can ignore that one
     * echo; any received broadcast clears it.
     */
    private AppSettings.SettingType _lastBroadcastType;

    // UrbanAirship support
    private UrbanAirship _urbanAirship;
    /**
     * Stays null when the host activity supplies no UrbanAirship API; the list order defines the
     * option indices in the subscriptions dialog.
     */
    private List<UrbanAirship.Tag> _pushTags;


    /**
     * Creates a new instance of {@link AppSettingsFragment}.
     *
     * @param feature app settings configuration.
     * @return fragment.
     */
    public static AppSettingsFragment newInstance(AppSettings feature) {
        // The argument key must match the one read back in onAttach.
        AppSettingsFragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Ensure FeatureSupportInterface from activity
        try {
            // The host activity must provide FeatureSupportInterface; any other host fails here
            // with a message naming it.
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + FeatureSupportInterface.class.getSimpleName());
        }

        // Capture parameters
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");

        // Load preferences
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Load quality options
        _playbackQualityValues = new HashMap<>(3);
        // Three quality labels are loaded from resources once per attach, so they follow the
        // current locale.
        _playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT, getString(R.string.playback_quality_default_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low_short));

        // Array positions are dialog indices: 0 default, 1 high, 2 low.
        _playbackQualityOptions = new String[3];
        _playbackQualityOptions[0] = getString(R.string.playback_quality_default_long);
        _playbackQualityOptions[1] = getString(R.string.playback_quality_high_long);
        _playbackQualityOptions[2] = getString(R.string.playback_quality_low_long);

        // Load weather options
        _weatherUnits = new String[2];
        // Index 0 is the Celsius label and index 1 the Fahrenheit label, matching which == 0 in
        // showWeatherUnits.
        _weatherUnits[0] = getString(R.string.feature_app_settings_weather_unit_c);
        _weatherUnits[1] = getString(R.string.feature_app_settings_weather_unit_f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);

        // Stop input from bleeding through to the screen below
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps it from reaching views beneath this fragment;
                // calling performClick on release keeps the click accessible.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) v.performClick();
                return true;
            }
        });

        // Binds the view fields and the credits click listeners; it must run before any of the
        // fields below are used.
        inject(this, view);

        // Color views
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        int foreground = colors.getForeground();

        // The title is colored and filled only when the feature asks for it; otherwise it takes no
        // space.
        if (_feature.showTitle()) {
            _title.setTextColor(foreground);
            _title.setText(_feature.getName());
        } else {
            _title.setVisibility(View.GONE);
        }

        // getVersionString returns null when package info is unavailable; isEmpty treats null as
        // empty, so the version row is then hidden.
        String version = getVersionString();

        // The version shows only when the feature enables it and a version string exists.
        if (_feature.hasVersion() && !TextUtils.isEmpty(version)) {
            _version.setTextColor(foreground);
            _version.setText(version);
        } else {
            _version.setVisibility(View.GONE);
        }

        // The logo is not colored; it is only hidden along with the credit texts.
        if (_feature.hasCredits()) {
            _createdBy.setTextColor(foreground);
            _email.setTextColor(foreground);
        } else {
            _createdBy.setVisibility(View.GONE);
            _email.setVisibility(View.GONE);
            _logo.setVisibility(View.GONE);
        }

        // Set up list
        _listView.setOnItemClickListener(this);

        Resources res = getResources();
        // The divider is drawn in the foreground color so it matches the row text.
        Drawable divider = FeatureColors.createDividerDrawable(res, foreground, FeatureColors.ImagePosition.RIGHT);
        _listView.setDivider(divider);
        // Divider height comes from a dimension resource, so it scales with screen density.
        _listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Maybe store push tags
        _urbanAirship = (UrbanAirship) _featureSupport.getApiOfType(Api.ApiType.URBAN_AIRSHIP);

        // Push tags are read only when the host offers the UrbanAirship API.
        if (_urbanAirship != null) {
            _pushTags = _urbanAirship.getTags(_sharedPreferences);
        }

        // Create adapter
        _adapter = new SettingsAdapter();
        // The data must be set before initializeValues, which walks the adapter's items and may
        // remove the subscriptions row before the list is attached.
        _adapter.setData(_feature.getSettingsList(_featureSupport));
        initializeValues();
        _listView.setAdapter(_adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Monitor other changes to app settings
        AppSettings.registerSettingChangeReceiverForSetting(getContext(), null, _settingChangedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop monitoring other changes to the app settings
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the view references so the fragment holds no destroyed views; the adapter and
        // value map are kept.
        reset(this);
    }

    /**
     * {@link CompoundButton.OnCheckedChangeListener} interface method.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only toggles tagged with a setting type are handled; getView clears the tag while it
        // sets the checked state, so binding a row does not save or broadcast anything.
        if (buttonView.getTag() instanceof AppSettings.SettingType) {
            // Update settings list
            AppSettings.SettingType settingType = (AppSettings.SettingType) buttonView.getTag();

            if (isChecked) {
                // Presence of the key marks the setting as on; removing it marks it off, which
                // getView reads back.
                _settingValues.put(settingType, "on");
            } else {
                _settingValues.remove(settingType);
            }

            // Save the actual setting
            switch (settingType) {
                case AUTOPLAY_AUDIO:
                    AudioRssFeed.setAudioAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;

                case AUTOPLAY_VIDEO:
                    VideoRssFeed.setVideoAutoPlayEnabled(_sharedPreferences, isChecked);
                    break;

                case AUTOSTART:
                    AudioPlayer.setAutostartAllowed(_sharedPreferences, isChecked);
                    break;

                case GOOGLE_PRIVACY:
                    GoogleAnalytics.setGoogleAnalyticsEnabled(getContext(), _sharedPreferences, isChecked);
                    break;

                case REMEMBER_LAST_STREAM:
                    AudioPlayer.setRememberLastStreamEnabled(_sharedPreferences, isChecked);
                    break;

                case WEATHER:
                    WeatherFragment.setWeatherEnabled(_sharedPreferences, isChecked);
                    break;

                // Push notifications also add or remove the subscriptions row, because that row
                // only makes sense while push is on.
                case PUSH_NOTIFICATIONS:
                    // Set flag
                    _featureSupport.setPushMessagingEnabled(isChecked);

                    // Show/hide push subscriptions list
                    if (isChecked) {
                        _adapter.showPushSubscriptions();
                    } else {
                        _adapter.hidePushSubscriptions();
                    }
                    break;
            }

            // The type is recorded before the broadcast. For example, turning WEATHER off sets
            // WEATHER here, and the receiver then sees WEATHER, clears the marker and returns
            // without touching the list.
            _lastBroadcastType = settingType;
            AppSettings.broadcastSettingChange(getContext(), settingType, isChecked);
        }
    }

    /**
     * {@link AdapterView.OnItemClickListener} interface method.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only three row types open a dialog; on/off rows are changed through their switch, so a
        // click on them does nothing here.
        AppSettings.SettingType settingType = _adapter.getItem(position);

        switch (settingType) {
            case PLAYBACK_QUALITY:
                showPlaybackQualityOptions();
                break;

            case WEATHER_UNIT:
                showWeatherUnits();
                break;

            case PUSH_SUBSCRIPTIONS:
                showPushSubscriptions();
                break;
        }
    }

    /**
     * {@link ListDialogFragment.ListDialogFragmentListener} interface method.
     */
    @Override
    public void onListItemSelected(ListDialogFragment dialog, int which) {
        AudioPlayer.StreamQuality quality;

        // The index maps to the order of _playbackQualityOptions; any index outside 1 and 2 falls
        // back to DEFAULT.
        switch (which) {
            case 1:
                quality = AudioPlayer.StreamQuality.HIGH;
                break;

            case 2:
                quality = AudioPlayer.StreamQuality.LOW;
                break;

            case 0:
            default:
                quality = AudioPlayer.StreamQuality.DEFAULT;
                break;
        }

        // Saves the quality, updates the row label and refreshes the list before telling other
        // listeners.
        AudioPlayer.setStreamQuality(_sharedPreferences, quality);
        _settingValues.put(AppSettings.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(quality));
        _adapter.notifyDataSetChanged();

        _lastBroadcastType = AppSettings.SettingType.PLAYBACK_QUALITY;
        // The quality is sent by enum name, which the receiver turns back into an enum with
        // valueOf.
        AppSettings.broadcastSettingChange(getContext(), AppSettings.SettingType.PLAYBACK_QUALITY, quality.name());
    }

    /**
     * {@link ListDialogFragment.ListDialogFragmentMultiChoiceListener} interface method.
     */
    @Override
    public void onListItemsSelected(ListDialogFragment dialog, List<Integer> selected) {
        // Tag i matches dialog option i, and contains(i) boxes i to an Integer. For example, with
        // three tags and selected [0, 2], tags 0 and 2 are subscribed and tag 1 is unsubscribed.
        for (int i = 0; i < _pushTags.size(); i++) {
            UrbanAirship.Tag tag = _pushTags.get(i);
            tag.setSubscribed(_sharedPreferences, selected.contains(i));
        }

        // Tags are applied once, after every tag's subscription has been updated.
        _urbanAirship.applyTags(_sharedPreferences);
    }

    /**
     * Launch an email after clicking on the name or address.
     */
    public void onCreditsClick() {
        // The address is whatever text the email view currently shows.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _email.getText().toString()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_app_settings_email_subject_format, getString(R.string.app_name)));

        String version = getVersionString();
        // The message body carries the app version (or "x.x" when none), the OS release, device
        // model and build ID.
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feature_app_settings_email_message_format,
                version != null ? version : "x.x", Build.VERSION.RELEASE, Build.MODEL, Build.ID));

        // The chooser lets the user pick a mail app; 7374 is the request code passed with it.
        startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.feature_send_email_choose)),
                7374);
    }

    /**
     * Applies setting changes broadcast from elsewhere to the displayed values.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppSettings.SettingType setting = AppSettings.getSettingTypeFromBroadcast(intent);

            // Broadcasts without a recognizable setting type are ignored.
            if (setting == null) return;

            // The broadcast this fragment just sent is skipped once, since the map already holds
            // that change.
            if (setting == _lastBroadcastType) {
                // Do not update own change
                _lastBroadcastType = null;
                return;
            }

            // Any other broadcast also clears the marker, so it only covers the next broadcast
            // received.
            _lastBroadcastType = null;

            // Types with no case here, such as WEATHER_UNIT and PUSH_SUBSCRIPTIONS, leave the
            // display unchanged.
            switch (setting) {
                case AUTOPLAY_AUDIO:
                case AUTOPLAY_VIDEO:
                case AUTOSTART:
                case GOOGLE_PRIVACY:
                case REMEMBER_LAST_STREAM:
                case WEATHER:
                    Boolean isOn = AppSettings.getBooleanValueFromBroadcast(intent);
                    // Returns without changes when the value map is not built yet or the broadcast
                    // has no boolean value.
                    if (_settingValues == null || isOn == null) return;

                    if (isOn) {
                        _settingValues.put(setting, "on");
                    } else {
                        _settingValues.remove(setting);
                    }

                    // The adapter may be null, so the refresh is guarded.
                    if (_adapter != null) _adapter.notifyDataSetChanged();
                    break;

                case PLAYBACK_QUALITY:
                    String qualityName = AppSettings.getStringValueFromBroadcast(intent);
                    // The label map, the value map and the quality name must all be present before
                    // a label can be stored.
                    if (_settingValues == null || _playbackQualityValues == null || qualityName == null) return;

                    try {
                        // valueOf throws IllegalArgumentException for an unknown name; that case
                        // is logged and the display is left as it was.
                        AudioPlayer.StreamQuality quality = AudioPlayer.StreamQuality.valueOf(qualityName);
                        _settingValues.put(setting, _playbackQualityValues.get(quality));
                        if (_adapter != null) _adapter.notifyDataSetChanged();
                    } catch (IllegalArgumentException e) {
                        Log.e(AppSettingsFragment.class.getSimpleName(), "Bad Playback Quality Type: " + qualityName, e);
                    }
                    break;

                case PUSH_NOTIFICATIONS:
                    Boolean didEnable = AppSettings.getBooleanValueFromBroadcast(intent);
                    if (_settingValues == null || didEnable == null) return;

                    // Mirrors the local toggle: the subscriptions row follows the push state here
                    // as well.
                    if (didEnable) {
                        _settingValues.put(setting, "on");
                        if (_adapter != null) _adapter.showPushSubscriptions();
                    } else {
                        _settingValues.remove(setting);
                        if (_adapter != null) _adapter.hidePushSubscriptions();
                    }

                    if (_adapter != null) _adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    //region Internal methods
    private void initializeValues() {
        // The map is rebuilt from preferences for the rows in the adapter. On/off settings get an
        // "on" entry only when enabled, so a missing key reads as off.
        _settingValues = new HashMap<>(_adapter.getCount());
        boolean pushNeedsHide = false;

        // Store all values
        for (int i = 0; i < _adapter.getCount(); i++) {
            AppSettings.SettingType setting = _adapter.getItem(i);

            switch (setting) {
                case AUTOPLAY_AUDIO:
                    if (AudioRssFeed.isAudioAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;

                case AUTOPLAY_VIDEO:
                    if (VideoRssFeed.isVideoAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;

                case AUTOSTART:
                    if (AudioPlayer.isAutostartAllowed(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;

                case GOOGLE_PRIVACY:
                    if (GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;

                case PLAYBACK_QUALITY:
                    AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);
                    // Stores the short label for the saved quality, not the enum itself.
                    _settingValues.put(setting, _playbackQualityValues.get(quality));
                    break;

                case REMEMBER_LAST_STREAM:
                    if (AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;

                case WEATHER:
                    if (WeatherFragment.isWeatherEnabled(_sharedPreferences)) {
                        _settingValues.put(setting, "on");
                    }
                    break;

                case WEATHER_UNIT:
                    // The host's default unit is passed along with the preferences; the result
                    // picks index 0 for Celsius and 1 for Fahrenheit.
                    boolean isCelcius = WeatherFragment.isWeatherUnitCelcius(_sharedPreferences, _featureSupport.isDefaultWeatherUnitCelcius());
                    _settingValues.put(setting, _weatherUnits[isCelcius ? 0 : 1]);
                    break;

                case PUSH_NOTIFICATIONS:
                    if (_featureSupport.isPushMessagingEnabled()) {
                        _settingValues.put(setting, "on");
                    } else {
                        // Hiding is deferred until after the loop, because removing the
                        // subscriptions row during the loop would shift the indices being walked.
                        pushNeedsHide = true;
                    }
                    break;

                case PUSH_SUBSCRIPTIONS:
                    // The subscriptions row always shows the same fixed label; the real choices
                    // live in the tags.
                    _settingValues.put(setting, getString(R.string.feature_app_settings_push_subscriptions_value));
                    break;

            }
        }

        // Removes the subscriptions row when push starts out disabled, before the adapter is
        // attached to the list.
        if (pushNeedsHide) _adapter.hidePushSubscriptions();
    }

    private String getVersionString() {
        String version = null;

        try {
            // Reads this app's package info; if the package is not found, the method returns null.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Formats the app name, version name, version code and library version into one
            // string.
            version = getString(R.string.feature_app_settings_version_format,
                    getString(R.string.app_name),
                    pInfo.versionName,
                    pInfo.versionCode,
                    getString(R.string.wallaby_library_version));
        } catch (PackageManager.NameNotFoundException e) {
            // No version available
        }

        return version;
    }

    private void showPlaybackQualityOptions() {
        // Selections from this dialog go to onListItemSelected, which always treats them as
        // playback quality.
        ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.playback_quality_prompt, _playbackQualityOptions, true);
        dialog.setListDialogFragmentListener(this);
        dialog.show(getChildFragmentManager(), "list");
    }

    private void showWeatherUnits() {
        ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.feature_app_settings_weather_unit_prompt, _weatherUnits, true);
        // A separate lambda listener keeps weather selections out of onListItemSelected, which
        // would otherwise read them as playback quality.
        dialog.setListDialogFragmentListener((dlg, which) -> {
            // Index 0 is Celsius; any other index saves Fahrenheit, and the label at that index is
            // shown.
            boolean isC = which == 0;
            WeatherFragment.setWeatherUnitCelcius(_sharedPreferences, isC);
            _settingValues.put(AppSettings.SettingType.WEATHER_UNIT, _weatherUnits[which]);
            _adapter.notifyDataSetChanged();

            _lastBroadcastType = AppSettings.SettingType.WEATHER_UNIT;
            // The broadcast carries the Celsius flag as a boolean; the receiver has no case for
            // this type.
            AppSettings.broadcastSettingChange(getContext(), AppSettings.SettingType.WEATHER_UNIT, isC);
        });

        dialog.show(getChildFragmentManager(), "list");
    }

    private void showPushSubscriptions() {
        // Builds the labels and checked states in _pushTags order, so dialog indices map straight
        // back to tags.
        String[] options = new String[_pushTags.size()];
        boolean[] checked = new boolean[options.length];

        int index = 0;
        for (UrbanAirship.Tag tag : _pushTags) {
            options[index] = tag.getDisplay();
            checked[index] = tag.isSubscribed();
            index++;
        }

        // Results arrive in onListItemsSelected as the list of checked indices.
        ListDialogFragment dialog = ListDialogFragment.newMultiChoiceInstance(R.string.feature_app_settings_name_push_subscriptions, options, checked, true);
        dialog.setListDialogFragmentMultiChoiceListener(this);

        dialog.show(getChildFragmentManager(), "list");
    }
    //endregion

    //region Adapter class
    private class SettingsAdapter extends ArrayAdapter<AppSettings.SettingType> {
        /**
         * Inflater for row layouts, taken from the adapter's context.
         */
        private final LayoutInflater _inflater;

        // Monitor position of push subscription setting for hiding
        private int _pushSubscriptionIndex = -1;

        public SettingsAdapter() {
            // Passes resource 0 because getView inflates its own row layout.
            super(AppSettingsFragment.this.getContext(), 0);
            _inflater = LayoutInflater.from(getContext());
        }

        public void setData(List<AppSettings.SettingType> settings) {
            // Replaces all rows; a null list leaves the adapter empty.
            clear();
            if (settings != null) addAll(settings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Set layout
            View view;
            // Reuses a recycled row when the list offers one, and inflates a new row only
            // otherwise.
            if (convertView != null) {
                view = convertView;
            } else {
                view = _inflater.inflate(R.layout.settings_list_item, parent, false);
            }

            // Get view holder
            Holder holder = Holder.get(view, _feature, AppSettingsFragment.this);

            // Bind values
            AppSettings.SettingType item = getItem(position);

            holder.name.setText(item.getNameId());
            holder.description.setText(item.getDescriptionId());

            // On/off settings show a switch; other settings show their value and an arrow that
            // hints at a dialog.
            if (item.isOnOff()) {
                holder.arrow.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.VISIBLE);
                // The switch is on when the setting's key is present in _settingValues. A recycled
                // row's old tag is cleared first, so binding saves nothing under the old setting.
                holder.toggle.setTag(null);
                holder.toggle.setChecked(_settingValues.get(item) != null);
                holder.toggle.setTag(item);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.toggle.setVisibility(View.GONE);
                // Shows the stored label for the setting; it is blank when the map has no entry
                // for it.
                holder.value.setText(_settingValues.get(item));
            }

            return view;
        }

        /**
         * Example: with rows [WEATHER, PUSH_NOTIFICATIONS, PUSH_SUBSCRIPTIONS], index 2 is
         * recorded and the row removed. Further calls then do nothing until showPushSubscriptions
         * runs. If the row is absent, the index stays -1 and nothing is removed.
         */
        public void hidePushSubscriptions() {
            // Record position if we haven't yet
            if (_pushSubscriptionIndex == -1) {
                int pushIndex = getPosition(AppSettings.SettingType.PUSH_SUBSCRIPTIONS);
                _pushSubscriptionIndex = pushIndex;
                if (pushIndex >= 0) {
                    remove(AppSettings.SettingType.PUSH_SUBSCRIPTIONS);
                }
            }
        }

        public void showPushSubscriptions() {
            // Puts the row back at its recorded position and marks it present again; nothing
            // happens if it was never removed.
            if (_pushSubscriptionIndex >= 0) {
                insert(AppSettings.SettingType.PUSH_SUBSCRIPTIONS, _pushSubscriptionIndex);
                _pushSubscriptionIndex = -1;
            }
        }
    }
    //endregion

    //region View Holder
    static class Holder {
        /**
         * Child views of one settings row, found once by inject and reused while the row view is
         * recycled.
         */
        TextView value;
        ImageView arrow;
        TextView description;
        TextView name;
        ColorableSwitch toggle;

        /**
         * Get the view holder for the view from the tag, or if not present,
         * make and configure a new one.
         *
         * @param view The base view for all rows
         * @return View holder.
         */
        public static Holder get(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
            // Try to get the view holder from the view
            Object check = view.getTag();

            // A holder stored in the view's tag by the constructor is returned as is.
            if (check instanceof Holder) {
                return (Holder) check;
            }

            return new Holder(view, feature, checkedChangeListener);
        }

        private Holder(View view, AppSettings feature, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
            Holder.inject(this, view);

            FeatureColors colors = feature.getColors();
            int foregroundColor = colors.getForeground();

            // Apply colors
            name.setTextColor(foregroundColor);
            description.setTextColor(foregroundColor);
            value.setTextColor(colors.getHighlight());
            // The arrow icon is tinted by multiplying its colors with the foreground color.
            arrow.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            toggle.setColors(colors);

            // Listen for changes
            toggle.setOnCheckedChangeListener(checkedChangeListener);
            toggle.setFocusable(false);
            toggle.setFocusableInTouchMode(false);

            // Set tag for view
            view.setTag(this);
        }

        public static void inject(final Holder target, Object source) {
            View view;

            // Each view is looked up by ID; the quoted text names the field in the error if a view
            // is missing.
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

            view = finder.findRequiredView(source, R.id.settingsItemValue, "field 'value'");
            target.value = (TextView) view;

            view = finder.findRequiredView(source, R.id.settingsItemNextArrow, "field 'arrow'");
            target.arrow = (ImageView) view;

            view = finder.findRequiredView(source, R.id.settingsItemDescription, "field 'description'");
            target.description = (TextView) view;

            view = finder.findRequiredView(source, R.id.settingsItemName, "field 'name'");
            target.name = (TextView) view;

            view = finder.findRequiredView(source, R.id.settingsItemToggleLayout, "field 'toggle'");
            target.toggle = (ColorableSwitch) view;
        }
    }
    //endregion

    //region View injection
    public static void inject(final AppSettingsFragment target, Object source) {
        View view;

        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

        // The email and "created by" views both start onCreditsClick when clicked.
        view = finder.findRequiredView(source, R.id.appSettingsEmail, "field '_email' and method 'onCreditsClick'");
        target._email = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target.onCreditsClick();
            }
        });

        view = finder.findRequiredView(source, R.id.appSettingsTitle, "field '_title'");
        target._title = (TextView) view;

        view = finder.findRequiredView(source, R.id.appSettingsLogo, "field '_logo'");
        target._logo = view;

        view = finder.findRequiredView(source, R.id.appSettingsVersion, "field '_version'");
        target._version = (TextView) view;

        view = finder.findRequiredView(source, R.id.appSettingsCreatedBy, "field '_createdBy' and method 'onCreditsClick'");
        target._createdBy = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target.onCreditsClick();
            }
        });

        view = finder.findRequiredView(source, R.id.appSettingsList, "field '_listView'");
        target._listView = (ListView) view;
    }

    /**
     * Clears the view fields set by inject; called from onDestroyView.
     */
    public static void reset(AppSettingsFragment target) {
        target._email = null;
        target._title = null;
        target._logo = null;
        target._version = null;
        target._createdBy = null;
        target._listView = null;
    }
    //endregion
}
