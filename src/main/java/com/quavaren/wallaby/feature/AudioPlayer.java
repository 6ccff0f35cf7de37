/*
 * Parses the audio player's settings JSON once, in the constructor, into typed fields that the
 * player fragment reads back through getters, and adds static helpers for three user preferences
 * kept in SharedPreferences. The settings helpers and getColors come from the Feature superclass
 * and read the settings passed to super, so every parse step runs after that call. Selecting the
 * feature, or asking for its container fragment, builds an AudioPlayerFragment from this object.
 * With an EXTERNAL detail display type, selection only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.Stream;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class AudioPlayer extends Feature {

    private PlayerSize _playerSize;
    private boolean _hasFavorite;
    private boolean _hasShare;
    private boolean _isAutoplay;
    private boolean _isPlayButtonCentered;
    private int _albumArtBackgroundColor;
    private ArrayList<AudioPlayerButton> _buttons;
    private ArrayList<Stream> _streams;
    private boolean _embedAds;

    /**
     * Reads the autostart flag. It defaults to true when the key has never been written.
     */
    public static boolean isAutostartAllowed(SharedPreferences sp) {
        return sp.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);
    }

    public static void setAutostartAllowed(SharedPreferences sp, boolean enable) {
        // apply() commits the edit in the background, so a read right after still sees the new
        // value in memory.
        sp.edit().putBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", enable).apply();
    }

    public static boolean isRememberLastStreamEnabled(SharedPreferences sp) {
        return sp.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true);
    }

    public static void setRememberLastStreamEnabled(SharedPreferences sp, boolean enable) {
        sp.edit().putBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", enable).apply();
    }

    /**
     * Stored as the constant's name and rebuilt with valueOf. A stored string that names no
     * constant makes valueOf throw IllegalArgumentException. DEFAULT is used when the key is
     * absent.
     */
    public static StreamQuality getStreamQuality(SharedPreferences sp) {
        return StreamQuality.valueOf(
                sp.getString("com.quavaren.wallaby.STREAM_QUALITY", StreamQuality.DEFAULT.name()));
    }

    public static void setStreamQuality(SharedPreferences sp, StreamQuality streamQuality) {
        sp.edit().putString("com.quavaren.wallaby.STREAM_QUALITY", streamQuality.name()).apply();
    }

    /**
     * Integer codes as they appear in the "size" setting; convert() hands back the code each
     * constant carries.
     */
    public enum PlayerSize implements EnumConverter<PlayerSize, Integer> {
        SMALL(0),
        SMALL_WITH_BUTTONS(1),
        SMALL_WITH_ALBUM_ART(2),
        MEDIUM_WITH_ALBUM_ART(3),
        LARGE_WITH_ALBUM_ART(4),
        MEDIUM_WITH_ALBUM_ART_ON_TOP(5),
        LARGE_WITH_ALBUM_ART_ON_TOP(6),
        MEDIUM_NO_ALBUM_ART(7),
        LARGE_NO_ALBUM_ART(8);

        private static ReverseEnumMap<PlayerSize, Integer> REVERSEMAP =
                new ReverseEnumMap<>(PlayerSize.class);

        /**
         * Maps a settings code back to its constant through REVERSEMAP, built once for the enum
         * class; for example, 3 gives MEDIUM_WITH_ALBUM_ART.
         */
        public static PlayerSize getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        PlayerSize(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    public enum StreamQuality {
        DEFAULT,
        LOW,
        HIGH
    }

    /**
     * One entry of the "buttons" setting. The private constructor means instances are only made by
     * AudioPlayer's parser.
     */
    public static class AudioPlayerButton {

        public final int type;
        public final int icon;

        private AudioPlayerButton(int type, int icon) {
            this.type = type;
            this.icon = icon;
        }
    }

    public AudioPlayer(int id, String name, DisplayType displayType, String userLevel,
                List<String> deepLinks, String image, int order,
                DetailDisplayType detailDisplayType, int parent, JsonObject settings) {

        super(id, name, FeatureType.AUDIO_PLAYER, displayType, userLevel, deepLinks, image,
                order, detailDisplayType, parent, settings);
        _playerSize = PlayerSize.getForValue(getSettingInt("size"));
        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _isAutoplay = getSettingBoolean("autoplay");
        // Only the exact string "center" sets this. A missing value or any other value leaves the
        // play button uncentered.
        _isPlayButtonCentered = "center".equals(getSettingString("play_align"));
        // Falls back to the feature's own background color when "art_back_color" is not set.
        _albumArtBackgroundColor = getSettingColor("art_back_color", getColors().getBackground());

        JsonArray buttonsJson = getSettingArray("buttons");
        if (buttonsJson != null) {
            _buttons = new ArrayList<>(buttonsJson.size());
            for (JsonElement e : buttonsJson) {
                // Each array element must be a JSON object with a numeric "type". Gson throws on a
                // non-object element and on a missing "type".
                JsonObject o = e.getAsJsonObject();
                // "icon" is optional and defaults to 1. For example, {"type":1} yields type 1,
                // icon 1.
                AudioPlayerButton button = new AudioPlayerButton(
                        o.get("type").getAsInt(),
                        o.has("icon") ? o.get("icon").getAsInt() : 1
                );
                if (button.type != 2) _buttons.add(button); // buttons of type 2 are skipped
            }

        } else {
            // An empty list rather than null, so callers of getButtons can iterate without a null
            // check.
            _buttons = new ArrayList<>(0);
        }

        JsonArray streamsJson = getSettingArray("streams");
        if (streamsJson != null) {
            _streams = new ArrayList<>(streamsJson.size());
            for (JsonElement e : streamsJson) {
                // Each element must be a JSON object; the Stream constructor does the per-stream
                // parsing.
                _streams.add(new Stream(e.getAsJsonObject()));
            }
        } else {
            // Empty list, as with buttons, so getStreams never returns null.
            _streams = new ArrayList<>(0);
        }

        _embedAds = getSettingBoolean("embed_ad");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // shows AudioPlayerFragment strictly and only as FeatureFragment. DisplayType ignored.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, AudioPlayerFragment.newInstance(this));
        } else {
            Log.e(AudioPlayer.class.getSimpleName(),
                    "Audio Stream Player Feature cannot be used with external detail display " +
                            "type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean
            embedded) {
        // embedded is ignored: the player is the same either way
        return AudioPlayerFragment.newInstance(this);
    }

    public PlayerSize getPlayerSize() {
        return _playerSize;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean isAutoplay() {
        return _isAutoplay;
    }

    public boolean isPlayButtonCentered() {
        return _isPlayButtonCentered;
    }

    public int getAlbumArtBackgroundColor() {
        return _albumArtBackgroundColor;
    }

    /**
     * Returns the field's own list, so changes a caller makes are seen by every other reader of
     * this feature.
     */
    public ArrayList<AudioPlayerButton> getButtons() {
        return _buttons;
    }

    public ArrayList<Stream> getStreams() {
        return _streams;
    }

    public boolean embedAds() {
        return _embedAds;
    }

}
