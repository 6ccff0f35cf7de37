package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;

/**
 * One stream of an audio player, from an entry of its "streams" settings array: "id", "name",
 * "subtitle", "source" (with optional "source_low"/"source_high" for the quality setting),
 * "metadata_delimiter" (a regular expression between artist and title), "artist_first",
 * "album_art", "tune_genie_url", "image" and an optional "preroll" object.
 */
public class Stream {
    private final int _id;
    private final String _name;
    private final String _subtitle;
    private final String _source;
    private final String _sourceLow;
    private final String _sourceHigh;
    private final String _metadataDelimiter;
    private final boolean _isArtistFirst;
    private final boolean _hasAlbumArt;
    private final String _tuneGenieUrl;
    private final String _image;
    private final Preroll _preroll;

    public Stream(JsonObject json) {
        _id = Feature.getSettingInt("id", json);
        _name = Feature.getSettingString("name", json);
        _subtitle = Feature.getSettingString("subtitle", json);
        _source = Feature.getSettingString("source", json);
        _sourceLow = Feature.getSettingString("source_low", json);
        _sourceHigh = Feature.getSettingString("source_high", json);
        _metadataDelimiter = Feature.getSettingString("metadata_delimiter", json);
        // An absent "artist_first" means true; once present, it is read like any other flag, so 0
        // or "false" turn it off.
        _isArtistFirst = !json.has("artist_first") || Preroll.getBoolean(json, "artist_first");
        _hasAlbumArt = Preroll.getBoolean(json, "album_art");
        _tuneGenieUrl = Feature.getSettingString("tune_genie_url", json);
        _image = Feature.getSettingString("image", json);
        JsonElement preroll = json.get("preroll");
        // Only a JSON object counts as a preroll; any other value leaves the stream without one.
        _preroll = preroll != null && preroll.isJsonObject() ? new Preroll(preroll.getAsJsonObject()) : null;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    /**
     * The source for the quality; the plain source when the stream has none for it.
     */
    public String getLink(AudioPlayer.StreamQuality quality) {
        // Only a null low or high source falls back to the plain source. For example, with no
        // "source_high", HIGH plays "source".
        if (quality == AudioPlayer.StreamQuality.LOW && _sourceLow != null) return _sourceLow;
        if (quality == AudioPlayer.StreamQuality.HIGH && _sourceHigh != null) return _sourceHigh;
        return _source;
    }

    public String getMetadataDelimiter() {
        return _metadataDelimiter;
    }

    public boolean isArtistFirst() {
        return _isArtistFirst;
    }

    public boolean hasAlbumArt() {
        return _hasAlbumArt;
    }

    public String getTuneGenieUrl() {
        return _tuneGenieUrl;
    }

    public String getImage() {
        return _image;
    }

    /**
     * Null when the stream has no preroll.
     */
    public Preroll getPreroll() {
        return _preroll;
    }
}
