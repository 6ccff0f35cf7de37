/*
 * Reads a media-capture feature's settings once, in the constructor, into fields exposed through
 * getters: which media kinds to save, how many of each, a video duration, example media, email
 * address, subject and message, directions, disclaimer and section colors. Selecting the feature
 * shows a RecordMediaFragment built for it, unless the detail display type is EXTERNAL. Button
 * background values are read from settings on each call rather than stored.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecordMedia extends Feature {

    protected boolean _savePhotos;
    protected boolean _saveVideos;
    protected int _duration;
    protected int _photoCount;
    protected int _videoCount;
    protected String _photoExample;
    protected String _videoExample;
    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;
    protected String _directions;
    protected String _disclaimer;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ColorStateList _buttonTextColor;

    public RecordMedia(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.RECORD_MEDIA, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        // media_type is a bit mask: value 1 enables photos and 2 enables videos, so 3 enables
        // both, 2 videos only and 0 neither.
        int mediaType = getSettingInt("media_type");
        _savePhotos = (mediaType & 1) == 1;
        _saveVideos = (mediaType & 2) == 2;

        // Duration and counts are stored as read, with no range check here.
        _duration = getSettingInt("duration_video");
        _photoCount = getSettingInt("save_photos");
        _videoCount = getSettingInt("save_videos");

        _photoExample = getSettingString("example_photo");
        _videoExample = getSettingString("example_video");

        _emailAddress = getSettingString("email");
        _emailSubject = getSettingString("subject");
        _emailMessage = getSettingString("message");

        _directions = getSettingString("directions_text");
        _disclaimer = getSettingString("disclaimer_text");

        // Each color falls back to its given default, giving black header and text on white when
        // unset.
        _headerColor = getSettingColor("section_header", Color.BLACK);
        _foregroundColor = getSettingColor("section_text", Color.BLACK);
        _backgroundColor = getSettingColor("section_color", Color.WHITE);

        // The "button_text_" prefix lets getSettingColorStateList assemble per-state text colors;
        // the background drawable uses the "button_" prefix.
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // Only EXTERNAL is refused, and then nothing is shown beyond the log line.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, RecordMediaFragment.newInstance(this));
        } else {
            Log.e(RecordMedia.class.getSimpleName(), "Record Media Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        // This path has no EXTERNAL check and ignores embedded, returning the same kind of
        // fragment for any container.
        return RecordMediaFragment.newInstance(this);
    }

    public boolean savePhotos() {
        return _savePhotos;
    }

    public boolean saveVideos() {
        return _saveVideos;
    }

    public int getDuration() {
        return _duration;
    }

    public int getPhotoCount() {
        return _photoCount;
    }

    public int getVideoCount() {
        return _videoCount;
    }

    public String getPhotoExample() {
        return _photoExample;
    }

    public String getVideoExample() {
        return _videoExample;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public String getEmailSubject() {
        return _emailSubject;
    }

    public String getEmailMessage() {
        return _emailMessage;
    }

    public String getDirections() {
        return _directions;
    }

    public String getDisclaimer() {
        return _disclaimer;
    }

    public int getHeaderColor() {
        return _headerColor;
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * Read on every call instead of being cached in a field.
     */
    public int getDefaultButtonBackgroundColor() {
        return getSettingColor("button_normal", Color.BLACK);
    }

    public StateListDrawable getButtonBackgroundDrawable() {
        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getButtonTextColor() {
        return _buttonTextColor;
    }

    /**
     * ColorStateList uses the first state set that matches, so the empty set must stay last as the
     * catch-all: selected or pressed gives the background color, every other state the foreground
     * color.
     */
    public ColorStateList getInverseColorStateList() {
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_pressed},
                new int[0]
        };

        int[] colors = new int[]{
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };

        return new ColorStateList(states, colors);
    }

}
