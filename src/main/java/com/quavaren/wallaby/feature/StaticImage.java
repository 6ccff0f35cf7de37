/*
 * Holds one image feature read from its settings object. The constructor copies size, alignment,
 * scale mode, image URL, tap link and content display type into fields, and the image fragment
 * reads them through the getters. Selecting the feature and embedding it in a container build the
 * same fragment, sized by the content area height that the support interface reports.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.StaticImageFragment;

import java.util.List;

/**
 * One configured image; a tap opens its link. Size 1 small, 2 medium, 3 full content height,
 * 4 between; align 1 top, 2 center, 3 bottom.
 */
@SuppressLint("ParcelCreator")
public class StaticImage extends Feature {

    protected int _size;
    protected int _align;
    protected boolean _isScaleFill;
    protected String _imageLink;
    protected String _link;
    protected DetailDisplayType _contentDisplayType;

    public StaticImage(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.STATIC_IMAGE, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        // Size and align are stored as read, and nothing here checks them against the codes in the
        // class comment.
        _size = getSettingInt("size");
        _align = getSettingInt("align");
        JsonObject imageOptions = getSettingObject("image_options");
        // Without an image_options object the scale flag stays false. Only the exact string "fill"
        // sets it, so "Fill" or "fit" both leave it false.
        if (imageOptions != null) {
            _isScaleFill = "fill".equals(Feature.getSettingString("scale", imageOptions));
        }
        _imageLink = getSettingString("image");
        _link = getSettingString("link");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        featureSupportInterface.showFeatureFragment(this, StaticImageFragment.newInstance(this, featureSupportInterface.getContentAreaHeight()));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        // embedded is not used; this builds the same fragment as selection does.
        return StaticImageFragment.newInstance(this, featureSupportInterface.getContentAreaHeight());
    }

    public int getSize() {
        return _size;
    }

    public int getAlign() {
        return _align;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLink() {
        return _link;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }
}
