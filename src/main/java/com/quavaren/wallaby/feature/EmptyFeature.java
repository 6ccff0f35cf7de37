package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * A feature with no screen of its own: selecting it does something (dial, text), and in a
 * container it shows as a placeholder that selects it.
 */
@SuppressLint("ParcelCreator")
public abstract class EmptyFeature extends Feature {

    /**
     * Each subclass passes its own FeatureType and decides in onSelected what selecting it does.
     */
    protected EmptyFeature(int id, String name, FeatureType type, DisplayType displayType, String userLevel,
                           List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType,
                           int parent, JsonObject settings) {
        super(id, name, type, displayType, userLevel, deepLinks, image, order, detailDisplayType,
                parent, settings);
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean embedded) {
        // The embedded flag is ignored. The placeholder is the same either way, and tapping it
        // selects the feature.
        return EmptyFeatureFragment.newInstance(this);
    }
}
