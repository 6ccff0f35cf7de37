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

    public ScrollingContainer(int id, String analytics, DisplayType displayType, String title,
                              List<String> searchTermsList, String imageUrl, int viewable,
                              DetailDisplayType detailDisplayType, int embeddedParentId, JsonObject settings) {
        super(id, analytics, FeatureType.SCROLLING_CONTAINER, displayType, title, searchTermsList,
                imageUrl, viewable, detailDisplayType, embeddedParentId, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, prepareFragment(fsi));
        } else {
            Log.e(ScrollingContainer.class.getSimpleName(),
                    "Scrolling Container Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isDisabled) {
        return prepareFragment(fsi);
    }

    private ScrollingContainerFragment prepareFragment(FeatureSupportInterface fsi) {
        return ScrollingContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id));
    }
}
