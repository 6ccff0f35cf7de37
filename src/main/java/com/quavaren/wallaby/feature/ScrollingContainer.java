/*
 * Builds the screen for a container whose child features scroll together. Both entry points build
 * one fragment from this feature and from the features that the support interface reports as
 * having this id as their parent. Selection shows that fragment through the support interface
 * unless the detail display type is external.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.List;

/**
 * Container whose child features (banners, content, inline and date-merged lists) scroll together
 * in one screen.
 */
@SuppressLint("ParcelCreator")
public class ScrollingContainer extends Feature {

    public ScrollingContainer(int id, String name, DisplayType displayType, String userLevel,
                              List<String> deepLinks, String image, int order,
                              DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SCROLLING_CONTAINER, displayType, userLevel, deepLinks,
                image, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // With the external detail display type nothing is shown, and the error log entry is the
        // only result of the selection.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, prepareFragment(fsi));
        } else {
            Log.e(ScrollingContainer.class.getSimpleName(),
                    "Scrolling Container Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean embedded) {
        // Unlike onSelected, this path makes no detail display check and ignores embedded, so the
        // same fragment is built either way.
        return prepareFragment(fsi);
    }

    private ScrollingContainerFragment prepareFragment(FeatureSupportInterface fsi) {
        return ScrollingContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id));
    }
}
