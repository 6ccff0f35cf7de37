/*
 * Reads a recently played list's settings once in the constructor into final fields, and opens
 * RecentlyPlayedFragment with them. Selection shows the fragment through the host with embedded
 * set to false, while a container passes its own embedded flag through.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

import java.util.List;

/**
 * Recently played list of one stream (stream id 0 means every stream), built from its JSON
 * settings. "show" picks songs (0), ads (1) or both (2); "ad_expiration" is in minutes and "limit"
 * 0 means no limit.
 */
@SuppressLint("ParcelCreator")
public class RecentlyPlayed extends Feature {

    /**
     * Codes of the "show" setting. A missing key reads as 0, so songs only is the default, and a
     * value outside 0 to 2 makes showSongs, showAds and showBoth all false.
     */
    private static final int SHOW_SONGS = 0;
    private static final int SHOW_ADS = 1;
    private static final int SHOW_BOTH = 2;

    private final int _streamId;
    private final int _limit;
    private final long _adExpiration;
    private final String _alternateShareLink;
    private final boolean _hasFavorite;
    private final boolean _hasImage;
    private final boolean _hasName;
    private final boolean _hasInfo;
    private final boolean _hasBuy;
    private final boolean _hasShare;
    private final int _show;
    private final boolean _isAdKept;

    public RecentlyPlayed(int id, String name, DisplayType displayType, String userLevel,
                          List<String> deepLinks, String image, int order,
                          DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.RECENTLY_PLAYED, displayType, userLevel, deepLinks, image,
                order, detailDisplayType, parent, settings);
        _streamId = getSettingInt("stream_id");
        _limit = getSettingInt("limit");
        // The int is widened to long; a missing key gives 0.
        _adExpiration = getSettingInt("ad_expiration");
        // Null when "alt_share_link" is missing or is not a plain value.
        _alternateShareLink = getSettingString("alt_share_link");
        // Each flag is false when its key is missing. A number counts as true when non-zero, so 1
        // turns a part on.
        _hasFavorite = getSettingBoolean("favorite");
        _hasImage = getSettingBoolean("image");
        _hasName = getSettingBoolean("name");
        _hasInfo = getSettingBoolean("info");
        _hasBuy = getSettingBoolean("buy");
        _hasShare = getSettingBoolean("share");
        _show = getSettingInt("show");
        _isAdKept = getSettingBoolean("keep_ad");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        fsi.showFeatureFragment(this, RecentlyPlayedFragment.newInstance(this, false));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean embedded) {
        return RecentlyPlayedFragment.newInstance(this, embedded);
    }

    public int getStreamId() {
        return _streamId;
    }

    public int getLimit() {
        return _limit;
    }

    public long getAdExpiration() {
        return _adExpiration;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasImage() {
        return _hasImage;
    }

    public boolean hasName() {
        return _hasName;
    }

    public boolean hasInfo() {
        return _hasInfo;
    }

    public boolean hasBuy() {
        return _hasBuy;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    /**
     * One of these three is true only when "show" holds 0, 1 or 2.
     */
    public boolean showSongs() {
        return _show == SHOW_SONGS;
    }

    public boolean showAds() {
        return _show == SHOW_ADS;
    }

    public boolean showBoth() {
        return _show == SHOW_BOTH;
    }

    public boolean isAdKept() {
        return _isAdKept;
    }
}
