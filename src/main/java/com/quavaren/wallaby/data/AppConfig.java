/*
 * Holds the app configuration fetched as JSON: the feature list, the API entries, display settings
 * and a status code. AppConfigRequest parses the network response with custom feature and API
 * deserializers, drops unwanted entries and sorts the features. filterFeatures then builds the
 * visible subset, which the feature lookups prefer, falling back to the full list while no subset
 * exists. The whole config, including the nested Settings, can pass through a Parcel, but the
 * visible subset is not written, so a restored config uses the full list until filterFeatures runs
 * again.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.api.UnknownApi;
import com.quavaren.wallaby.auto.AutoSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.volley.GsonAuthRequest;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This is the main application config
 */
public class AppConfig implements Parcelable {
    /**
     * Full feature list as parsed; on the network path it has already been cleaned and sorted.
     */
    private ArrayList<Feature> _features;
    /**
     * Visible subset built by filterFeatures and null until that first call; every feature lookup
     * below except getRegistrationFeature reads it in preference to _features.
     */
    private List<Feature> _filteredFeatures;
    /**
     * API entries, which are parceled as one JSON string rather than as parcelables.
     */
    private ArrayList<Api> _apis;
    private Settings _settings;
    private int _status;

    public int getStatus() {
        return _status;
    }

    public Settings getSettings() {
        return _settings;
    }

    /**
     * Rebuilds the visible subset in place, reusing the existing list. Without a registration
     * client, only features with an empty user level pass. With a client, the client decides for
     * each feature. A config without features leaves the subset empty.
     */
    public void filterFeatures(RegistrationClient registrationClient) {
        if (_filteredFeatures == null) {
            _filteredFeatures = new ArrayList<>(_features != null ? _features.size() : 0);
        } else {
            _filteredFeatures.clear();
        }

        // The subset is created or cleared before this return, so later lookups see an empty list
        // rather than falling back to the full list.
        if (_features == null) return;

        for (Feature f : _features) {
            // && binds tighter than ||, so this reads as two cases: no client and a null or empty
            // user level, or a client that approves the feature. A feature with a user level set
            // is hidden whenever no client is given.
            if (registrationClient == null && TextUtils.isEmpty(f.getUserLevel()) ||
                    registrationClient != null && registrationClient.isFeatureAvailable(f)) {
                _filteredFeatures.add(f);
            }
        }
    }

    /**
     * Returns the first HOME_SCREEN feature in list order, which on the network path is sorted
     * order, or null when none is visible.
     */
    public Feature getHomeFeature() {
        final List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;
        if (features != null) {
            for (Feature f : features) {
                if (f.getDisplayType() == Feature.DisplayType.HOME_SCREEN)
                    return f;
            }
        }
        return null;
    }

    /**
     * Becomes true at the first visible audio player with a stream whose preroll reports the flag,
     * or at the first visible audio RSS feed carrying those settings; players without streams and
     * streams without a preroll are skipped.
     */
    public boolean isInstreamaticEnabled() {
        final List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;
        if (features != null) {
            for (Feature f : features) {
                if (f instanceof AudioPlayer) {
                    List<Stream> streams = ((AudioPlayer) f).getStreams();
                    if (streams != null) {
                        for (Stream s : streams) {
                            if (s.getPreroll() != null && s.getPreroll().isInstreamatic())
                                return true;
                        }
                    }
                } else if (f instanceof AudioRssFeed) {
                    AudioRssFeed audioRssFeed = (AudioRssFeed) f;
                    if (audioRssFeed.getInstreamaticSettings() != null)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Always returns a new list, empty when no features are known, so callers can modify it
     * without touching the config.
     */
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type) {
        final List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;
        if (features == null) {
            return new ArrayList<>(0);
        } else {
            ArrayList<Feature> typeFeatures = new ArrayList<>(features.size());
            for (Feature f : features) {
                if (f.getType() == type) {
                    typeFeatures.add(f);
                }
            }
            return typeFeatures;
        }
    }

    /**
     * Matches on the parent id and returns a new list, just as getFeaturesOfType does.
     */
    public ArrayList<Feature> getFeaturesWithParent(final int parentId) {
        final List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;
        if (features == null) {
            return new ArrayList<>(0);
        } else {
            ArrayList<Feature> parentFeatures = new ArrayList<>(features.size());
            for (Feature f : features) {
                if (f.getParent() == parentId) {
                    parentFeatures.add(f);
                }
            }
            return parentFeatures;
        }
    }

    /**
     * Returns the first feature, in list order, whose deep-link check accepts the link, or null
     * when none does.
     */
    public Feature getFeatureForLink(final String link) {
        final List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;
        if (features != null) {
            for (Feature f : features) {
                if (f.isDeepLink(link))
                    return f;
            }
        }
        return null;
    }

    /**
     * Home screen features also count as menu entries, so both display types are collected,
     * keeping list order.
     */
    public ArrayList<Feature> getMenuItems() {
        final List<Feature> features = _filteredFeatures != null ? _filteredFeatures : _features;
        if (features == null) {
            return new ArrayList<>(0);
        } else {
            ArrayList<Feature> menuItems = new ArrayList<>(features.size());
            for (Feature f : features) {
                if (f.getDisplayType() == Feature.DisplayType.MENU_ITEM ||
                        f.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                    menuItems.add(f);
                }
            }
            return menuItems;
        }
    }

    /**
     * Searches the full list rather than the visible subset, so the registration feature is found
     * even when filtering hides it.
     */
    public Registration getRegistrationFeature() {
        if (_features != null) {
            for (Feature f : _features) {
                if (f instanceof Registration)
                    return (Registration) f;
            }
        }
        return null;
    }

    public ArrayList<Api> getApis() {
        return _apis;
    }

    /**
     * Returns the first API of the given type, or null; the typed getters below do the same by
     * class.
     */
    public Api getApiOfType(Api.ApiType type) {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api.getType() == type)
                    return api;
            }
        }
        return null;
    }

    public Facebook getFacebookApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof Facebook)
                    return (Facebook) api;
            }
        }
        return null;
    }

    public Twitter getTwitterApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof Twitter)
                    return (Twitter) api;
            }
        }
        return null;
    }

    public RegistrationApi getRegistrationApi() {
        if (_apis != null) {
            for (Api api : _apis) {
                if (api instanceof RegistrationApi)
                    return (RegistrationApi) api;
            }
        }
        return null;
    }

    public AutoSettings getAutoSettings() {
        // Null when no settings were parsed or parceled.
        return _settings != null ? _settings.auto : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in CREATOR: status, settings, features, then
        // the APIs as JSON text.
        dest.writeInt(_status);
        dest.writeParcelable(_settings, flags);
        dest.writeTypedList(_features);
        dest.writeString(Api.toJsonString(_apis));
    }

    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel source) {
            // _filteredFeatures stays null here, so lookups on a restored config use the full
            // list.
            AppConfig config = new AppConfig();
            config._status = source.readInt();
            config._settings = source.readParcelable(AppConfig.class.getClassLoader());
            // Features are rebuilt through Feature.CREATOR, the counterpart of writeTypedList.
            config._features = source.createTypedArrayList(Feature.CREATOR);
            config._apis = Api.fromJsonString(source.readString());
            return config;
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    @Override
    public int hashCode() {
        // Derived from APIs, features, settings and status; like equals, it ignores the visible
        // subset.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_apis == null) ? 0 : _apis.hashCode());
        result = prime * result
                + ((_features == null) ? 0 : _features.hashCode());
        result = prime * result
                + ((_settings == null) ? 0 : _settings.hashCode());
        result = prime * result + _status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppConfig other = (AppConfig) obj;
        // Lists compare element by element in order; the size check only exits early, before that
        // walk.
        if (_apis == null) {
            if (other._apis != null)
                return false;
        } else if (other._apis == null || _apis.size() != other._apis.size() || !_apis.equals(other._apis))
            return false;
        if (_features == null) {
            if (other._features != null)
                return false;
        } else if (other._features == null || _features.size() != other._features.size()
                || !_features.equals(other._features))
            return false;
        if (_settings == null) {
            if (other._settings != null)
                return false;
        } else if (!_settings.equals(other._settings))
            return false;
        if (_status != other._status)
            return false;
        return true;
    }

    /**
     * Removes banner ads whose provider is OPEN_X; removing through the iterator avoids the
     * ConcurrentModificationException that a for-each loop would raise.
     */
    private void cleanOpenX() {
        if (_features == null || _features.isEmpty()) {
            return;
        }

        Iterator<Feature> iter = _features.iterator();
        while (iter.hasNext()) {
            Feature f = iter.next();
            if (f instanceof BannerAd && ((BannerAd) f).getAdProvider() == BannerAd.AdProvider.OPEN_X) {
                iter.remove();
            }
        }
    }

    /**
     * Drops every UnknownApi entry, so getApis and the API lookups never return one.
     */
    private void cleanApis() {
        if (_apis == null || _apis.isEmpty()) {
            return;
        }

        Iterator<Api> iter = _apis.iterator();
        while (iter.hasNext()) {
            Api api = iter.next();
            if (api instanceof UnknownApi) {
                iter.remove();
            }
        }
    }

    /**
     * Request used for app config
     */
    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {
        public AppConfigRequest(String url, AuthRequest.AuthInfo authinfo,
                Response.Listener<AppConfig> listener, Response.ErrorListener errorListener) {
            // Issues a GET with no body and hands the Feature and Api deserializers to the Gson
            // request, so it can build those entries from the response.
            super(AppConfig.class, Arrays.asList(new GsonCustomDeserializer[]{new Feature.FeatureDeserializer(),
                    new Api.ApiGsonConverter()}), authinfo, Method.GET, url,
                    null, listener, errorListener);
        }

        /**
         * Parses the cached response for this URL without using the network. It calls the base
         * parse directly, so OpenX banners and unknown APIs are not removed on this path; only the
         * features, if any, are sorted. Returns null when nothing is cached or parsing gives no
         * result.
         */
        public AppConfig loadFromCache(final Cache cache) {
            // The cache is keyed by this request's URL, so only a response stored earlier for the
            // same URL is found.
            Cache.Entry feedCache = cache.get(getUrl());
            if (feedCache != null) {
                // Wraps the cached bytes and headers as a response, so the same Gson parsing runs
                // without a network call.
                AppConfig newInfo = super.parseNetworkResponse(new NetworkResponse(feedCache.data,
                        feedCache.responseHeaders)).result;
                if (newInfo != null) {
                    if (newInfo._features != null) Collections.sort(newInfo._features);
                    return newInfo;
                }
            }
            return null;
        }

        @Override
        protected Response<AppConfig> parseNetworkResponse(
                NetworkResponse response) {
            // Cleanup and sorting run only when parsing produced a feature list, so a config
            // without features also keeps any unknown APIs.
            Response<AppConfig> conf = super.parseNetworkResponse(response);

            if (conf.result != null && conf.result._features != null) {
                conf.result.cleanOpenX();
                conf.result.cleanApis();
                // Sorting runs after the removals, so only the kept features are ordered, using
                // Feature's natural order.
                Collections.sort(conf.result._features);
            }

            return conf;
        }
    }

    /**
     * Display and behavior settings carried inside the config and parceled field by field in a
     * fixed order.
     */
    public static class Settings implements Parcelable {
        public String header;
        public String logo;
        public String menuColor;
        public String menuText;
        public boolean menuLight;
        public String mainColor;
        public String mainText;
        public boolean mainLight;
        public boolean weather;
        public String storeUrl;
        public boolean celsius;
        public boolean sleepTimer;
        public AutoSettings auto;
        public SplashAdSettings splashAd;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(header);
            dest.writeString(logo);
            dest.writeString(menuColor);
            dest.writeString(menuText);
            // Booleans travel as single bytes, 1 or 0; CREATOR reads them back with == 1, so any
            // other byte reads as false.
            dest.writeByte((byte)(menuLight ? 1 : 0));
            dest.writeString(mainColor);
            dest.writeString(mainText);
            dest.writeByte((byte)(mainLight ? 1 : 0));
            dest.writeByte((byte)(weather ? 1 : 0));
            dest.writeString(storeUrl);
            dest.writeByte((byte)(celsius ? 1 : 0));
            dest.writeByte((byte)(sleepTimer ? 1 : 0));
            // auto and splashAd are nested parcelables and may be null.
            dest.writeParcelable(auto, flags);
            dest.writeParcelable(splashAd, flags);
        }

        public static final Creator<Settings> CREATOR = new Creator<Settings>() {
            @Override
            public Settings createFromParcel(Parcel source) {
                // Reads every field in the exact order writeToParcel writes it; reordering either
                // side shifts all later reads.
                Settings settings = new Settings();
                settings.header = source.readString();
                settings.logo = source.readString();
                settings.menuColor = source.readString();
                settings.menuText = source.readString();
                settings.menuLight = source.readByte() == 1;
                settings.mainColor = source.readString();
                settings.mainText = source.readString();
                settings.mainLight = source.readByte() == 1;
                settings.weather = source.readByte() == 1;
                settings.storeUrl = source.readString();
                settings.celsius = source.readByte() == 1;
                settings.sleepTimer = source.readByte() == 1;
                // Nested settings are resolved with this class's class loader.
                settings.auto = source.readParcelable(AppConfig.class.getClassLoader());
                settings.splashAd = source.readParcelable(AppConfig.class.getClassLoader());
                return settings;
            }

            @Override
            public Settings[] newArray(int size) {
                return new Settings[size];
            }
        };

        @Override
        public int hashCode() {
            // Null strings and a null auto add 0, and each boolean adds 1231 when true and 1237
            // when false; the running result is multiplied by 31 before each step.
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((auto == null) ? 0 : auto.hashCode());
            result = prime * result + ((header == null) ? 0 : header.hashCode());
            result = prime * result + ((logo == null) ? 0 : logo.hashCode());
            result = prime * result
                    + ((mainColor == null) ? 0 : mainColor.hashCode());
            result = prime * result + (mainLight ? 1231 : 1237);
            result = prime * result + ((mainText == null) ? 0 : mainText.hashCode());
            result = prime * result
                    + ((menuColor == null) ? 0 : menuColor.hashCode());
            result = prime * result + (menuLight ? 1231 : 1237);
            result = prime * result + ((menuText == null) ? 0 : menuText.hashCode());
            result = prime * result + ((storeUrl == null) ? 0 : storeUrl.hashCode());
            result = prime * result + (weather ? 1231 : 1237);
            result = prime * result + (celsius ? 1231 : 1237);
            result = prime * result + (sleepTimer ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Fields compare pairwise, with null equal only to null; the order of the checks only
            // affects how soon a mismatch returns.
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Settings other = (Settings) obj;
            if (auto == null) {
                if (other.auto != null)
                    return false;
            } else if (!auto.equals(other.auto))
                return false;
            if (header == null) {
                if (other.header != null)
                    return false;
            } else if (!header.equals(other.header))
                return false;
            if (logo == null) {
                if (other.logo != null)
                    return false;
            } else if (!logo.equals(other.logo))
                return false;
            if (mainColor == null) {
                if (other.mainColor != null)
                    return false;
            } else if (!mainColor.equals(other.mainColor))
                return false;
            if (mainLight != other.mainLight)
                return false;
            if (mainText == null) {
                if (other.mainText != null)
                    return false;
            } else if (!mainText.equals(other.mainText))
                return false;
            if (menuColor == null) {
                if (other.menuColor != null)
                    return false;
            } else if (!menuColor.equals(other.menuColor))
                return false;
            if (menuLight != other.menuLight)
                return false;
            if (menuText == null) {
                if (other.menuText != null)
                    return false;
            } else if (!menuText.equals(other.menuText))
                return false;
            if (storeUrl == null) {
                if (other.storeUrl != null)
                    return false;
            } else if (!storeUrl.equals(other.storeUrl))
                return false;
            if (weather != other.weather)
                return false;
            if (celsius != other.celsius)
                return false;
            if (sleepTimer != other.sleepTimer)
                return false;
            return true;
        }
    }
}
