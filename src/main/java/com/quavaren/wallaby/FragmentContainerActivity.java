/*
 * Hosts one fragment, named by class in the launching intent, under a toolbar, and serves it and
 * later fragments with the application's Volley objects, sharing, analytics events and lookups
 * into an optional AppConfig. onCreate reads the AppConfig from saved state or from a bundle
 * extra, builds analytics and configures the toolbar. On first creation only, it builds the named
 * fragment reflectively and adds it. startActivityFromFragment passes the AppConfig on to
 * activities in this package, and onSaveInstanceState keeps it across recreation. Feature
 * fragments are stacked in the same container view, or handed to an enclosing
 * FeatureContainerFragment when the requesting fragment has one.
 */
package com.quavaren.wallaby;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

public class FragmentContainerActivity extends AppCompatActivity implements VolleyProvider,
        ShareProvider, EventTrackerInterface, FeatureSupportInterface {
    /**
     * Used three ways: as the intent extra key holding a nested Bundle, as the key inside that
     * Bundle, and as the saved-state key.
     */
    private static final String APP_CONFIG = "com.quavaren.wallaby.APP_CONFIG";
    /**
     * These two keys have the same values as in FullscreenFragmentContainerActivity, so both read
     * intents built the same way.
     */
    private static final String FRAGMENT_CLASS = "com.quavaren.wallaby.fragmentClass";
    private static final String FRAGMENT_ARGS = "com.quavaren.wallaby.fragmentArgs";

    /**
     * Both Volley objects come from the application, which must implement VolleyProvider or the
     * cast in initializeVolley throws ClassCastException.
     */
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private AnalyticsUtil _analyticsUtil;

    private SharedPreferences _sharedPreferences;

    /**
     * Null when the activity is launched without the config extra; the lookup methods below then
     * return empty lists, null or false.
     */
    private AppConfig _appConfig;
    private Toolbar _toolbar;

    /**
     * Created on the first shareItem call.
     */
    private ShareUtil _shareUtil;

    /**
     * The fragment class must be a Fragment subclass with a public no-argument constructor, since
     * onCreate instantiates it reflectively. Null args leave the fragment without arguments.
     */
    public static Intent createIntent(Context context,
                                      String fragmentClassName,
                                      Bundle fragmentArgs) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra(FRAGMENT_CLASS, fragmentClassName);
        intent.putExtra(FRAGMENT_ARGS, fragmentArgs);
        return intent;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        
        // The toolbar must be set as the action bar before configureActionBar styles it.
        _toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);

        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Runs before configureActionBar, because the toolbar configuration receives _imageLoader.
        initializeVolley();
        
        // On recreation the fragment manager restores the hosted fragments itself, so only the
        // config, analytics and toolbar are rebuilt here.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable(APP_CONFIG);
            _analyticsUtil = new AnalyticsUtil(this, _appConfig);
            _analyticsUtil.initialize(_sharedPreferences, false);
            initializeApis();
            configureActionBar();
        } else {
            Intent intent = getIntent();

            // startActivityFromFragment stores the config in this form: a Bundle under APP_CONFIG
            // that holds the Parcelable under the same key.
            Bundle appConfigBundle = intent.getBundleExtra(APP_CONFIG);
            if (appConfigBundle != null) {
                // Without the app's class loader the Bundle could not unmarshal the AppConfig
                // Parcelable.
                appConfigBundle.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = appConfigBundle.getParcelable(APP_CONFIG);

                _analyticsUtil = new AnalyticsUtil(this, _appConfig);
                _analyticsUtil.initialize(_sharedPreferences, false);
            }

            initializeApis();
            configureActionBar();

            // The check comes after the toolbar is configured; a missing name throws and the
            // activity fails to start.
            if (!intent.hasExtra(FRAGMENT_CLASS)) {
                throw new RuntimeException("Missing fragment class name.");
            }

            // Instantiate the requested fragment by class name
            try {
                // asSubclass throws an uncaught ClassCastException when the named class is not a
                // Fragment.
                Class<? extends Fragment> fragmentClass = (Class.forName(intent.getStringExtra(FRAGMENT_CLASS))
                        .asSubclass(Fragment.class));

                // Needs an accessible no-argument constructor; the reflective failures are
                // rethrown below as RuntimeExceptions with a cause.
                Fragment fragment = fragmentClass.newInstance();
                Bundle fragmentArgs = intent.getBundleExtra(FRAGMENT_ARGS);
                // createIntent stores null args as an extra too, so the bundle itself is checked.
                if (fragmentArgs != null) {
                    // This writes into the bundle taken from the intent; a fragment started
                    // without args gets no arguments and so no flag.
                    fragmentArgs.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                    fragment.setArguments(fragmentArgs);
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Every fragment this activity adds, first or stacked, goes into this same
                // container view.
                fragmentTransaction.add(R.id.fragmentContainerContainer, fragment);
                if (fragment instanceof FeatureContainerFragment) {
                    // As primary navigation fragment, its child fragment manager gets the first
                    // chance to pop back-stack entries.
                    fragmentTransaction.setPrimaryNavigationFragment(fragment);
                }
                fragmentTransaction.commit();
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to instantiate fragment", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Default constructor not public", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find fragment class: " +
                        intent.getStringExtra(FRAGMENT_CLASS), e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_analyticsUtil != null) {
            _analyticsUtil.onResume(_sharedPreferences);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null; the recreation branch of onCreate then restores a null config.
        outState.putParcelable(APP_CONFIG, _appConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels only requests tagged with this activity; requests with other tags keep running.
        _requestQueue.cancelAll(this);
        if (_analyticsUtil != null) {
            _analyticsUtil.onStop();
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        // Adds the config only when the caller has not set one, and only for explicit intents
        // aimed at this app's package; implicit intents and other apps' activities are left as
        // they are.
        if (!intent.hasExtra(APP_CONFIG)) {
            ComponentName component = intent.getComponent();
            if (component != null && component.getPackageName().equals(getPackageName())) {
                // Wrapped in a one-entry Bundle because onCreate reads the extra with
                // getBundleExtra.
                Bundle appConfigBundle = new Bundle(1);
                appConfigBundle.putParcelable(APP_CONFIG, _appConfig);

                intent.putExtra(APP_CONFIG, appConfigBundle);
            }
        }

        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button behaves like Back, so it pops stacked feature fragments before the
        // activity finishes.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Each Volley getter initializes lazily, so a call that comes before onCreate still gets
        // the application's objects.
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
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public String getStoreUrl() {
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType eventType, String... details) {
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, details);
        }
    }

    /**
     * The fragment is added, not replaced, so the previous one stays underneath; Back pops this
     * transaction and shows it again.
     */
    @Override
    public void showFeatureFragment(Feature f, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.fragmentContainerContainer, fragment);
        if (fragment instanceof FeatureContainerFragment) {
            fragmentTransaction.setPrimaryNavigationFragment(fragment);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void showFeatureDialogFragment(Feature f, DialogFragment fragment) {
        // Shown with the tag "dialog feature" and not placed on the back stack by this code.
        fragment.show(getSupportFragmentManager(), "dialog feature");
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment detailFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(R.id.fragmentContainerContainer, detailFragment);
        if (detailFragment instanceof FeatureContainerFragment) {
            fragmentTransaction.setPrimaryNavigationFragment(detailFragment);
        }
        fragmentTransaction.commit();
    }

    @Nullable
    private static FeatureContainerFragment findContainerFragment(Fragment fragment) {
        Fragment parent = fragment != null ? fragment.getParentFragment() : null;
        if (parent != null) {
            Log.d(FragmentContainerActivity.class.getSimpleName(), "findContainerFragment checking " + parent.getClass().getSimpleName());
            return parent instanceof FeatureContainerFragment ? (FeatureContainerFragment) parent : findContainerFragment(parent);
        } else {
            return null;
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment fragment, Feature feature, Feature.DetailDisplayType displayType, Fragment detailFragment) {
        // An enclosing container shows the detail inside itself; otherwise it is stacked at
        // activity level the same way as showFeatureFragment.
        FeatureContainerFragment containerFragment = findContainerFragment(fragment);
        if (containerFragment != null) {
            Log.d(FragmentContainerActivity.class.getSimpleName(), "showFeatureContentFragment using found container " + containerFragment.getClass().getSimpleName());
            containerFragment.showFeatureContentFragment(detailFragment, displayType);
        } else {
            Log.d(FragmentContainerActivity.class.getSimpleName(), "showFeatureContentFragment with no container fragment");
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.add(R.id.fragmentContainerContainer, detailFragment);
            if (detailFragment instanceof FeatureContainerFragment) {
                fragmentTransaction.setPrimaryNavigationFragment(detailFragment);
            }
            fragmentTransaction.commit();
        }
    }

    @Override
    public int getContentAreaHeight() {
        View view = findViewById(R.id.fragmentContainerContainer);
        // getHeight is 0 until layout has run, so early callers also get 0.
        return view == null ? 0 : view.getHeight();
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        // Returns an empty list rather than null when there is no config.
        return _appConfig == null ? new ArrayList<>(0) : _appConfig.getFeaturesOfType(type);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        return _appConfig == null ? new ArrayList<>(0) : _appConfig.getFeaturesWithParent(parentId);
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    @Nullable
    @Override
    public Api getApiOfType(Api.ApiType type) {
        return _appConfig == null ? null : _appConfig.getApiOfType(type);
    }

    @Override
    public boolean hasPushMessaging() {
        // True when either analytics push is available or the application reports a push provider
        // other than NONE.
        return (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) ||
                ((getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushManagerInterface.PushProvider.NONE));
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return (_analyticsUtil != null && _analyticsUtil.isLocalyticsPushEnabled(_sharedPreferences)) ||
                ((getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).isPushMessagingEnabled()));
    }

    @Override
    public void setPushMessagingEnabled(boolean pushEnabled) {
        // Analytics push takes precedence; the application's setting is changed only when
        // analytics has no push, and nothing changes when neither applies.
        if (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) {
            Localytics.setLocalyticsPushEnabled(_sharedPreferences, pushEnabled);
        } else if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(pushEnabled);
        }
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return null;
    }

    @Override
    public boolean isSplashAdComplete(Runnable onCompleteAction) {
        // Always reports complete and never runs onCompleteAction.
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
        // Null unless the application implements AdvertisingIdInterface.
        if (getApplication() instanceof AdvertisingIdInterface) {
            return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(restrictByOptOut);
        } else {
            return null;
        }
    }

    @Override
    public void quit() {
        finish();
    }

    private void initializeApis() {
        if (_appConfig == null) {
            if (_sharedPreferences.contains("apis")) {
                String apiString = _sharedPreferences.getString("apis", "");
                for (Api api : Api.fromJsonString(apiString)) {
                    if (api instanceof Twitter) {
                        break;
                    }
                }
            }
        } else {
            _appConfig.getTwitterApi();
        }
    }

    /**
     * Styles the toolbar from the config settings when present, otherwise from the stored shared
     * preferences.
     */
    private void configureActionBar() {
        if (_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, settings);
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
    }

    private void initializeVolley() {
        // Fetches each object only while it is still null, so repeated calls are cheap.
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }
}
