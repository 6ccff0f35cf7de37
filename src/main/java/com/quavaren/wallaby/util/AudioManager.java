package com.quavaren.wallaby.util;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.quavaren.media.service.AudioStreamInfo;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.QueueItem;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * A screen's client of MediaService (not android.media.AudioManager): bound to the service while
 * its fragment is started, it plays podcasts and files and reports the playback state through the
 * overridable onConnected, onMediaIdChanged and onPlaybackStateChanged.
 */
public class AudioManager extends MediaServiceController {
    private final Context _context;
    private Set<String> _activeDownloads = Collections.emptySet();
    @Nullable private String _mediaId;

    public AudioManager(Context context, Fragment fragment) {
        super(context);
        // The application context, so the service client does not keep the fragment's activity
        // alive.
        _context = context.getApplicationContext();
        // The binding follows the fragment: connected from ON_START to ON_STOP, and the commands
        // below do nothing while it is not connected.
        fragment.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_START) {
                connect();
            } else if (event == Lifecycle.Event.ON_STOP) {
                disconnect();
            }
        });
    }

    /**
     * Resumes what is paused, or plays the current stream or queue item again.
     */
    public void play() {
        // The service is started even when not connected; play is then sent only once bound.
        MediaService.safeStart(_context);
        if (isConnected()) {
            getMediaController().getTransportControls().play();
        }
    }

    /**
     * Stops a stream; on-demand audio is paused, so {@link #play()} resumes it.
     */
    public void stop() {
        if (isConnected()) {
            getMediaController().getTransportControls().stop();
        }
    }

    public void seekTo(long position) {
        if (isConnected()) {
            getMediaController().getTransportControls().seekTo(position);
        }
    }

    /**
     * Plays the podcast's episodes as the service's queue, from the given one; an episode that is
     * downloaded (and not still downloading) plays from its file.
     */
    public void playPodcast(AudioRssFeed feature, FeedItem item, ArrayList<FeedItem> items) {
        int index = items.indexOf(item);
        // An item not in the list plays alone, as a queue of one.
        if (index < 0) {
            items = new ArrayList<>(Collections.singletonList(item));
            index = 0;
        }
        final ArrayList<QueueItem> queue = new ArrayList<>(items.size());
        final DownloadManager downloadManager = DownloadManager.getInstance(_context);
        try {
            for (FeedItem feedItem : items) {
                final DownloadManager.Download download = downloadManager.getDownload(feedItem);
                // The file plays only when a download record exists, it is not still in progress
                // and its file is on disk; otherwise the media link streams.
                final String uri = download != null && !_activeDownloads.contains(download.fileName) &&
                        new File(download.filePath).exists() ?
                        Uri.fromFile(new File(download.filePath)).toString() : feedItem.getMediaLink();
                // The media link is passed besides the uri that plays, so the remote link names
                // the episode even when its file plays; an episode without an image shows the
                // feature's.
                queue.add(new QueueItem(feature.getId(), AudioStreamInfo.TYPE_ON_DEMAND, uri, feedItem.getMediaLink(),
                        feedItem.getTitle(), TextUtils.isEmpty(feedItem.getImageLink()) ? feature.getImage() : feedItem.getImageLink(),
                        feedItem.getMediaLink()));
            }
        } finally {
            // Closed in finally, so a failure while building the queue does not leave the manager
            // open.
            downloadManager.close();
        }
        MediaService.safeStart(_context);
        setQueue(queue, index, feature.getName());
        // index was reassigned above, so the lambda needs this final copy.
        final int start = index;
        // The skip waits for the binding, and may run after this method returns.
        whenConnected(() -> getMediaController().getTransportControls().skipToQueueItem(start));
    }

    /**
     * Plays one file or URL on its own, leaving any queue.
     */
    public void playFile(Uri uri, String title, @Nullable String imageUrl) {
        final AudioStreamInfo info = new AudioStreamInfo(uri, null);
        info.name = title;
        info.type = AudioStreamInfo.TYPE_ON_DEMAND;
        info.shouldCaptureMetadata = false;
        info.defaultImageUrl = imageUrl;
        // While bound the URI goes straight to the transport controls; otherwise the controller's
        // play(info) takes it.
        if (isConnected()) {
            MediaService.safeStart(_context);
            getMediaController().getTransportControls().playFromUri(uri, info.toBundle());
        } else {
            play(info);
        }
    }

    /**
     * Whether the queue goes on to the next episode when one ends.
     */
    public void setAutoPlay(boolean autoPlay) {
        setQueueAutoAdvance(autoPlay);
    }

    /**
     * The file names of downloads still in progress, which play from the network.
     */
    public void setActiveDownloads(Set<String> activeDownloads) {
        // The set is held as given; it is read again by each playPodcast.
        _activeDownloads = activeDownloads;
    }

    /**
     * @return the remote URL of what plays (an episode's media link even when its file plays), or null.
     */
    @Nullable
    public String getStreamUrl() {
        final PlaybackStateCompat state = getState();
        // "originalUri" in the state's extras holds the remote URL.
        return state != null && state.getExtras() != null ? state.getExtras().getString("originalUri") : null;
    }

    public long getPosition() {
        final PlaybackStateCompat state = getState();
        // A negative position means it is unknown, and reads as 0.
        if (state == null || state.getPosition() < 0) {
            return 0;
        }
        long position = state.getPosition();
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            // Extrapolated since the last update: 10000 ms reported 2000 ms ago at speed 1.0 gives
            // 12000 ms.
            position += (long) ((SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()) * state.getPlaybackSpeed());
        }
        return position;
    }

    /**
     * @return the duration in ms, 0 or less when unknown.
     */
    public long getDuration() {
        final MediaControllerCompat controller = getMediaController();
        final MediaMetadataCompat metadata = controller != null ? controller.getMetadata() : null;
        return metadata != null ? metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0;
    }

    public boolean isPlaying() {
        final int state = getStateValue();
        // Buffering and seeking count as playing, so a UI does not flip to paused during them.
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING ||
                state == PlaybackStateCompat.STATE_FAST_FORWARDING || state == PlaybackStateCompat.STATE_REWINDING;
    }

    public boolean isBuffering() {
        return getStateValue() == PlaybackStateCompat.STATE_BUFFERING;
    }

    public boolean isPaused() {
        return getStateValue() == PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * A change of what plays is told from the state's stream (an episode's media link is its
     * media id), so that getStreamUrl() already names it in onMediaIdChanged.
     */
    @Override
    protected void onPlaybackStateChanged(@Nullable PlaybackStateCompat state) {
        final String mediaId = getStreamUrl();
        // _mediaId starts null, so a first state with no stream URL reports no change.
        if (!TextUtils.equals(mediaId, _mediaId)) {
            _mediaId = mediaId;
            onMediaIdChanged(mediaId);
        }
        // A null state reaches subclasses as STATE_NONE.
        onPlaybackStateChanged(state != null ? state.getState() : PlaybackStateCompat.STATE_NONE);
    }

    /**
     * @param state a PlaybackStateCompat.STATE_* value
     */
    protected void onPlaybackStateChanged(int state) {
    }

    protected void onMediaIdChanged(@Nullable String mediaId) {
    }

    @Nullable
    private PlaybackStateCompat getState() {
        final MediaControllerCompat controller = getMediaController();
        return controller != null ? controller.getPlaybackState() : null;
    }

    private int getStateValue() {
        final PlaybackStateCompat state = getState();
        return state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
    }
}
