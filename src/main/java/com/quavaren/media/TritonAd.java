/*
 * Holds an ad cue point Bundle together with its stream and the time it played, and converts it to
 * and from JSON for the recently played list. The JSON form uses short keys: c for the cue map, t
 * for the play time in milliseconds, d for the stream id and p for the stream name. Equality and
 * hashing use only the stream id and the play time.
 */
package com.quavaren.media;

import android.os.Bundle;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Triton ad cue point kept in the recently played list.
 */
public class TritonAd extends PlaylistItem {
    private final Bundle _cuePoint;
    private final String _streamName;
    private final int _streamId;
    private final Date _playedAt;

    public TritonAd(Bundle cuePoint, String streamName, int streamId) {
        // Stamps the current time as the play time.
        this(cuePoint, streamName, streamId, new Date());
    }

    private TritonAd(Bundle cuePoint, String streamName, int streamId, Date playedAt) {
        _cuePoint = cuePoint;
        _streamName = streamName;
        _streamId = streamId;
        _playedAt = playedAt;
    }

    TritonAd(JSONObject json) throws JSONException {
        // t and c are required and throw JSONException when missing; p falls back to null and d to
        // 0.
        this(new Bundle(), json.optString("p", null), json.optInt("d", 0), new Date(json.getLong("t")));
        final JSONObject cue = json.getJSONObject("c");
        for (Iterator<String> keys = cue.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            _cuePoint.putString(key, cue.getString(key));
        }
    }

    public Bundle getCuePoint() {
        return _cuePoint;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    @Override
    public int getStreamId() {
        return _streamId;
    }

    @Override
    public String getStreamName() {
        return _streamName;
    }

    @Override
    int getPlaylistItemType() {
        // Must match the case in PlaylistItem.fromJson that builds a TritonAd.
        return 3;
    }

    @Override
    JSONObject toJson() throws JSONException {
        final JSONObject cue = new JSONObject();
        for (String key : _cuePoint.keySet()) {
            final Object value = _cuePoint.get(key);
            if (value != null) {
                // Each value is stored as its string form and null values are dropped, so after a
                // round trip an int 30 comes back as the string "30".
                cue.put(key, String.valueOf(value));
            }
        }
        return new JSONObject()
                .put("c", cue)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || TritonAd.class != o.getClass()) {
            return false;
        }
        final TritonAd other = (TritonAd) o;
        return _streamId == other._streamId && _playedAt.equals(other._playedAt);
    }

    @Override
    public int hashCode() {
        return 31 * _streamId + _playedAt.hashCode();
    }
}
