package com.quavaren.media.service;

import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Handed to MediaService through LocalBinder.setMediaSessionDelegate by a client that browses media
 * (such as Android Auto): it adds its custom actions to each playback state and takes the session
 * requests MediaService does not handle itself.
 */
public interface MediaSessionDelegate {
    /**
     * Receives the builder of each new playback state, so actions must be added again every time a
     * state is built.
     */
    void addCustomActions(PlaybackStateCompat.Builder builder);

    void onPlayFromSearch(String query, Bundle extras);

    void onPlayFromMediaId(String mediaId, Bundle extras);

    void onCustomAction(String action, Bundle extras);
}
