/*
 * Extends the RSS feed feature for audio items and adds three things to what RssFeed already
 * parses: an exclude-from-auto flag and optional Instreamatic settings, both read in the
 * constructor, and a player type. The player type is read lazily from the "audio_options" object
 * on the first getPlayerType call and then cached. Content is shown through AudioRssFeedFragment.
 * A static helper pair stores the user's audio auto-play choice, which defaults to off.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.data.InstreamaticSettings;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {

    private PlayerType _playerType;
    private boolean _excludeFromAuto;
    private final InstreamaticSettings _instreamaticSettings;

    public static boolean isAudioAutoPlayEnabled(SharedPreferences sp) {
        return sp.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
    }

    public static void setAudioAutoPlayEnabled(SharedPreferences sp, boolean enable) {
        sp.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", enable).apply();
    }

    /**
     * Integer codes for the "player_type" value inside "audio_options". ERROR marks a feed that
     * has no audio options.
     */
    public enum PlayerType implements EnumConverter<PlayerType, Integer> {
        ERROR(0),
        FULLSCREEN(1),
        TOP(2),
        BOTTOM(3);

        private static ReverseEnumMap<PlayerType, Integer> REVERSEMAP =
                new ReverseEnumMap<>(PlayerType.class);

        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        PlayerType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }

    }

    /**
     * Package-private, so only classes in this package can build the feature.
     */
    AudioRssFeed(int id, String name, DisplayType displayType, String userLevel, List<String>
            deepLinks, String image, int order,
                 DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, userLevel, deepLinks, image, order,
                detailDisplayType, parent, settings);
        // Defaults to false when "exclude_from_auto" is absent.
        _excludeFromAuto = getSettingBoolean("exclude_from_auto", false);
        // Null when the settings hold no "instreamatic" object, so callers of
        // getInstreamaticSettings must check for null.
        _instreamaticSettings = settings.has("instreamatic")? new InstreamaticSettings(settings.getAsJsonObject("instreamatic")) : null;
    }

    @Override
    protected Fragment createContentFragment(boolean embedded) {
        return AudioRssFeedFragment.newInstance(this, embedded);
    }

    public PlayerType getPlayerType() {
        // Resolved on first use and kept in the field, so later calls skip the JSON lookup.
        if (_playerType == null) {
            JsonObject audioOptions = getSettingObject("audio_options");
            if (audioOptions != null) {
                // Reads "player_type" from the nested object, not the top-level settings; for
                // example, {"audio_options":{"player_type":3}} gives BOTTOM.
                _playerType = PlayerType.getForValue(getSettingInt("player_type", audioOptions));
            } else {
                // A missing "audio_options" object becomes ERROR rather than null.
                _playerType = PlayerType.ERROR;
            }
        }
        return _playerType;
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    public InstreamaticSettings getInstreamaticSettings() {
        return _instreamaticSettings;
    }
}
