/*
 * Reads a posts feature's settings into fields that the post list fragment uses: the handles
 * array, posting and reply switches, two colors, a limit and the content display type. Selection
 * and container embedding both create the same list fragment, with embedded set to false on
 * selection.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.TwitterPostListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tweets of the configured handles; an entry starting with "#" is a hashtag, which is searched.
 */
@SuppressLint("ParcelCreator")
public class TwitterPosts extends Feature {

    protected List<String> _handles;
    protected boolean _hasPosting;
    protected int _birdColor;
    protected int _linkColor;
    protected boolean _showReplies;
    protected int _limit;
    protected DetailDisplayType _contentDisplayType;

    public TwitterPosts(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.TWITTER_POSTS, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        // The list always exists and is empty when the array is missing, so getHandles never
        // returns null. Entries that are not primitives, such as nested objects, arrays or JSON
        // null, are skipped, and numbers are stored in their string form.
        _handles = new ArrayList<>();
        JsonArray handles = getSettingArray("handles");
        if (handles != null) {
            for (JsonElement handle : handles) {
                if (handle.isJsonPrimitive()) {
                    _handles.add(handle.getAsString());
                }
            }
        }
        _hasPosting = getSettingBoolean("posting");
        // When a color setting is absent, the second argument is used, giving a white bird and
        // blue links.
        _birdColor = getSettingColor("bird_color", Color.WHITE);
        _linkColor = getSettingColor("link_color", Color.BLUE);
        _showReplies = getSettingBoolean("replies");
        // No bounds check is made here; the value is stored as read.
        _limit = getSettingInt("limit");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        featureSupportInterface.showFeatureFragment(this, TwitterPostListFragment.newIntance(this, false));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        return TwitterPostListFragment.newIntance(this, embedded);
    }

    public List<String> getHandles() {
        // Returns the list itself, not a copy, so a caller that changes it changes this feature.
        return _handles;
    }

    public boolean hasPosting() {
        return _hasPosting;
    }

    public int getBirdColor() {
        return _birdColor;
    }

    public int getLinkColor() {
        return _linkColor;
    }

    public boolean showReplies() {
        return _showReplies;
    }

    public int getLimit() {
        return _limit;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }
}
