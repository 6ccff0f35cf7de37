package com.quavaren.media;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of a stream's recently played list: a {@link Song}, a {@link DfpAd} or a {@link TritonAd}.
 * Items are stored as JSON through {@link #toTypedJson()} and read back with {@link #fromJson(JSONObject)}.
 */
public abstract class PlaylistItem {
    public abstract Date getPlayedAt();

    public abstract int getStreamId();

    public abstract String getStreamName();

    abstract int getPlaylistItemType();

    abstract JSONObject toJson() throws JSONException;

    public JSONObject toTypedJson() throws JSONException {
        // The type key is added last and overwrites the subclass's own fields, so subclasses must
        // not use "type".
        return toJson().put("type", getPlaylistItemType());
    }

    public static PlaylistItem fromJson(JSONObject json) throws JSONException {
        // A missing or unknown type is read as a Song; 2 gives DfpAd and 3 gives TritonAd.
        switch (json.optInt("type", 1)) {
            case 2:
                return new DfpAd(json);
            case 3:
                return new TritonAd(json);
            default:
                return new Song(json);
        }
    }
}
