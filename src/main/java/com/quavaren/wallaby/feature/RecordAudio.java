/*
 * Holds an audio recording screen's settings, read once in the constructor: length and keep
 * limits, an example clip, an e-mail address, subject and message, directions and disclaimer text,
 * and section and button colours. Selection opens RecordAudioFragment through the host unless the
 * detail display type is EXTERNAL, in which case it only logs an error. A container gets the
 * fragment whatever the type. Button text colours are built once and kept, while the button
 * background drawable and its normal colour are read from settings again on each call.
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
import com.quavaren.wallaby.RecordAudioFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecordAudio extends Feature {

    /**
     * Protected and not final, so subclasses can read and reassign these after this constructor
     * runs.
     */
    protected int _duration;
    protected int _saveCount;
    protected String _exampleUrl;
    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;
    protected String _directions;
    protected String _disclaimer;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ColorStateList _buttonTextColor;

    public RecordAudio(int id, String name, DisplayType displayType, String userLevel, List<String> deepLinks, String image, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.RECORD_AUDIO, displayType, userLevel, deepLinks, image, order, detailDisplayType, parent, settings);

        // The longest recording in seconds, and how many recordings are kept.
        _duration = getSettingInt("duration_audio");
        _saveCount = getSettingInt("save_audio");

        // Null when the key is missing, as for each string setting below.
        _exampleUrl = getSettingString("example_audio");

        _emailAddress = getSettingString("email");
        _emailSubject = getSettingString("subject");
        _emailMessage = getSettingString("message");

        _directions = getSettingString("directions_text");
        _disclaimer = getSettingString("disclaimer_text");

        // Header and body text default to black and the section background to white when a colour
        // key is missing or fails to parse.
        _headerColor = getSettingColor("section_header", Color.BLACK);
        _foregroundColor = getSettingColor("section_text", Color.BLACK);
        _backgroundColor = getSettingColor("section_color", Color.WHITE);

        // Reads button_text_normal, button_text_pressed, button_text_selected and
        // button_text_disabled; with no normal colour the text is white.
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // Recording runs in-app, so an external detail display type opens nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupportInterface.showFeatureFragment(this, RecordAudioFragment.newInstance(this));
        } else {
            Log.e(RecordAudio.class.getSimpleName(), "Record Audio Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean embedded) {
        return RecordAudioFragment.newInstance(this);
    }

    public int getDuration() {
        return _duration;
    }

    public int getSaveCount() {
        return _saveCount;
    }

    public String getExampleUrl() {
        return _exampleUrl;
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

    public int getDefaultButtonBackgroundColor() {
        // The black default matches the normal colour getSettingStateListDrawable uses for the
        // same "button_normal" key, so this agrees with the drawable's unpressed state.
        return getSettingColor("button_normal", Color.BLACK);
    }

    public StateListDrawable getButtonBackgroundDrawable() {
        // Built from button_normal, button_pressed, button_selected and button_disabled; as a
        // fresh drawable per call, each view can be given its own.
        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getButtonTextColor() {
        // Built once in the constructor and returned as the same object on each call.
        return _buttonTextColor;
    }
}
