package com.quavaren.media.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.tritondigital.player.TritonPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * How a client starts, binds and commands MediaService. {@link #play} starts the service on a stream;
 * {@link #connect()} binds it and drives a MediaControllerCompat on its session, reporting through the
 * overridable on... methods until {@link #disconnect()}; commands given before it is bound are sent
 * once it is. A playback error that the service publishes
 * in the state's extras is handed back to it as COMMAND_ERROR, which turns the state to STATE_ERROR
 * with the error's message.
 */
public class MediaServiceController {
    public static final String EXTRA_AUDIO_STREAM_INFO = "com.quavaren.media.AUDIO_STREAM_INFO";
    private static final String COMMAND_PREFIX = "com.quavaren.media.service.";

    private final Context _context;
    @Nullable private MediaControllerCompat _mediaController;
    private boolean _isBound;
    @Nullable private String _reportedError;
    private final List<Runnable> _pendingCommands = new ArrayList<>();

    private final ServiceConnection _serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only when MediaService runs in this process; a remote binder would be
            // a proxy.
            final MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            _mediaController = new MediaControllerCompat(_context, binder.getMediaToken());
            _mediaController.registerCallback(_callback);
            // Queued commands run in the order given, after the controller exists and before
            // onConnected.
            for (Runnable pending : _pendingCommands) {
                pending.run();
            }
            _pendingCommands.clear();
            onConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding is kept. With BIND_AUTO_CREATE the system reconnects when the service
            // comes back, and a new controller is made then.
            releaseController();
        }
    };

    private final MediaControllerCompat.Callback _callback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            reportError(state);
            MediaServiceController.this.onPlaybackStateChanged(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            MediaServiceController.this.onMetadataChanged(metadata);
        }
    };

    public MediaServiceController(Context context) {
        // The application context is kept, so a controller outliving an activity does not hold
        // that activity.
        _context = context.getApplicationContext();
    }

    /**
     * Triton streams are given as triton://MOUNT?broadcaster=BROADCASTER&name=STATION_NAME.
     *
     * @return the TritonPlayer settings for such a URI, or null for any other URI.
     */
    @Nullable
    public static Bundle createTritonBundleFromUri(@Nullable Uri uri) {
        // The mount comes from the host. Broadcaster and name are null when missing from the
        // query.
        if (uri == null || !"triton".equalsIgnoreCase(uri.getScheme()) || TextUtils.isEmpty(uri.getHost())) {
            return null;
        }
        final Bundle settings = new Bundle(3);
        settings.putString(TritonPlayer.SETTINGS_STATION_MOUNT, uri.getHost());
        settings.putString(TritonPlayer.SETTINGS_STATION_BROADCASTER, uri.getQueryParameter("broadcaster"));
        settings.putString(TritonPlayer.SETTINGS_STATION_NAME, uri.getQueryParameter("name"));
        return settings;
    }

    /**
     * Starts the service playing the stream; the service keeps playing without a bound client.
     */
    public void play(AudioStreamInfo audioStreamInfo) {
        // Clearing the error lets the same message be reported again for the new stream.
        _reportedError = null;
        final Intent intent = new Intent(Intent.ACTION_VIEW, audioStreamInfo.getUri(), _context, MediaService.class);
        intent.putExtra(EXTRA_AUDIO_STREAM_INFO, audioStreamInfo.toBundle());
        MediaService.safeStart(_context, intent);
    }

    public void connect() {
        // bindService may return false. _isBound then stays false, so connect can be called again.
        if (!_isBound) {
            _isBound = _context.bindService(new Intent(_context, MediaService.class), _serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void disconnect() {
        if (_isBound) {
            _context.unbindService(_serviceConnection);
            _isBound = false;
        }
        // Commands still queued are kept and run on the next connection.
        releaseController();
    }

    public boolean isConnected() {
        return _mediaController != null;
    }

    @Nullable
    public MediaControllerCompat getMediaController() {
        return _mediaController;
    }

    /**
     * Replaces the service's queue; a following skip to an item or play starts it.
     */
    public void setQueue(ArrayList<QueueItem> queue, int currentIndex, @Nullable String queueTitle) {
        final Bundle extras = new Bundle(3);
        extras.putParcelableArrayList("queue", queue);
        extras.putInt("currentIndex", currentIndex);
        extras.putString("queueTitle", queueTitle);
        sendCommand("COMMAND_SET_QUEUE", extras);
    }

    public void setQueueAutoAdvance(boolean autoAdvance) {
        sendCommand(autoAdvance ? "COMMAND_QUEUE_AUTO_ADVANCE_ON" : "COMMAND_QUEUE_AUTO_ADVANCE_OFF", null);
    }

    private void sendCommand(String command, @Nullable Bundle extras) {
        // The lambda reads _mediaController only when it runs, which whenConnected allows only
        // after the field is set.
        whenConnected(() -> _mediaController.sendCommand(COMMAND_PREFIX + command, extras, null));
    }

    /**
     * Runs a command on the controller now, or, in order, once the service is bound.
     */
    protected void whenConnected(Runnable command) {
        // The pending list is not synchronized. Connection callbacks arrive on the main thread, so
        // calls belong there too.
        if (_mediaController == null) {
            _pendingCommands.add(command);
        } else {
            command.run();
        }
    }

    private void reportError(@Nullable PlaybackStateCompat state) {
        if (state == null || state.getExtras() == null) {
            return;
        }
        final Bundle extras = state.getExtras();
        // The class loader must be set before reading the Parcelable; otherwise the bundle cannot
        // find MediaServiceError.
        extras.setClassLoader(MediaServiceError.class.getClassLoader());
        final MediaServiceError error = extras.getParcelable("error");
        // PLAYING clears the remembered error. Otherwise each distinct message is sent once, and
        // never while the state is already STATE_ERROR, so the error state the service publishes
        // does not trigger another COMMAND_ERROR.
        if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            _reportedError = null;
        } else if (error != null && state.getState() != PlaybackStateCompat.STATE_ERROR &&
                !TextUtils.equals(error.getMessage(), _reportedError)) {
            _reportedError = error.getMessage();
            final Bundle args = new Bundle(1);
            args.putString("message", _reportedError);
            sendCommand("COMMAND_ERROR", args);
        }
    }

    private void releaseController() {
        if (_mediaController != null) {
            // Unregistering stops callbacks from reaching a released controller.
            _mediaController.unregisterCallback(_callback);
            _mediaController = null;
        }
    }

    protected void onConnected() {
    }

    protected void onPlaybackStateChanged(@Nullable PlaybackStateCompat state) {
    }

    protected void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
    }
}
