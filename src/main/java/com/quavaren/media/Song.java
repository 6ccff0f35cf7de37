/*
 * Represents one played track as a playlist entry, built from a stream's title text, from media
 * session metadata, from JSON or from a Parcel, and written back to each of those forms. Artist,
 * title, play time and stream are fixed at creation, while the image and info links can change
 * later. Each written form keeps the same field order or keys as its reader. Equality and hashing
 * look only at artist and title, so the same track heard twice compares equal.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class Song extends PlaylistItem implements Parcelable {
    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel parcel) {
            String artist = parcel.readString();
            String title = parcel.readString();
            Date playedAt = new Date(parcel.readLong());
            String imageLink = parcel.readString();
            int stationId = parcel.readInt();
            String stationName = parcel.readString();
            String infoLink = parcel.readString();
            return new Song(artist, title, playedAt, imageLink, stationId, stationName, infoLink);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
    private final String _artistName;
    private final String _title;
    private final Date _playedAt;
    private final String _streamName;
    private final int _streamId;
    private String _imageLink;
    private String _infoLink;

    /**
     * Create a [Song] from a stream metadata title. A [null] or empty value of
     * [separator] indicates that the Title does not contain artist information.
     * Otherwise, the Title is split using [separator] and the result is assigned to either
     * artist or title based on [artistFirst].
     *
     * @param title       The stream metadata title.
     * @param stationId   The station ID.
     * @param stationName The station name.
     * @param separator   The separator.
     * @param artistFirst Whether the artist is first in the separated string.
     * @return A [Song] object or [null] if the Title is empty.
     */
    public static Song createFromMetadata(String title,
                                          int stationId,
                                          String stationName,
                                          String separator,
                                          boolean artistFirst) {
        if (!TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(separator)) {
                // split treats the separator as a regular expression, and the limit of 2 keeps
                // later separators in the second part: "A - B - C" with " - " and artist first
                // gives artist "A" and title "B - C".
                String[] chunks = title.split(separator, 2);
                if (chunks.length > 1) {
                    if (artistFirst) {
                        return new Song(chunks[0].trim(), chunks[1].trim(), stationId, stationName);
                    } else {
                        return new Song(chunks[1].trim(), chunks[0].trim(), stationId, stationName);
                    }
                }
            }
            // Reached when no separator is given or it does not occur; the artist becomes an empty
            // string, not null.
            return new Song("", title.trim(), stationId, stationName);
        }
        return null;
    }

    public static Song createFromMediaMetadata(MediaMetadataCompat metadata) {
        // Only the title is required; artist, art URI and album come back as null from getString
        // when missing.
        if (!metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE)) {
            return null;
        }
        Date playedAt = new Date();
        int stationId = 0;
        String infoLink = null;
        if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_WRITER)) {
            try {
                // The writer field carries the JSON written by toMediaMetadata. Fields are read in
                // order and a failure keeps what was read before it: a null info link is dropped
                // from that JSON, getString("l") throws, and the time and stream ID are still
                // kept.
                JSONObject obj = new JSONObject(metadata.getString(MediaMetadataCompat.METADATA_KEY_WRITER));
                playedAt = new Date(obj.getLong("t"));
                stationId = obj.getInt("d");
                infoLink = obj.getString("l");
            } catch (JSONException e) {
            }
        }
        // The album field holds the stream name, matching what toMediaMetadata writes.
        return new Song(
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),
                metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
                playedAt,
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI),
                stationId,
                metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM),
                infoLink);
    }

    public Song(String artistName,
                String title,
                int streamId,
                String streamName) {
        // The shorter constructors stamp the current time as the play time.
        this(artistName, title, new Date(), null, streamId, streamName, null);
    }

    public Song(String artistName,
                String title,
                String imageLink,
                int streamId,
                String streamName) {
        this(artistName, title, new Date(), imageLink, streamId, streamName, null);
    }

    public Song(String artistName,
                String title,
                Date playedAt,
                String imageLink,
                int streamId,
                String streamName,
                String infoLink) {
        _artistName = artistName;
        _title = title;
        _playedAt = playedAt;
        _imageLink = imageLink;
        _infoLink = infoLink;
        _streamId = streamId;
        _streamName = streamName;
    }

    public Song(JSONObject json) throws JSONException {
        // Title and time are required and throw when absent; artist, image, stream name and info
        // link become null and the stream ID 0.
        this((json.has("a")) ? json.getString("a") : null,
                json.getString("s"),
                new Date(json.getLong("t")),
                (json.has("i")) ? json.getString("i") : null,
                json.optInt("d", 0),
                (json.has("p")) ? json.getString("p") : null,
                (json.has("l")) ? json.getString("l") : null);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(_artistName);
        parcel.writeString(_title);
        // The play time must be non-null here, in toMediaMetadata and in toJson.
        parcel.writeLong(_playedAt.getTime());
        parcel.writeString(_imageLink);
        parcel.writeInt(_streamId);
        parcel.writeString(_streamName);
        parcel.writeString(_infoLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    public String getImageLink() {
        return _imageLink;
    }

    @SuppressWarnings("WeakerAccess")
    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    @SuppressWarnings("WeakerAccess")
    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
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
        return 1;
    }

    public String getByLine(Locale locale, String format) {
        if (!TextUtils.isEmpty(_artistName)) {
            if (!TextUtils.isEmpty(_title)) {
                // The format gets the title as its first argument and the artist as its second, so
                // "%1$s by %2$s" yields "Song by Band"; with no artist the bare title is returned,
                // which may be empty or null, and with no title the bare artist.
                return String.format(locale, format, _title, _artistName);
            } else {
                return _artistName;
            }
        } else {
            return _title;
        }
    }

    public MediaMetadataCompat toMediaMetadata() {
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, _streamName);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _artistName);
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, _title);
        // Empty links are left out so a reader sees no art URI rather than an empty one.
        if (!TextUtils.isEmpty(_imageLink)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _imageLink);
        }
        try {
            // Play time, stream ID and info link are packed as JSON into the writer field, which
            // createFromMediaMetadata reads back.
            builder.putString(MediaMetadataCompat.METADATA_KEY_WRITER,
                    new JSONObject()
                            .put("t", _playedAt.getTime())
                            .put("d", _streamId)
                            .put("l", _infoLink)
                            .toString());
        } catch (JSONException e) {
        }
        return builder.build();
    }

    /**
     * Get the JSONObject representation of this Song.
     *
     * @return The JSONObject.
     * @throws JSONException if a problem occurs with writing to the JSONObject.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        // org.json drops a null artist or stream name and empty links are skipped, so the JSON
        // constructor reads all of them back as null; an empty link thus returns as null.
        JSONObject obj = new JSONObject()
                .put("a", _artistName)
                .put("s", _title)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
        if (!TextUtils.isEmpty(_imageLink)) {
            obj.put("i", _imageLink);
        }
        if (!TextUtils.isEmpty(_infoLink)) {
            obj.put("l", _infoLink);
        }
        return obj;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Song.class != o.getClass()) {
            return false;
        }
        Song other = (Song) o;
        // Only artist and title count, with two nulls equal; links, time and stream are ignored,
        // which keeps the hash unchanged when setImageLink or setInfoLink is called.
        if (_artistName == null) {
            if (other._artistName != null) {
                return false;
            }
        } else if (!_artistName.equals(other._artistName)) {
            return false;
        }
        if (_title == null) {
            //noinspection RedundantIfStatement
            if (other._title != null) {
                return false;
            }
        } else if (!_title.equals(other._title)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields as equals, with null counting as 0.
        result = prime * result + ((_artistName == null) ? 0 : _artistName.hashCode());
        result = prime * result + ((_title == null) ? 0 : _title.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // A null artist prints as "null", for example "null: Title".
        return _artistName + ": " + _title;
    }
}
