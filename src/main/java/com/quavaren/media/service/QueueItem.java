/*
 * Holds one queue entry's playback and display data and turns it into the media session's queue
 * item. The seven fields are parcelled in declaration order, and createFromParcel passes the reads
 * to the constructor in that same order. A new field therefore needs the same change in the
 * constructor, in writeToParcel and in createFromParcel.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

/**
 * One entry of the queue a client sends with COMMAND_SET_QUEUE (see {@link MediaServiceController#setQueue}).
 */
public class QueueItem implements Parcelable {
    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        @Override
        public QueueItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads match writeToParcel: streamId,
            // type, then uri, originalUrl, title, imageUrl and mediaId.
            return new QueueItem(in.readInt(), in.readInt(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public QueueItem[] newArray(int size) {
            return new QueueItem[size];
        }
    };

    final int streamId;
    final int type;
    /** What plays: a remote URL or a downloaded file's URI. */
    final String uri;
    /** The item's remote URL, reported as "originalUri" while it plays. */
    final String originalUrl;
    final String title;
    final String imageUrl;
    final String mediaId;

    public QueueItem(int streamId, int type, String uri, String originalUrl, String title, String imageUrl, String mediaId) {
        this.streamId = streamId;
        this.type = type;
        this.uri = uri;
        this.originalUrl = originalUrl;
        this.title = title;
        this.imageUrl = imageUrl;
        this.mediaId = mediaId;
    }

    /**
     * The caller chooses the session id. Only mediaId, title, uri and imageUrl reach the
     * description; streamId, type and originalUrl stay behind.
     */
    MediaSessionCompat.QueueItem toMediaQueueItem(long id) {
        final MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(title)
                .setMediaUri(Uri.parse(uri))
                .setIconUri(imageUrl != null ? Uri.parse(imageUrl) : null)
                .build();
        return new MediaSessionCompat.QueueItem(description, id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(streamId);
        dest.writeInt(type);
        dest.writeString(uri);
        dest.writeString(originalUrl);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeString(mediaId);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
