/*
 * Reads an ad slot's settings once in the constructor: a provider, looked up from the numeric
 * "provider" code through AdProvider, the "ad_unit" text and the "size" text. Selecting the
 * feature and placing it in a container both build a BannerAdFragment for this feature. On
 * selection the fragment goes to the host through showFeatureFragment; on the container path it is
 * returned for the caller to place.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.wallaby.BannerAdFragment;

import java.util.List;

/**
 * An ad slot: the configured ad unit of a provider, shown in a banner or content area.
 */
@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {
    // Sizes in the "width, height" text that DfpAd.getSize reports.
    public static final String AD_SIZE_300_250 = "300, 250";
    public static final String AD_SIZE_320_320 = "320, 320";

    /**
     * The codes 1, 2 and 3 are the values of the "provider" setting. getForValue maps a code back
     * to its constant through REVERSEMAP.
     */
    public enum AdProvider implements EnumConverter<AdProvider, Integer> {
        DFP(1),
        OPEN_X(2),
        TRITON(3);

        private static ReverseEnumMap<AdProvider, Integer> REVERSEMAP = new ReverseEnumMap<>(AdProvider.class);

        public static AdProvider getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        AdProvider(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    private final AdProvider _adProvider;
    private final String _adUnit;
    private final String _size;

    public BannerAd(int id, String name, DisplayType displayType, String userLevel,
                    List<String> deepLinks, String image, int order,
                    DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.BANNER_AD, displayType, userLevel, deepLinks,
                image, order, detailDisplayType, parent, settings);
        // A missing or non-numeric "provider" reads as 0, which is none of the codes 1 to 3.
        _adProvider = AdProvider.getForValue(getSettingInt("provider"));
        _adUnit = getSettingString("ad_unit");
        // A missing "size" key, or one holding an object or array, leaves null here.
        _size = getSettingString("size");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        fsi.showFeatureFragment(this, BannerAdFragment.newInstance(this));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean embedded) {
        return BannerAdFragment.newInstance(this);
    }

    public AdProvider getAdProvider() {
        return _adProvider;
    }

    public String getAdUnit() {
        return _adUnit;
    }

    /**
     * The ad size as "width, height" text (AD_SIZE_*), or null for a standard banner.
     */
    public String getSize() {
        return _size;
    }
}
