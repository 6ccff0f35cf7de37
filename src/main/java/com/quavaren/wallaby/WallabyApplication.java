/*
 * Sets up push messaging and analytics when the process starts, and holds process-wide state for
 * the rest of the app: a Volley request queue and image loader, the advertising ID info, audio
 * feed items and a first-launch flag. The push preference lives in the "settings" preferences.
 * onCreate reads it, isPushMessagingEnabled returns it, and setPushMessagingEnabled writes it and
 * also passes it to Urban Airship when that provider is active. The queue and image loader are
 * built on first request, and the image loader builds the queue if it does not exist yet.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.localytics.android.Localytics;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.AirshipNotificationProvider;
import com.urbanairship.push.notifications.NotificationArguments;

import java.util.ArrayList;

public class WallabyApplication extends MultiDexApplication implements PushManagerInterface,
	    AdvertisingIdInterface, VolleyProvider {
    private AdvertisingIdClient.Info _advertisingIdInfo;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    /**
     * Stays NONE unless the Urban Airship config passes validation in onCreate.
     */
    private PushProvider _pushProvider = PushProvider.NONE;
    private ArrayList<FeedItem> _audioRssFeedItems;
    private boolean _freshLaunch = true;

    @Override
    public void onCreate() {
    	super.onCreate();
    
    	SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
		// Push defaults to enabled when the user has never changed the setting.
		boolean pushEnabled = prefs.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
		// getIdentifier returns 0 when no such string resource exists, and that 0 is what skips
		// Localytics further down.
		int localyticsAppKey = getResources().getIdentifier("settings_localytics_app_key",
    		"string", getPackageName());

    	try {
    		AirshipConfigOptions.Builder builder = new AirshipConfigOptions.Builder();
    		builder.applyDefaultProperties(this);

			AirshipConfigOptions options = builder.build();
			// validate throws IllegalArgumentException for an incomplete config. The catch below
			// logs it, so the provider stays NONE and the app runs without push.
			options.validate();

			// Set before takeOff, so setPushMessagingEnabled forwards changes to the push manager
			// from now on.
			_pushProvider = PushProvider.URBAN_AIRSHIP;

			// The callback runs once the airship instance is ready. It applies the stored
			// preference and installs the notification provider that adds the launcher icon.
			UAirship.takeOff(this, options, airship -> {
				PushManager pushManager = airship.getPushManager();
				pushManager.setUserNotificationsEnabled(pushEnabled);
				pushManager.setNotificationProvider(new CustomNotificationFactory(this, options));
				Log.d(WallabyApplication.class.getSimpleName(), "Urban Airship Channel ID: " +
						pushManager.getChannelId());
			});
    	} catch (IllegalArgumentException e) {
    		Log.d(WallabyApplication.class.getSimpleName(), "No Urban Airship: " + e.getMessage());
    	}

    	if (localyticsAppKey != 0) {
			Localytics.integrate(this);
    	}
    }

	private static class CustomNotificationFactory extends AirshipNotificationProvider {
		CustomNotificationFactory(Context context, AirshipConfigOptions configOptions) {
			super(context, configOptions);
		}

		@Override
		protected NotificationCompat.Builder onExtendBuilder(Context context,
				 						NotificationCompat.Builder builder, NotificationArguments arg) {
			// Calls super first so the default notification fields are filled in, then sets the
			// large icon over them.
			super.onExtendBuilder(context, builder, arg);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
																R.drawable.ic_launcher));
			return builder;
		}
	}

    @Override
	public PushProvider getPushMessagingProvider() {
    	return _pushProvider;
	}

	@Override
	public boolean isPushMessagingEnabled() {
		return getSharedPreferences("settings", MODE_PRIVATE)
			.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
	}

	@Override
	public void setPushMessagingEnabled(boolean enable) {
		// With no Urban Airship provider, only the stored preference changes.
		if (_pushProvider == PushProvider.URBAN_AIRSHIP) {
			UAirship.shared(airship -> airship.getPushManager().setUserNotificationsEnabled(enable));
		}

		// apply writes in the background. The value is read back by isPushMessagingEnabled and by
		// the next onCreate.
		getSharedPreferences("settings", MODE_PRIVATE)
			.edit()
			.putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", enable)
			.apply();
	}

	@Override
	public void setAdvertisingIdInfo(AdvertisingIdClient.Info info) {
		_advertisingIdInfo = info;
	}

	@Override
	public String getAdvertisingId(boolean restrictByOptOut) {
		String id = null;
		if (_advertisingIdInfo != null) {
			// Example: with restrictByOptOut true and limit-ad-tracking on, id stays null. With
			// restrictByOptOut false, the ID is returned either way.
			if (!restrictByOptOut || !_advertisingIdInfo.isLimitAdTrackingEnabled())
			id = _advertisingIdInfo.getId();
		}

		return id;
	}

	@Override
	public RequestQueue getRequestQueue() {
		if (_requestQueue == null) {
			// Created on first call and reused after that.
			_requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
		}

		return _requestQueue;
	}

	@Override
	public ImageLoader getImageLoader() {
		if (_imageLoader == null) {
			// Calls getRequestQueue so the shared queue exists before the loader is built on it.
			_imageLoader = new CacheImageLoader(getRequestQueue(),
					QuavaRenVolley.getSharedImageCache());
		}

		return _imageLoader;
	}

	public ArrayList<FeedItem> getAudioRssFeedItems() {
		return _audioRssFeedItems;
	}

	public void setAudioRssFeedItems(ArrayList<FeedItem> audioRssFeedItems) {
		this._audioRssFeedItems = audioRssFeedItems;
	}

	/**
	 * Returns true only the first time it is called in this application process
	 * @return {@code true} on the first call, {@code false} on every later call
	 */
	boolean isFreshLaunch() {
		// Example: the first call returns true and clears the flag, and every later call returns
		// false.
		boolean result = _freshLaunch;
		if (_freshLaunch) {
			_freshLaunch = false;
		}

		return result;
	}
}
