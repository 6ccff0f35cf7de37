/*
 * Builds and posts MediaService's playback notification from the state and metadata of the
 * service's own media session, read through a MediaControllerCompat made on first use. Each
 * startNotification call rebuilds the whole notification, calls startForeground, and leaves the
 * foreground again when not playing. Artwork is loaded by Picasso into a Target held in a field,
 * and its callback calls startNotification again once the bitmap arrives. stopNotification cancels
 * the load, forgets the artwork and removes the notification.
 */
package com.quavaren.media.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.quavaren.exomediaservice.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * The media notification of MediaService: built from its session's metadata and state, with the
 * artwork loaded through Picasso, and shown while the service runs in the foreground.
 */
public class MediaNotificationManager {
    /**
     * A single fixed id, so each build replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 0x4d53;
    private static final String CHANNEL_ID = "com.quavaren.media.service.PLAYBACK";

    private final MediaService _service;
    private final Picasso _picasso;
    /**
     * Made once from the session token and reused by later calls.
     */
    private MediaControllerCompat _controller;
    /**
     * True between startNotification and stopNotification. A bitmap that arrives outside that span
     * is stored but does not repost the notification.
     */
    private boolean _isStarted;
    /**
     * The art URI last requested, compared with the metadata so the same image is not loaded
     * again.
     */
    private String _artUri;
    private Bitmap _art;

    /**
     * Kept in a field because Picasso holds targets only weakly; a target held nowhere else could
     * be collected before its bitmap arrives.
     */
    private final Target _artTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            _art = bitmap;
            if (_isStarted) {
                startNotification();
            }
        }

        // On failure _art stays null, so the notification has no large icon and is not rebuilt.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    public MediaNotificationManager(MediaService service, Picasso picasso) {
        _service = service;
        _picasso = picasso;
    }

    /**
     * Shows or updates the notification. The service is in the foreground while playing or
     * buffering; otherwise (paused, or before anything plays) the notification stays but can be
     * dismissed, which stops playback.
     */
    public void startNotification() {
        final MediaSessionCompat.Token token = _service.getMediaToken();
        // Channels exist only from Android O. Creating a channel whose id already exists updates
        // that channel, so this call can repeat on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) _service.getSystemService(MediaService.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    _service.getString(R.string.media_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        if (_controller == null) {
            _controller = new MediaControllerCompat(_service, token);
        }
        final MediaControllerCompat controller = _controller;
        final PlaybackStateCompat state = controller.getPlaybackState();
        // Buffering counts as playing, so the service stays in the foreground while a stream
        // loads.
        final boolean isPlaying = state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                state.getState() == PlaybackStateCompat.STATE_BUFFERING);

        // Swiping the notification away sends a media-button STOP. The compact view shows the one
        // action added below, at index 0.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(_service, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_playing)
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(_service, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowActionsInCompactView(0));

        final MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {
            final MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle()).setContentText(description.getSubtitle());
            final String artUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI);
            // Only a change of art URI cancels the pending load and clears the old bitmap. With
            // the same URI, the stored bitmap is reused, or null while it is still loading.
            if (!TextUtils.equals(artUri, _artUri)) {
                _artUri = artUri;
                _art = null;
                _picasso.cancelRequest(_artTarget);
                if (!TextUtils.isEmpty(artUri)) {
                    // An empty or null URI loads nothing, so there is no large icon.
                    _picasso.load(artUri).into(_artTarget);
                }
            }
            // Null until the load ends; the target's callback then rebuilds the notification with
            // the bitmap.
            builder.setLargeIcon(_art);
        }

        if (isPlaying) {
            // When the state does not offer ACTION_PAUSE, the button sends STOP and is labelled
            // Stop, but keeps the pause icon.
            final boolean canPause = (state.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0;
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_pause,
                    _service.getString(canPause ? R.string.media_notification_pause : R.string.media_notification_stop),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(_service,
                            canPause ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_STOP)));
        } else {
            builder.addAction(new NotificationCompat.Action(android.R.drawable.ic_media_play,
                    _service.getString(R.string.media_notification_play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(_service, PlaybackStateCompat.ACTION_PLAY)));
        }

        // startForeground is called every time: a service started with startForegroundService
        // must call it even before anything plays.
        _service.startForeground(NOTIFICATION_ID, builder.build());
        if (!isPlaying) {
            // When not playing, the service leaves the foreground but keeps the notification
            // (false), so the user can swipe it away, which sends STOP.
            _service.stopForeground(false);
        }
        _isStarted = true;
    }

    public void stopNotification() {
        _isStarted = false;
        // Cancelling keeps a late bitmap from arriving after the notification is gone.
        _picasso.cancelRequest(_artTarget);
        _artUri = null;
        _art = null;
        // When paused, stopForeground(false) has already detached the notification from the
        // foreground, so removing it also needs the explicit cancel below.
        _service.stopForeground(true);
        NotificationManagerCompat.from(_service).cancel(NOTIFICATION_ID);
    }
}
