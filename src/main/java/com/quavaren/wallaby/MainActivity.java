/*
 * Runs the app around a config fetched with Volley. onStart requests it, onConfigError falls back
 * to a cached copy, and onConfigLoaded builds what depends on it in order: registration client,
 * feature filtering, stored settings, analytics, toolbar, side menu, weather panel and, on a fresh
 * load, the home fragment. Feature screens then call back into the activity to show fragments,
 * reach APIs, Volley and analytics, change push settings and take over the back button. The config
 * is saved with the instance state, restored without replacing the shown fragments, and passed to
 * this package's activities it starts.
 */
package com.quavaren.wallaby;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.facebook.FacebookSdk;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

/**
 * The launcher: loads the app config (or the cached one when offline), shows the home feature in
 * the content area and the menu features in a side menu, and hosts every feature screen.
 */
public class MainActivity extends AppCompatActivity implements FeatureSupportInterface, VolleyProvider,
        ShareProvider, EventTrackerInterface, PlayServicesSupportProvider, BackButtonInterceptorInterface,
        RegistrationFeatureProvider {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Key for the config in the saved state and, wrapped in a Bundle, in intents to this package's
     * activities.
     */
    private static final String APP_CONFIG = "com.quavaren.wallaby.APP_CONFIG";

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private AnalyticsUtil _analyticsUtil;

    private SharedPreferences _sharedPreferences;

    private AppConfig _appConfig;
    private AppConfig.AppConfigRequest _appConfigRequest;
    private RegistrationClient _registrationClient;

    private Toolbar _toolbar;
    private DrawerLayout _drawer;
    private ListView _menu;
    private View _progress;
    private View _error;
    /**
     * Indexes match menu rows: a row's position picks its feature here.
     */
    private final ArrayList<Feature> _menuItems = new ArrayList<>();
    /**
     * Used as a stack: only the last added interceptor receives back.
     */
    private final ArrayList<OnBackButtonInterceptedInterface> _backButtonInterceptors = new ArrayList<>();

    private ShareUtil _shareUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        _drawer = findViewById(R.id.mainDrawer);
        _menu = findViewById(R.id.mainMenu);
        _progress = findViewById(R.id.mainProgress);
        _error = findViewById(R.id.mainError);
        // Retry is the only way out of the error view; onStart does not reload while it shows.
        findViewById(R.id.mainRetry).setOnClickListener(v -> loadConfig());
        _menu.setOnItemClickListener((parent, view, position, id) -> onMenuItemSelected(_menuItems.get(position)));
        // Needs _toolbar already found, since the bar is added to the toolbar's parent.
        setUpNowPlayingBar();

        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Must precede the toolbar set-up below, which needs _imageLoader.
        initializeVolley();
        // Until the config arrives, the toolbar wears the colours stored from the last one.
        ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);

        // isFreshLaunch is left to the audio player's autoplay, which it is for.
        if (savedInstanceState == null) {
            // getAdvertisingIdInfo blocks and may not run on the main thread, so
            // fetchAdvertisingId gives it its own thread, and only on first creation.
            fetchAdvertisingId();
        }

        // On recreation the fragment manager restores the shown features, so only the config and
        // what hangs on it are rebuilt.
        if (savedInstanceState != null && savedInstanceState.getParcelable(APP_CONFIG) != null) {
            // showHome false keeps the fragment already restored in the content area.
            onConfigLoaded(savedInstanceState.getParcelable(APP_CONFIG), false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop cancels a load still under way, so it starts again here.
        if (_appConfig == null && _error.getVisibility() != View.VISIBLE) {
            // A config already present needs no load, and a visible error waits for Retry instead
            // of reloading on every start.
            loadConfig();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until the first config arrives; onConfigLoaded then opens the session itself.
        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May be null before the config loads; onCreate checks for that before using it.
        outState.putParcelable(APP_CONFIG, _appConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every request tagged with this activity, including a config load still in
        // flight.
        _requestQueue.cancelAll(this);
        if (_analyticsUtil != null) {
            _analyticsUtil.onStop();
        }
    }

    private void loadConfig() {
        // Hides a previous error so a retry shows the spinner instead.
        _error.setVisibility(View.GONE);
        _progress.setVisibility(View.VISIBLE);

        // A successful load always shows the home feature, replacing the content area.
        _appConfigRequest = new AppConfig.AppConfigRequest(getString(R.string.settings_config_url), null,
                config -> onConfigLoaded(config, true), this::onConfigError);
        // The tag is what onStop's cancelAll matches.
        _appConfigRequest.setTag(this);
        _requestQueue.add(_appConfigRequest);
    }

    /**
     * Offline, the request hands back the cached config inside the error; otherwise the cache is
     * read directly. With no cached config either, the error with its retry button shows.
     */
    private void onConfigError(VolleyError error) {
        Log.d(TAG, "App config failed to load", error);
        // _appConfigRequest is the request that just failed, kept so its cache entry can be read.
        AppConfig cached = error instanceof VolleyErrorWithCachedResponse
                ? (AppConfig) ((VolleyErrorWithCachedResponse) error).response
                : _appConfigRequest.loadFromCache(_requestQueue.getCache());
        if (cached != null) {
            onConfigLoaded(cached, true);
        } else {
            _progress.setVisibility(View.GONE);
            _error.setVisibility(View.VISIBLE);
        }
    }

    private void onConfigLoaded(AppConfig appConfig, boolean showHome) {
        _appConfig = appConfig;
        _progress.setVisibility(View.GONE);
        _error.setVisibility(View.GONE);

        // The client must exist before filterFeatures, which receives it; with no registration it
        // is null.
        setUpRegistration();
        _appConfig.filterFeatures(getRegistrationClient());
        storeSettings();

        // Analytics can only start here, since it is built from the config.
        _analyticsUtil = new AnalyticsUtil(this, _appConfig);
        _analyticsUtil.initialize(_sharedPreferences, true);
        // A config that arrives after onResume opens the session that onResume could not.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            _analyticsUtil.onResume(_sharedPreferences);
        }

        AppConfig.Settings settings = _appConfig.getSettings();
        // Without settings in the config, the toolbar keeps the colours stored from an earlier
        // one.
        if (settings != null) {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
        // The logo's up navigation has no parent to go to from here: it opens the menu instead.
        for (int i = 0; i < _toolbar.getChildCount(); i++) {
            // Only direct children that are NetworkImageViews get the listener.
            if (_toolbar.getChildAt(i) instanceof NetworkImageView) {
                _toolbar.getChildAt(i).setOnClickListener(v -> toggleMenu());
            }
        }

        // Both take the settings, which may be null, and handle that case themselves.
        showMenu(settings);
        showWeather(settings);

        Feature home = _appConfig.getHomeFeature();
        // No transaction when there is no home feature, when restoring, or when the feature gives
        // no fragment.
        Fragment fragment = home == null || !showHome ? null : home.fragmentForContainer(this, this, false);
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Not added to the back stack: the home fragment is the root that onMenuItemSelected's
            // pop returns to, and back from it leaves the activity.
            fragmentTransaction.replace(R.id.mainContent, fragment);
            if (fragment instanceof FeatureContainerFragment) {
                // A primary container's child fragment manager gets back-stack pops before this
                // one.
                fragmentTransaction.setPrimaryNavigationFragment(fragment);
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Stores what other screens read back from the "settings" preferences: the APIs, and the
     * toolbar colours and logo for ActionBarConfigurator.
     */
    private void storeSettings() {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString("apis", Api.toJsonString(_appConfig.getApis()));

        AppConfig.Settings settings = _appConfig.getSettings();
        // With no settings, the colours and logo stored earlier stay as they were.
        if (settings != null) {
            putColor(editor, "main_text", settings.mainText);
            putColor(editor, "header", settings.header);
            editor.putString("logo", settings.logo);
        }
        editor.apply();
    }

    private static void putColor(SharedPreferences.Editor editor, String key, String color) {
        try {
            // Config colours come without the hash, e.g. "1A2B3C" becomes "#1A2B3C".
            editor.putInt(key, Color.parseColor("#" + color));
        } catch (IllegalArgumentException e) {
            // An unparsable or missing colour clears the key, so a colour from an earlier config
            // is not reused.
            editor.remove(key);
        }
    }

    private void showMenu(@Nullable AppConfig.Settings settings) {
        // Cleared first, so a rebuild after a user level change does not append to the old list.
        _menuItems.clear();
        _menuItems.addAll(_appConfig.getMenuItems());

        int textColor = Color.WHITE;
        if (settings != null) {
            try {
                // The text colour is parsed first: if it fails, the background is left as well; if
                // only the background fails, the new text colour still applies. Example: menuText
                // "FFFFFF" with menuColor "zz" gives white text on the layout's background.
                textColor = Color.parseColor("#" + settings.menuText);
                _menu.setBackgroundColor(Color.parseColor("#" + settings.menuColor));
            } catch (IllegalArgumentException e) {
                // keeps the layout's colours
            }
        }

        final int menuTextColor = textColor;
        ArrayList<String> names = new ArrayList<>(_menuItems.size());
        for (Feature f : _menuItems) {
            names.add(f.getName());
        }
        // getView recolours every row, new or recycled, since the stock layout brings its own text
        // colour.
        _menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(menuTextColor);
                return view;
            }
        });
    }

    /**
     * A menu feature starts from the home screen: whatever was opened over it is closed first.
     */
    private void onMenuItemSelected(Feature feature) {
        _drawer.closeDrawers();
        // An inclusive pop with a null name empties the whole back stack, leaving the home
        // fragment in the content area.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Compared by identity; choosing the home entry only closes the menu and clears the stack.
        if (feature != _appConfig.getHomeFeature()) {
            feature.onSelected(this, this);
        }
    }

    private void toggleMenu() {
        if (_drawer.isDrawerOpen(GravityCompat.START)) {
            _drawer.closeDrawer(GravityCompat.START);
        } else {
            _drawer.openDrawer(GravityCompat.START);
        }
    }

    private void fetchAdvertisingId() {
        final Context context = getApplicationContext();
        new Thread(() -> {
            try {
                // On failure nothing is stored and the error is only logged.
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                // The application stores the result when it implements AdvertisingIdInterface;
                // otherwise it is dropped.
                if (context instanceof AdvertisingIdInterface) {
                    ((AdvertisingIdInterface) context).setAdvertisingIdInfo(info);
                }
            } catch (Exception e) {
                Log.d(TAG, "No advertising id: " + e);
            }
        }, "advertising-id").start();
    }

    /**
     * Back goes to an intercepting dialog first, then to a container's own stack, then to the
     * menu, and only then to the activity.
     */
    @Override
    public void onBackPressed() {
        if (!_backButtonInterceptors.isEmpty()) {
            // Only the most recently added interceptor is told, and back then goes no further.
            _backButtonInterceptors.get(_backButtonInterceptors.size() - 1).onBackButtonIntercepted();
            return;
        }

        // The registration client's own screens come next, when it reports that it handled back.
        if (_registrationClient != null && _registrationClient.onBackPressed()) {
            return;
        }

        Fragment content = getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // A container that still has something to go back to consumes the press.
        if (content instanceof FeatureContainerFragment && ((FeatureContainerFragment) content).goBack()) {
            return;
        }

        if (_drawer.isDrawerOpen(GravityCompat.START)) {
            _drawer.closeDrawer(GravityCompat.START);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        // No duplicate check: an interceptor added twice stays once after one remove.
        _backButtonInterceptors.add(interceptor);
    }

    @Override
    public void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        _backButtonInterceptors.remove(interceptor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button opens or closes the side menu.
        if (item.getItemId() == android.R.id.home) {
            toggleMenu();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Forwards the config to activities in this package, as FragmentContainerActivity does, so
     * they skip reloading it. Every start, from a feature or from a fragment, passes through here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // Nothing is forwarded before the config loads, and an extra the caller already set is
        // kept.
        if (_appConfig != null && !intent.hasExtra(APP_CONFIG)) {
            ComponentName component = intent.getComponent();
            // Implicit intents have no component and go unchanged, as do intents for other apps.
            if (component != null && component.getPackageName().equals(getPackageName())) {
                Bundle appConfigBundle = new Bundle(1);
                appConfigBundle.putParcelable(APP_CONFIG, _appConfig);

                // The config sits nested in a Bundle under the same key, so receivers read the
                // Bundle first.
                intent.putExtra(APP_CONFIG, appConfigBundle);
            }
        }

        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode)
            throws IntentSender.SendIntentException {
        // Started through the fragment, so the resolution's result comes back to that fragment.
        fragment.startIntentSenderForResult(exception.getResolution().getIntentSender(), requestCode,
                null, 0, 0, 0, null);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Lazy, so a caller gets the queue even before onCreate reaches its own set-up.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void shareItem(Shareable item) {
        // Created on first share and reused after that.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public String getStoreUrl() {
        // Null until a config with settings has loaded.
        return _appConfig == null || _appConfig.getSettings() == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType eventType, String... details) {
        // Events logged before the config loads are dropped.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, details);
        }
    }

    @Override
    public void showFeatureFragment(Feature f, Fragment fragment) {
        showInContentArea(fragment);
    }

    @Override
    public void showFeatureDialogFragment(Feature f, DialogFragment fragment) {
        // Shown as a dialog over everything, outside the content area's back stack.
        fragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment detailFragment) {
        showInContentArea(detailFragment);
    }

    @Nullable
    private static FeatureContainerFragment findContainerFragment(Fragment fragment) {
        // Starts at the parent, so the fragment itself is not checked even if it is a container.
        // Example: for a list inside a pager inside container C, the walk visits the pager, then
        // C, and returns C; with no container above, the topmost parent has no parent and null
        // comes back.
        Fragment parent = fragment != null ? fragment.getParentFragment() : null;
        if (parent != null) {
            return parent instanceof FeatureContainerFragment ? (FeatureContainerFragment) parent : findContainerFragment(parent);
        } else {
            return null;
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment fragment, Feature feature, Feature.DetailDisplayType displayType, Fragment detailFragment) {
        // An enclosing container shows the detail in its own area; without one it goes over the
        // content area.
        FeatureContainerFragment containerFragment = findContainerFragment(fragment);
        if (containerFragment != null) {
            containerFragment.showFeatureContentFragment(detailFragment, displayType);
        } else {
            showInContentArea(detailFragment);
        }
    }

    /**
     * Replaces the content area's fragment on the back stack, so back brings the previous one back.
     */
    private void showInContentArea(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Each shown fragment becomes a back-stack entry that back, or onMenuItemSelected's full
        // pop, undoes.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.mainContent, fragment);
        if (fragment instanceof FeatureContainerFragment) {
            fragmentTransaction.setPrimaryNavigationFragment(fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public int getContentAreaHeight() {
        View view = findViewById(R.id.mainContent);
        // 0 before the first layout pass gives the view a height.
        return view == null ? 0 : view.getHeight();
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        // Callers get an empty list, not null, before the config loads.
        return _appConfig == null ? new ArrayList<>(0) : _appConfig.getFeaturesOfType(type);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        return _appConfig == null ? new ArrayList<>(0) : _appConfig.getFeaturesWithParent(parentId);
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        // False until a config with settings has loaded.
        return _appConfig != null && _appConfig.getSettings() != null && _appConfig.getSettings().celsius;
    }

    @Nullable
    @Override
    public Api getApiOfType(Api.ApiType type) {
        return _appConfig == null ? null : _appConfig.getApiOfType(type);
    }

    @Override
    public boolean hasPushMessaging() {
        // Push counts as available through the config's analytics push or through the
        // application's own provider.
        return (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) ||
                (getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushManagerInterface.PushProvider.NONE);
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return (_analyticsUtil != null && _analyticsUtil.isLocalyticsPushEnabled(_sharedPreferences)) ||
                (getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).isPushMessagingEnabled());
    }

    @Override
    public void setPushMessagingEnabled(boolean pushEnabled) {
        // The analytics push takes precedence and the application is asked only without it; with
        // neither, the call does nothing.
        if (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) {
            Localytics.setLocalyticsPushEnabled(_sharedPreferences, pushEnabled);
        } else if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(pushEnabled);
        }
    }

    /**
     * The client that decides which features the user's level shows, when the config has one.
     */
    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public boolean isSplashAdComplete(Runnable onCompleteAction) {
        // No splash ad here: callers may go on at once, and the action is not kept for later.
        return true;
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener listener) {
        // ignore
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener listener) {
        // ignore
    }

    @Override
    public String getAdvertisingId(boolean restrictByOptOut) {
        if (getApplication() instanceof AdvertisingIdInterface) {
            // Null when the application does not implement AdvertisingIdInterface.
            return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(restrictByOptOut);
        } else {
            return null;
        }
    }

    @Override
    public void quit() {
        finish();
    }

    private void initializeVolley() {
        if (_requestQueue == null) {
            // The application must implement VolleyProvider; the cast fails otherwise.
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }

    // REGION: now-playing bar: shows the playing text of the last
    // NowPlayingBroadcast under the content; a tap shows the fragment the broadcast names.

    private NowPlayingBroadcast _nowPlaying;

    private void setUpNowPlayingBar() {
        // Added as the last child of the toolbar's parent.
        final ViewGroup column = (ViewGroup) _toolbar.getParent();
        final View bar = getLayoutInflater().inflate(R.layout.now_playing_bar, column, false);
        column.addView(bar);
        final TextView text = bar.findViewById(R.id.nowPlayingText);
        bar.setOnClickListener(v -> {
            // Until a broadcast arrives, or when it gives no fragment, a tap does nothing.
            Fragment fragment = _nowPlaying != null ? _nowPlaying.createFragment() : null;
            if (fragment != null) {
                showFeatureFragment(_nowPlaying.getFeature(), fragment);
            }
        });
        final NowPlayingBroadcast.NowPlayingBroadcastReceiver receiver = new NowPlayingBroadcast.NowPlayingBroadcastReceiver() {
            @Override
            public void onReceive(NowPlayingBroadcast playingBroadcast) {
                _nowPlaying = playingBroadcast;
                text.setText(playingBroadcast.getPlayingText());
                // Once shown, the bar stays visible; later broadcasts change only its text and
                // target.
                bar.setVisibility(View.VISIBLE);
            }
        };
        // Registered at creation and unregistered at ON_DESTROY below, so it spans the activity's
        // whole life.
        NowPlayingBroadcast.registerNowPlayingBroadcastReceiver(this, receiver);
        getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                NowPlayingBroadcast.unregisterNowPlayingBroadcastReceiver(this, receiver);
            }
        });
    }

    // REGION: registration: the loyalty club client the config's
    // RegistrationApi and Registration feature ask for, and the host side it calls.

    private void setUpRegistration() {
        // Ends an earlier session before a new config's client replaces it.
        if (_registrationClient != null) {
            _registrationClient.endSession();
            _registrationClient = null;
        }
        RegistrationApi api = _appConfig.getRegistrationApi();
        Registration feature = _appConfig.getRegistrationFeature();
        // Registration needs both the API settings and the feature; otherwise the client stays
        // null.
        if (api != null && feature != null) {
            Facebook facebook = _appConfig.getFacebookApi();
            if (facebook != null && facebook.getAppId() != null && !facebook.getAppId().isEmpty()) {
                FacebookSdk.setApplicationId(facebook.getAppId());
            }
            if (!FacebookSdk.isInitialized()) {
                // Reads the app id from the manifest unless the config's Facebook api set one.
                FacebookSdk.sdkInitialize(getApplicationContext());
            }
            _registrationClient = new TritonClient(this, this, feature, api.getPartnerName(), api.getSiteId(),
                    api.getSecret(), api.isShowOnLaunch());
            // android.R.id.content lets the client place its screens over the whole activity
            // content.
            _registrationClient.startSession(android.R.id.content);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_registrationClient != null) {
            // Every result is forwarded to the client after the activity's own handling.
            _registrationClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (_registrationClient != null) {
            // Ends the session together with the activity.
            _registrationClient.endSession();
        }
    }

    @Override
    public void onSessionStarted(boolean showLogin) {
        if (showLogin) {
            // The welcome screen goes in the same container as the session.
            _registrationClient.showWelcome(android.R.id.content);
        }
    }

    @Override
    public void loginStarted() {
        // Closes the menu so it does not sit over the login screens.
        _drawer.closeDrawers();
    }

    @Override
    public void loginFinished(boolean loggedIn) {
        // The menu follows the user level, through onUserLevelChanged.
    }

    @Override
    public void onUserLevelChanged() {
        if (_appConfig != null) {
            // A new level can show or hide features, so the menu is rebuilt from the refiltered
            // config.
            _appConfig.filterFeatures(_registrationClient);
            showMenu(_appConfig.getSettings());
        }
    }

    @Override
    public void onSessionError(String message) {
        // Once the state is saved, a fragment transaction would throw, so the message is dropped
        // then.
        if (!getSupportFragmentManager().isStateSaved()) {
            AlertDialogFragment.newInstance(message, false).show(getSupportFragmentManager(), "registration error");
        }
    }

    @Override
    public void showWebsite(String url, int foreground, int background) {
        // Opens the page in the content area, on the back stack.
        showInContentArea(WebLinkFragment.newInstance(url, background, foreground));
    }

    // REGION: weather: the weather panel above the menu, when the
    // config's settings turn it on; it refreshes each time the menu opens.

    private final DrawerLayout.DrawerListener _weatherOpener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
            // Each opening of the menu asks the weather panel to refresh.
            Fragment weather = getSupportFragmentManager().findFragmentById(R.id.mainWeather);
            if (weather instanceof WeatherFragment) {
                ((WeatherFragment) weather).onOpened();
            }
        }
    };

    private void showWeather(@Nullable AppConfig.Settings settings) {
        // Removed first so repeated calls never register it twice; it stays off while weather is
        // off.
        _drawer.removeDrawerListener(_weatherOpener);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment weather = fragmentManager.findFragmentById(R.id.mainWeather);
        if (settings == null || !settings.weather) {
            if (weather != null) {
                // With weather off, an existing panel, e.g. one restored after recreation, is
                // taken away.
                fragmentManager.beginTransaction().remove(weather).commit();
            }
            return;
        }
        // An existing panel is kept as it is; only a missing one is created, with the menu text
        // colour.
        if (weather == null) {
            int textColor = Color.WHITE;
            try {
                // E.g. "FFFFFF" gives white; anything unparsable falls back to white as well.
                textColor = Color.parseColor("#" + settings.menuText);
            } catch (IllegalArgumentException | NullPointerException e) {
                // keeps white, as the menu does
            }
            fragmentManager.beginTransaction()
                    .replace(R.id.mainWeather, WeatherFragment.newInstance(textColor, settings.celsius)).commit();
        }
        _drawer.addDrawerListener(_weatherOpener);
    }
}
