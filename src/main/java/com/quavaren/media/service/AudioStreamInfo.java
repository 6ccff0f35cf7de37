/*
 * Carries a stream's URI and its playback settings between clients and MediaService. The public
 * fields are plain settings that can be changed. toBundle writes each one under a fixed key, and
 * the Bundle constructor reads them back with defaults, so the two must use the same keys. A
 * second constructor builds an entry from a queue item. Equality covers only the URI, id, type,
 * name, pre-roll, media id and initial URL.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What MediaService plays: a stream's URI and how to play it. Clients fill the fields and send
 * {@link #toBundle()} as the extra "com.quavaren.media.AUDIO_STREAM_INFO" (see
 * {@link MediaServiceController#play}); MediaService unpacks it with {@link #AudioStreamInfo(Uri, Bundle)}.
 */
public class AudioStreamInfo {
    /** Stream types: 0 is a live stream (stopped, never paused), 1 is on-demand audio (paused, with a position). */
    public static final int TYPE_LIVE = 0;
    public static final int TYPE_ON_DEMAND = 1;

    /**
     * Set only by the constructor. The bundle never holds it; MediaServiceController sends it as
     * the intent's data.
     */
    private final Uri _uri;
    public int id;
    public String name;
    public String subtitle;
    /** A regular expression that splits "artist - title" stream metadata. */
    public String metadataDelimiter;
    public boolean isArtistFirstInMetadata;
    @MediaService.StreamType
    public int type;
    /** A URL played before the stream, or null. */
    public String preRoll;
    public float initialPlaybackSpeed;
    public boolean shouldCaptureMetadata;
    public boolean shouldLoadAlbumArt;
    public String tuneGenieUrl;
    public String defaultImageUrl;
    public String mediaId;
    /** The URL the client asked for, and the remote URL of what plays (a downloaded file's source). */
    public String initialUrl;
    public String remoteUrl;
    public String nielsenChannel;
    public JSONObject nielsenMetadata;
    public String nielsenAppInfo;

    public AudioStreamInfo(Uri uri, @Nullable Bundle extras) {
        _uri = uri;
        // A null bundle reads as empty, so every field takes its default: name "", artistFirst
        // true, type TYPE_LIVE, speed 1 and captureMetadata true.
        final Bundle b = extras != null ? extras : Bundle.EMPTY;
        id = b.getInt("id");
        name = b.getString("name", "");
        subtitle = b.getString("subtitle");
        metadataDelimiter = b.getString("metadataDelimiter");
        isArtistFirstInMetadata = b.getBoolean("artistFirst", true);
        type = b.getInt("type", TYPE_LIVE);
        // An empty pre-roll means none: MediaService tests it against null.
        preRoll = TextUtils.isEmpty(b.getString("preRoll")) ? null : b.getString("preRoll");
        initialPlaybackSpeed = b.getFloat("playbackSpeed", 1f);
        shouldCaptureMetadata = b.getBoolean("captureMetadata", true);
        shouldLoadAlbumArt = b.getBoolean("loadAlbumArt");
        tuneGenieUrl = b.getString("tuneGenieUrl");
        defaultImageUrl = b.getString("defaultImageUrl");
        mediaId = b.getString("mediaId");
        // Without an initialUrl key the URI's text is used, and remoteUrl falls back to
        // initialUrl, so both equal uri.toString() when neither key is given.
        initialUrl = b.getString("initialUrl", uri.toString());
        remoteUrl = b.getString("remoteUrl", initialUrl);
        nielsenChannel = b.getString("nielsenChannel");
        nielsenAppInfo = b.getString("nielsenAppInfo");
        try {
            // Kept as JSON text in the bundle. Text that does not parse leaves the field null
            // instead of failing the constructor.
            nielsenMetadata = b.getString("nielsenMetadata") != null ? new JSONObject(b.getString("nielsenMetadata")) : null;
        } catch (final JSONException e) {
            nielsenMetadata = null;
        }
    }

    AudioStreamInfo(QueueItem queueItem, @Nullable String queueTitle) {
        // Starts from the defaults, then overwrites the fields the queue item supplies.
        this(Uri.parse(queueItem.uri), null);
        id = queueItem.streamId;
        type = queueItem.type;
        name = queueItem.title != null ? queueItem.title : "";
        subtitle = queueTitle;
        defaultImageUrl = queueItem.imageUrl;
        mediaId = queueItem.mediaId;
        // Both URLs become the item's original URL, which can differ from the URI that is played.
        initialUrl = queueItem.originalUrl;
        remoteUrl = queueItem.originalUrl;
        // Queue items never capture stream metadata.
        shouldCaptureMetadata = false;
    }

    public Uri getUri() {
        return _uri;
    }

    /** Triton streams are given as triton://MOUNT?broadcaster=...&name=... (see MediaServiceController). */
    public boolean isTriton() {
        return "triton".equalsIgnoreCase(_uri.getScheme());
    }

    AudioStreamInfo withNoPreRoll() {
        // Copies by a round trip through the bundle, so the URI and every bundled field carry
        // over.
        final AudioStreamInfo copy = new AudioStreamInfo(_uri, toBundle());
        // When the original had a pre-roll, the copy no longer equals it, since equals compares
        // preRoll.
        copy.preRoll = null;
        return copy;
    }

    /**
     * Writes each public field under the key the Bundle constructor reads; the URI is not
     * included.
     */
    public Bundle toBundle() {
        final Bundle b = new Bundle();
        b.putInt("id", id);
        b.putString("name", name);
        b.putString("subtitle", subtitle);
        b.putString("metadataDelimiter", metadataDelimiter);
        b.putBoolean("artistFirst", isArtistFirstInMetadata);
        b.putInt("type", type);
        b.putString("preRoll", preRoll);
        b.putFloat("playbackSpeed", initialPlaybackSpeed);
        b.putBoolean("captureMetadata", shouldCaptureMetadata);
        b.putBoolean("loadAlbumArt", shouldLoadAlbumArt);
        b.putString("tuneGenieUrl", tuneGenieUrl);
        b.putString("defaultImageUrl", defaultImageUrl);
        b.putString("mediaId", mediaId);
        b.putString("initialUrl", initialUrl);
        b.putString("remoteUrl", remoteUrl);
        b.putString("nielsenChannel", nielsenChannel);
        b.putString("nielsenMetadata", nielsenMetadata != null ? nielsenMetadata.toString() : null);
        b.putString("nielsenAppInfo", nielsenAppInfo);
        return b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AudioStreamInfo other = (AudioStreamInfo) o;
        // Subtitle, speed, the Nielsen fields and the other settings are left out, so two objects
        // that differ only in those compare equal.
        return id == other.id && type == other.type && _uri.equals(other._uri) && Objects.equals(name, other.name) &&
                Objects.equals(preRoll, other.preRoll) && Objects.equals(mediaId, other.mediaId) &&
                Objects.equals(initialUrl, other.initialUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so the two agree.
        return Objects.hash(_uri, id, type, name, preRoll, mediaId, initialUrl);
    }
}
