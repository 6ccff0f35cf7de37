/*
 * Shows the current weather for the device's location and keeps it refreshed. Enabling leads
 * through checks for device location, Play services, permission and location settings, then a
 * recent cached fix or one fresh fused-location fix, then a Volley JSON request whose parsed
 * Weather is rendered in the chosen unit. The enabled flag and the unit live in the "settings"
 * preferences and are broadcast to and received from other screens, with
 * _broadcastingSettingChange swallowing this fragment's own echo. After each display attempt a
 * handler reruns updateLocation fifteen minutes later; onOpened schedules it and onClosed or
 * onPause cancel it and any in-flight request. onAttach, onCreateView and onActivityCreated must
 * run first, since later steps use the strings, views and location client they set.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Weather;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the current weather for the device's location.
 */
public class WeatherFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * Bundle keys written by newInstance and read back in onAttach and onCreateView.
     */
    private static final String ARG_TEXT_COLOR = "com.quavaren.wallaby.TEXT_COLOR";
    private static final String ARG_DEFAULT_CELSIUS = "com.quavaren.wallaby.APP_SETTING_CELSIUS";
    /**
     * Saved in onSaveInstanceState and restored in onCreateView, so the resolving flag survives
     * recreation.
     */
    static final String KEY_RESOLVING_ERROR = "com.quavaren.wallaby.IS_RESOLVING_ERROR";
    /**
     * Preference keys in the "settings" file; a missing enabled key reads as true everywhere in
     * this class.
     */
    private static final String KEY_ENABLED = "com.quavaren.wallaby.WEATHER_ENABLED";
    private static final String KEY_CELSIUS = "com.quavaren.wallaby.WEATHER_CELSIUS";
    private static final String TAG = WeatherFragment.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult to pick out the location permission answer from other
     * requests.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 246;
    // Request code for play services and location settings resolutions
    private static final int RESOLUTION_REQUEST = 20149;
    /**
     * Captured once when the class loads and used for the date, the endpoint, the temperature text
     * and upper-casing.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Renders the full weekday, the stand-alone month name and the unpadded day of month;
     * updateLocation upper-cases the result.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, LLLL d", DEFAULT_LOCALE);

    /**
     * View references set by inject in onCreateView and nulled by reset in onDestroyView.
     */
    View _content;
    TextView _turnOnButton;
    TextView _status;
    TextView _temperature;
    View _progress;
    NetworkImageView _image;
    TextView _date;
    ImageView _divider;

    /**
     * Last successfully parsed weather; redrawn when a request fails, the JSON cannot be parsed or
     * the unit setting changes.
     */
    private Weather _lastResponse;
    /**
     * Cleared when a RESOLUTION_REQUEST result arrives and carried across recreation through the
     * saved state.
     */
    private boolean _isResolvingError = false;
    private boolean _isUnitCelsius;
    /**
     * Set just before this fragment broadcasts its own setting change, so the receiver ignores
     * exactly one incoming broadcast.
     */
    private boolean _broadcastingSettingChange;
    /**
     * Set by a permission denial and acted on in onResume, so the disable and the snackbar happen
     * once the fragment is resumed.
     */
    private boolean _wasPermissionDenied;
    /**
     * Wall-clock millis of the last updateDisplay; the initial zero makes the first onOpened
     * refresh wait only the 100 ms minimum.
     */
    private long _lastLocationUpdate = 0;
    /**
     * Cache of the last checkPlayServices outcome; once true, later checks are skipped, and the
     * result code feeds the error dialog.
     */
    private boolean _isPlayServicesAvailable = false;
    private int _playServicesResultCode = ConnectionResult.SUCCESS;

    /**
     * Format strings read from resources in onAttach and filled in by requestWeather and
     * updateDisplay.
     */
    private String _endpointFormat;
    private String _apiKey;
    private String _imageLinkFormat;
    private String _temperatureFormat;
    private String _temperatureFormatCelsius;
    /**
     * Fine or coarse location permission from bestLocationPermission, or null when the manifest
     * requests neither, in which case continueLocationUpdate does nothing.
     */
    private String _locationPermission;

    /**
     * The host context, cast in onAttach; supplies the request queue and the image loader.
     */
    private VolleyProvider _volleyProvider;
    /**
     * Current weather request; cancelled before a new one is queued and in onClosed, so only the
     * newest request can deliver a response.
     */
    private JsonObjectRequest _request;
    private SharedPreferences _sharedPreferences;
    /**
     * Created in onActivityCreated; showWeather, onStop and the location steps call it and need it
     * set by then.
     */
    private FusedLocationProviderClient fusedLocationClient;

    private PlayServicesSupportProvider _playServicesSupportProvider;

    /**
     * Constructed without a Looper, so it posts to the looper of the thread that creates the
     * fragment.
     */
    private final Handler _handler = new Handler();
    /**
     * A single Runnable instance, so removeCallbacks in onClosed cancels every pending refresh
     * posted with it.
     */
    private final Runnable _updateRunnable = this::updateLocation;

    /**
     * Applies enable and unit changes broadcast by other parts of the app while the fragment is
     * started.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: "+intent.getAction()+" "+intent.getType()+(_broadcastingSettingChange ? " (from self)" : ""));
            // The first broadcast after this fragment's own change is treated as its echo and
            // consumed.
            if (_broadcastingSettingChange) {
                _broadcastingSettingChange = false;
                return;
            }
            // The WEATHER value is tried first; only an intent without it is read as a
            // WEATHER_UNIT change.
            Boolean value = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.WEATHER, intent);
            if (value != null) {
                if (value) {
                    enableWeather();
                } else {
                    showWeather(false);
                }
            } else if ((value = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.WEATHER_UNIT,
                    intent)) != null) {
                // A unit change fetches nothing: the cached response is redrawn with the new unit.
                _isUnitCelsius = value;
                if (_lastResponse != null) {
                    updateDisplay(_lastResponse);
                }
            }
        }
    };

    /**
     * Receives the single fix requested by buildLocationRequest and passes the newest location on.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d(TAG, "onLocationResult: " + locationResult);
            // A fix that arrives after onPause is dropped, as onClosed has already cancelled the
            // weather request and its refresh; onOpened asks for a new one.
            if (isResumed() && locationResult != null && locationResult.getLastLocation() != null) {
                // Every location in the batch is logged, but only getLastLocation is used.
                for (Location location : locationResult.getLocations()) {
                    Log.d(TAG, "onLocationResult location: "+ location);
                }
                onLocationChanged(locationResult.getLastLocation());
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.d(TAG, "onLocationAvailability: " + locationAvailability);
        }
    };

    /**
     * Creates the fragment with the colour for its text and divider and the Celsius default used
     * when no unit is stored.
     */
    public static WeatherFragment newInstance(@ColorInt int textColor, boolean celsius) {
        WeatherFragment f = new WeatherFragment();
        Bundle args = new Bundle(2);
        args.putInt(ARG_TEXT_COLOR, textColor);
        args.putBoolean(ARG_DEFAULT_CELSIUS, celsius);
        f.setArguments(args);
        return f;
    }

    /**
     * Weather counts as enabled until it is explicitly stored as false.
     */
    public static boolean isWeatherEnabled(SharedPreferences prefs) {
        return prefs.getBoolean(KEY_ENABLED,true);
    }

    public static void setWeatherEnabled(SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * Returns defaultCelsius only when no unit has been stored yet.
     */
    public static boolean isWeatherUnitCelcius(SharedPreferences prefs, boolean defaultCelsius) {
        return prefs.getBoolean(KEY_CELSIUS, defaultCelsius);
    }

    public static void setWeatherUnitCelcius(SharedPreferences prefs, boolean celsius) {
        prefs.edit().putBoolean(KEY_CELSIUS, celsius).apply();
    }

    public WeatherFragment() {
        // Required empty public constructor
    }

    /**
     * The host must implement both VolleyProvider and PlayServicesSupportProvider, or these casts
     * throw ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _volleyProvider = (VolleyProvider) context;
        _playServicesSupportProvider = (PlayServicesSupportProvider) context;
        _endpointFormat = getString(R.string.weather_api_endpoint_format);
        _apiKey = getString(R.string.settings_weather_api_key);
        _imageLinkFormat = getString(R.string.weather_image_link_format);
        _temperatureFormat = getString(R.string.weather_temperature_format);
        _temperatureFormatCelsius = getString(R.string.weather_temperature_celsius_format);
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A stored unit wins; without one the argument default applies, and without arguments the
        // unit is Fahrenheit.
        _isUnitCelsius = isWeatherUnitCelcius(_sharedPreferences,
                getArguments() != null && getArguments().getBoolean(ARG_DEFAULT_CELSIUS));
        // Worked out once per attach from the manifest's requested permissions.
        _locationPermission = bestLocationPermission(context);
        Log.d(TAG, "location permission requested: "+_locationPermission);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the resolving flag is restored; all other state is rebuilt from preferences and
        // fresh requests.
        if (savedInstanceState != null) {
            _isResolvingError = savedInstanceState.getBoolean(KEY_RESOLVING_ERROR);
        }
        View root = inflater.inflate(R.layout.fragment_weather, container, false);
        // Consumes every touch so it does not reach views underneath, and calls performClick on
        // release so accessibility click handling still fires.
        root.setOnTouchListener((touchView, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                touchView.performClick();
            }
            return true;
        });
        // Binding must come before the colouring below, which uses the bound views.
        inject(this, root);

        // Black applies only without arguments; with arguments, an absent colour key reads as 0.
        int textColor = Color.BLACK;

        if (getArguments() != null) {
            textColor = getArguments().getInt(ARG_TEXT_COLOR);
        }

        _turnOnButton.setTextColor(textColor);
        _date.setTextColor(textColor);
        _temperature.setTextColor(textColor);
        _status.setTextColor(textColor);

        _divider.setImageDrawable(FeatureColors.createDividerDrawable(getResources(), textColor,
                FeatureColors.ImagePosition.NONE));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // Needs an activity; when there is none the client stays null.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        // Paired with the unregister in onStop, so changes are heard only between start and stop.
        AppSettings.registerSettingChangeReceiverForSettings(getContext(), _settingChangedReceiver,
                AppSettings.SettingType.WEATHER, AppSettings.SettingType.WEATHER_UNIT);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // A denial recorded while the permission dialog was up is handled here, once the fragment
        // is resumed again.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            disableWeather();
            showPermissionInfo();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Leaving the screen cancels the scheduled refresh and any pending weather request.
        onClosed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_RESOLVING_ERROR, _isResolvingError);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
        }
        // Stops any outstanding single-fix request once the fragment is no longer visible.
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references so the destroyed view hierarchy is not held.
        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both kinds of resolution share one code; on success updateLocation rechecks location,
        // Play services and settings from the start.
        switch (requestCode) {
            case RESOLUTION_REQUEST:
                _isResolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    updateLocation();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            Log.d(TAG, "onRequestPermissionsResult");
            // An empty result array is treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Re-enters the flow at the permission check, which now passes and continues to
                // the settings check.
                continueLocationUpdate();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    /**
     * Stops location updates because one fix per refresh is enough, then asks for the weather at
     * that point.
     */
    private  void onLocationChanged(final Location location) {
        Log.d(TAG, "Geolocation Result - Accuracy: "+location.getAccuracy()+", Age: "
                +(System.currentTimeMillis() - location.getTime()));

        // Unsubscribe for location updates
        fusedLocationClient.removeLocationUpdates(locationCallback);

        requestWeather(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Redrawing the cached response still restamps the time and schedules the next refresh, so
        // a failure is retried fifteen minutes later.
        Log.e(TAG,"Error loading weather data: "+error.getMessage(),error);
        updateDisplay(_lastResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // The Weather constructor throws JSONException when the response lacks what it needs.
            final Weather weatherResponse = new Weather(response);
            updateDisplay(weatherResponse);
        } catch (JSONException e) {
            Log.e(TAG,"JSONException parsing weather data: "+e.getMessage(),e);
            updateDisplay(_lastResponse);
        }
    }

    /**
     * Stores and broadcasts the enable itself, marking the broadcast as its own before sending,
     * then starts the enable checks.
     */
    public void onTurnOnClick() {
        _sharedPreferences.edit().putBoolean(KEY_ENABLED, true).apply();
        _broadcastingSettingChange = true;
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.WEATHER, true);
        enableWeather();
    }

    /**
     * Schedules the next refresh so that fetches stay at least fifteen minutes apart while weather
     * is enabled.
     */
    public void onOpened() {
        Log.d(TAG, "onOpened");
        if (_sharedPreferences.getBoolean(KEY_ENABLED, true)) {
            long timeSinceUpdate = System.currentTimeMillis() - _lastLocationUpdate;
            // Ten minutes since the last update gives a five-minute wait; twenty minutes gives a
            // negative value, raised to 100 ms below.
            long nextUpdate = DateUtils.MINUTE_IN_MILLIS * 15 - timeSinceUpdate;
            nextUpdate = Math.max(100, nextUpdate);
            _handler.postDelayed(_updateRunnable, nextUpdate);
        } else {
            showWeather(false);
        }
    }

    /**
     * Undoes onOpened: the refresh is unscheduled and an in-flight weather request is cancelled so
     * its response is never delivered.
     */
    public void onClosed() {
        Log.d(TAG, "onClosed");

        _handler.removeCallbacks(_updateRunnable);

        if (_request != null) {
            _request.cancel();
        }
    }

    /**
     * Checks in order: device location off shows the settings prompt, Play services missing shows
     * its error dialog, otherwise fetching starts.
     */
    private void enableWeather() {
        if (!isLocationEnabled()) {
            showLocationSettings();
        } else if (_isPlayServicesAvailable || checkPlayServices()) {
            updateLocation();
        } else {
            showPlayServicesResolution();
        }
    }

    /**
     * Stores, broadcasts and shows the disabled state in one step, marking the broadcast as its
     * own first.
     */
    private void disableWeather() {
        _sharedPreferences.edit().putBoolean(KEY_ENABLED, false).apply();
        _broadcastingSettingChange = true;
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.WEATHER, false);
        showWeather(false);
    }

    /**
     * Also run by the handler and after resolutions, so it repeats the enabled, location and Play
     * services checks instead of trusting earlier ones.
     */
    private void updateLocation() {
        if (!_sharedPreferences.getBoolean(KEY_ENABLED, true)
                || !isLocationEnabled()
                || (!(_isPlayServicesAvailable || checkPlayServices()))) {
            Log.d(TAG,"updateLocation weather off");
            showWeather(false);
        } else {
            Log.d(TAG,"updateLocation getting location");
            // Shows today's date and a progress state while the location and weather are fetched.
            _date.setText(DATE_FORMAT.format(new Date()).toUpperCase(DEFAULT_LOCALE));
            _progress.setVisibility(View.VISIBLE);
            _status.setText(R.string.weather_getting_location);
            showWeather(true);
            continueLocationUpdate();
        }
    }

    private void continueLocationUpdate() {
        // Without a context, an activity or a usable permission the flow stops here, leaving the
        // progress state shown.
        if (getContext() == null || getActivity() == null || _locationPermission == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), _locationPermission) !=
                PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied before without blocking future prompts, so the
            // explanation dialog is shown before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    _locationPermission)) {
                Log.d(TAG,"continueLocationUpdate no permission should show rationale");
                // Bring up the rationale dialog
                AlertDialogFragment fragment
                        = AlertDialogFragment.newInstance(
                        getString(R.string.weather_needs_permission_format,
                                getString(R.string.app_name)), true);
                fragment.setAlertDialogFragmentListener(
                        new AlertDialogFragment.AlertDialogFragmentListener() {
                            @Override
                            public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                                Log.d(TAG,"continueLocationUpdate confirm rationale");
                                requestPermissions(new String[] {_locationPermission},
                                        LOCATION_PERMISSION_REQUEST);
                            }

                            @Override
                            public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
                                // Declining the explanation turns weather off and broadcasts that
                                // change.
                                disableWeather();
                            }
                        });
                fragment.show(getChildFragmentManager(), "permission rationale");
            } else {
                Log.d(TAG,"continueLocationUpdate no permission requesting");
                // Just ask for permission
                requestPermissions(new String[] {_locationPermission},
                        LOCATION_PERMISSION_REQUEST);
            }
            // Processing resumes in onRequestPermissionsResult, which calls this method again when
            // the permission is granted.
            return;
        }
        Log.d(TAG,"continueLocationUpdate has permission");
        // Clears any earlier request so at most one location request is active through
        // locationCallback.
        fusedLocationClient.removeLocationUpdates(locationCallback);

        LocationRequest locationRequest = buildLocationRequest();
        LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder();
        settingsBuilder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = settingsBuilder.build();

        // The listener is tied to the activity, so the settings result is only delivered while
        // that activity is active.
        LocationServices.getSettingsClient(getActivity()).checkLocationSettings(locationSettingsRequest)
                .addOnCompleteListener(getActivity(), this::continueLocationRequestWithSettingsVerified);
    }

    /**
     * Continues when the location settings check finishes: proceeds on success, starts a
     * resolution when one is offered, or turns weather off.
     */
    @SuppressLint("MissingPermission")
    private void continueLocationRequestWithSettingsVerified(Task<LocationSettingsResponse> task) {
        try {
            // getResult with ApiException.class rethrows a failed check as that exception, sending
            // the flow to the catch below.
            final LocationSettingsResponse response = task.getResult(ApiException.class);
            Log.d(TAG, "checkLocationSettings success: " + response);
            // All location settings are satisfied. We can initialize location
            // requests here.
            continueLocationRequestWithPermissionsAndSettingsVerified();
        } catch (ApiException exception) {
            Log.d(TAG, "checkLocationSettings failed", exception);
            switch (exception.getStatusCode()) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied.
                    // But could be fixed by showing the user a dialog.
                    if (exception instanceof ResolvableApiException) {
                        try {
                            // Cast to a resolvable exception.
                            ResolvableApiException resolvable = (ResolvableApiException) exception;
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            _playServicesSupportProvider.startResolutionForResult(
                                    this,
                                    resolvable,
                                    RESOLUTION_REQUEST);
                            // Returning keeps weather enabled while the resolution is pending.
                            return;
                        } catch (IntentSender.SendIntentException e) {
                            Log.d(TAG, "Error while trying to resolve", e);
                        }
                    }
                    // A resolution that could not be started falls through to disabling weather.
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    Log.d(TAG, "Change unavailable");
                    break;
            }
            // Location settings can't be satisfied, disable weather
            disableWeather();
        }
    }

    /**
     * Uses the cached last location when it is under an hour old, otherwise requests one new fix.
     */
    @SuppressLint("MissingPermission")
    private void continueLocationRequestWithPermissionsAndSettingsVerified() {
        if (getActivity() == null) {
            return;
        }
        // Check for a stale last location
        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(getActivity(), task -> {
                    // Results that arrive after the fragment paused are dropped, matching the
                    // check in locationCallback.
                    if (isResumed()) {
                        if (task.isSuccessful()) {
                            Location result = task.getResult();
                            Log.d(TAG, "getLastLocation successful: "+result);
                            if (result != null) {
                                // get last location
                                final long freshEnough = 1000L * 1000L * 1000L * 60L * 60L; // an hour
                                // Both sides use the elapsed-since-boot clock, so wall-clock
                                // changes don't matter; a fix taken 30 minutes ago is used, one
                                // taken two hours ago is not.
                                if (result.getElapsedRealtimeNanos() + freshEnough >=
                                        SystemClock.elapsedRealtimeNanos()) {
                                    onLocationChanged(result);
                                    return;
                                }
                            }
                        } else {
                            Log.d(TAG, "getLastLocation failed", task.getException());
                        }
                        // didn't use last location, so start a new one

                        LocationRequest locationRequest = buildLocationRequest();

                        // Any failure, a null location or a stale one ends here with a fresh
                        // single-fix request.
                        requestLocationUpdates(locationRequest);
                    }
                });
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates(LocationRequest locationRequest) {
        Log.d(TAG, "requesting location updates");
        // A null Looper delivers the callback on the calling thread's looper.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,
                null /* Looper */);
    }

    /**
     * A single fix at balanced power; after setNumUpdates(1) the request ends itself following one
     * delivery.
     */
    private static LocationRequest buildLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(500);
        locationRequest.setFastestInterval(500);
        locationRequest.setNumUpdates(1);
        return locationRequest;
    }

    /**
     * Hiding also cancels any pending location request, so a hidden widget does not keep the
     * provider active.
     */
    private void showWeather(boolean show) {
        if (show) {
            _turnOnButton.setVisibility(View.GONE);
            _content.setVisibility(View.VISIBLE);
        } else {
            _turnOnButton.setVisibility(View.VISIBLE);
            _content.setVisibility(View.GONE);
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    private void requestWeather(double latitude, double longitude) {
        // Fills the endpoint format with latitude, longitude and the API key, in that order, using
        // DEFAULT_LOCALE.
        final String endpoint = String.format(DEFAULT_LOCALE, _endpointFormat, latitude, longitude, _apiKey);

        // Cancelling the previous request means its late response or error is not delivered.
        if (_request != null) {
            _request.cancel();
        }

        // Request a JSON response from the provided URL.
        _request = new JsonObjectRequest(endpoint, null, this, this);

        // Add the request to the RequestQueue.
        _volleyProvider.getRequestQueue().add(_request);
    }

    private void updateDisplay(Weather weatherResponse) {
        // The timestamp and the next refresh are set even when weatherResponse is null, which
        // keeps the refresh cycle running after failures.
        _lastLocationUpdate = System.currentTimeMillis();
        _handler.postDelayed(_updateRunnable, DateUtils.MINUTE_IN_MILLIS * 15);
        // With no response and no cached one, the progress indicator and the status text stay as
        // they were.
        if (weatherResponse != null) {
            _lastResponse = weatherResponse;
            // The icon code fills the image link format, and the shared image loader fetches the
            // image.
            _image.setImageUrl(String.format(DEFAULT_LOCALE, _imageLinkFormat,
                    weatherResponse.icon), _volleyProvider.getImageLoader());
            _image.setContentDescription(weatherResponse.description);
            // Picks the Celsius format and field or the plain temperature field, according to the
            // current unit.
            if (_isUnitCelsius) {
                _temperature.setText(String.format(DEFAULT_LOCALE, _temperatureFormatCelsius,
                        weatherResponse.celsius));
            } else {
                _temperature.setText(String.format(DEFAULT_LOCALE, _temperatureFormat,
                        weatherResponse.temperature));
            }
            // INVISIBLE rather than GONE keeps the progress view's space in the layout.
            _status.setText(weatherResponse.city.toUpperCase(DEFAULT_LOCALE));
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Queries Play services availability and records both the result code and a cached
     * availability flag for later calls.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        _playServicesResultCode = api.isGooglePlayServicesAvailable(getContext());
        if (_playServicesResultCode == ConnectionResult.SUCCESS) {
            _isPlayServicesAvailable = true;
            return true;
        } else {
            _isPlayServicesAvailable = false;
            return false;
        }

    }

    /**
     * Reports whether device location is switched on; false when detached from an activity.
     */
    @SuppressWarnings("deprecation")
    private boolean isLocationEnabled() {
        if (getActivity() == null) {
            return false;
        }
        // From KitKat the location mode setting decides; if it is not found, the older providers
        // list is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                return Settings.Secure.getInt(getActivity().getContentResolver(),
                        Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // fall back to the allowed providers list
            }
        }
        String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // A null or empty providers list means location is off.
        return !TextUtils.isEmpty(locationProviders);
    }

    /**
     * Offers a shortcut to the app's system settings page after a permission denial, so the user
     * can grant the permission there.
     */
    private void showPermissionInfo() {
        if (getContext() == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_NEW_TASK)
                .addCategory(Intent.CATEGORY_DEFAULT);

        // The snackbar only appears when some activity can open the app details screen.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            Snackbar snackbar = Snackbar.make(_turnOnButton,
                    getString(R.string.weather_needs_permission_format,
                            getString(R.string.app_name)),
                    Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.weather_change_settings, (View v) -> startActivity(intent));
            snackbar.show();
        }
    }

    /**
     * Asks the user to turn on device location; declining does nothing and leaves the turn-on
     * button visible.
     */
    private void showLocationSettings() {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.weather_location_settings,
                true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                if (getContext() == null) {
                    return;
                }
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
            }
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    /**
     * Uses the result code stored by the latest checkPlayServices call to choose what the error
     * dialog shows.
     */
    private void showPlayServicesResolution() {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        api.showErrorDialogFragment(getActivity(), _playServicesResultCode,
                RESOLUTION_REQUEST);
    }

    /**
     * Binds each view field from the inflated layout by id; findRequiredView fails with the given
     * description when an id is missing.
     */
    public static void inject(WeatherFragment fragment, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        fragment._content = finder.findRequiredView(source, R.id.weatherContent, "field '_content'");
        View turnOnButton = finder.findRequiredView(source, R.id.weatherTurnOnButton,
                "field '_turnOnButton' and method 'onTurnOnClick'");
        fragment._turnOnButton = (TextView) turnOnButton;
        // The turn-on button's click goes to onTurnOnClick.
        turnOnButton.setOnClickListener(v -> fragment.onTurnOnClick());
        fragment._status = (TextView) finder.findRequiredView(source, R.id.weatherStatus, "field '_status'");
        fragment._temperature = (TextView) finder.findRequiredView(source, R.id.weatherTemperature,
                "field '_temperature'");
        fragment._progress = finder.findRequiredView(source, R.id.weatherProgress, "field '_progress'");
        fragment._image = (NetworkImageView) finder.findRequiredView(source, R.id.weatherImage, "field '_image'");
        fragment._date = (TextView) finder.findRequiredView(source, R.id.weatherDate, "field '_date'");
        fragment._divider = (ImageView) finder.findRequiredView(source, R.id.weatherDivider, "field '_divider'");
    }

    /**
     * Clears the view references bound by inject so the released views are not kept by the
     * fragment.
     */
    public static void reset(WeatherFragment fragment) {
        fragment._content = null;
        fragment._turnOnButton = null;
        fragment._status = null;
        fragment._temperature = null;
        fragment._progress = null;
        fragment._image = null;
        fragment._date = null;
    }

    /**
     * Picks the strongest location permission the manifest requests: fine if it appears anywhere,
     * otherwise coarse, otherwise null.
     */
    private static String bestLocationPermission(Context context) {
        String result = null;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // The loop stops at fine but keeps going past coarse, so a list with coarse
                    // then fine still yields fine, while coarse alone yields coarse.
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        result = Manifest.permission.ACCESS_FINE_LOCATION;
                        break;
                    } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                        result = Manifest.permission.ACCESS_COARSE_LOCATION;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading package info is logged, and null is returned, which stops
            // the location flow.
            Log.e(TAG,"Exception while checking for permissions: "+e.getMessage(),e);
        }

        return result;
    }
}
