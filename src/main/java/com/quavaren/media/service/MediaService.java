/*
 * Runs audio playback as an Android Service and publishes it through a MediaSessionCompat, which
 * clients control via the bound LocalBinder, start intents or session callbacks. Each play request
 * becomes an AudioStreamInfo that play() routes either to a TritonPlayer (when isTriton()) or to a
 * SimpleExoPlayer fed by OkHttp-backed data sources, with any pre-roll played on ExoPlayer first.
 * Player state changes, in-stream metadata, cue points and Volley lookups for album art, TuneGenie
 * data and DFP ads all end in updateMetadata or updatePlaybackState, which write to the session
 * and start the notification. The current AudioStreamInfo, queue position, wake locks, audio focus
 * and the _nielsen AppSdk are shared by all of these paths. cleanup() tears everything down on
 * task removal and on destroy.
 */
package com.quavaren.media.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.exomediaservice.R;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.media.companion.MediaPicassoProvider;
import com.quavaren.media.companion.MetadataListener;
import com.quavaren.media.companion.MetadataProvider;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.nielsen.app.sdk.AppSdk;
import com.squareup.picasso.Picasso;
import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements every listener interface itself, so Volley album-art responses, audio focus
 * changes, ICY metadata, ExoPlayer events, companion metadata and Triton cue points and states all
 * arrive as methods on this one object. Each registration passes `this`.
 */
@SuppressWarnings("Convert2Lambda")
public class MediaService extends Service implements Response.Listener<String>, Response.ErrorListener,
        AudioManager.OnAudioFocusChangeListener, IcyInputStream.IcyMetadataListener, Player.EventListener,
        MetadataListener, MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnStateChangedListener {
    /**
     * Also serves as the media session tag and the wake and Wi-Fi lock tags.
     */
    private static final String TAG = MediaService.class.getSimpleName();

    /**
     * The same binder instance is returned from every onBind; it only exposes the session token
     * and accepts the session delegate.
     */
    private final LocalBinder _binder = new LocalBinder();

    /**
     * Receives each song, Triton ad and DFP ad once it is published, except songs cleared to null.
     */
    private SongManager _songManager;

    private MediaSessionCompat _mediaSession;
    private SimpleExoPlayer _exoPlayer;
    private TritonPlayer _tritonPlayer;
    /**
     * The stream currently loaded, null until the first play. updatePlaybackState does nothing
     * while it is null. restart() nulls it briefly so that play() treats the same stream as new.
     */
    private AudioStreamInfo _audioStreamInfo;
    /**
     * Caches a granted focus request so getAudioFocus asks the AudioManager only once; cleared on
     * permanent loss and when cleanup abandons focus.
     */
    private boolean _hasAudioFocus;
    /**
     * Set when a transient focus loss paused active playback; the next focus gain consumes it and
     * resumes.
     */
    private boolean _wasPlayingBeforeAudioFocusLoss;
    /**
     * Set when a duckable focus loss lowered the volume; the next focus gain clears it and
     * restores full volume, unless a resume was pending.
     */
    private boolean _didDuckForAudioFocusLoss;
    private MediaNotificationManager _mediaNotificationManager;
    private MediaSessionDelegate _mediaSessionDelegate;
    private WakeLockManager _wakeLockManager;

    /**
     * Either supplied by a MediaFeatureProvider application or built in onCreate; shared by the
     * ExoPlayer data sources and the fallback Picasso downloader.
     */
    private OkHttpClient _okHttpClient;
    /**
     * Wraps the ICY-aware HTTP factory so metadata embedded in the stream reaches
     * onMetadataReceived.
     */
    private DataSource.Factory _mediaDataSourceFactory;
    /**
     * Used by buildMediaSource when the last path segment looks like a playlist.
     */
    private DataSource.Factory _playlistDataSourceFactory;
    private String _userAgent;
    /**
     * Static, so one bandwidth estimate is shared by every data source factory of every service
     * instance.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Static and set up once in the static block; the cookie jar of the built OkHttpClient stores
     * cookies here.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    private RequestQueue _requestQueue;
    /**
     * Pending album-art lookup for the latest song. onResponse reads its song and then nulls it.
     */
    private AlbumArtLinkRequest _albumArtLinkRequest;
    /**
     * Pending DFP ad fetch started by an ad cue point; a newer cue point cancels and replaces it.
     */
    private StringRequest _dfpAdRequest;
    /**
     * One listener instance handles every DFP response and error.
     */
    private final DfpAdListener _dfpAdListener = new DfpAdListener();
    /**
     * Pending two-step TuneGenie lookup; its finish() nulls this field.
     */
    private TuneGenieRequest _tuneGenieRequest;

    /**
     * -1 means no queue is active. Otherwise it is the index into _queueItems and also the
     * session's active queue item id, because setQueue numbers items by index.
     */
    private int _queueCurrentPosition = -1;
    private List<QueueItem> _queueItems;
    /**
     * Persisted in shared preferences; when on, STATE_ENDED advances to the next queue item.
     */
    private boolean _queueAutoAdvance;
    /**
     * The class name doubles as the shared preferences file name.
     */
    private static final String PREFS_NAME = MediaService.class.getName();

    // Stream metadata markers that are not song titles
    private static final Pattern META_IGNORE_PATTERN =
            Pattern.compile("BREAK -|TARGETED -|ENDBREAK -|TARGETSPOT -|NORMAL -");

    /**
     * Created in onCreate on the service's thread; used for the delayed stopSelf, the posted
     * notification start, and as the callback handler given to the ICY data source factory.
     */
    private Handler _handler;

    /**
     * Measurement SDK instance; exists only while the current stream carries both app info and
     * metadata for it.
     */
    private AppSdk _nielsen;
    /**
     * App info JSON the current _nielsen was built from; initializeNielsen compares against it to
     * reuse the instance.
     */
    private String _nielsenAppInfo;
    /**
     * Non-null while position reports run; startNielsen starts at most one and stopNielsen
     * interrupts it.
     */
    private PlayerPositionUpdaterThread _playerPositionUpdaterThread;

    /**
     * Set once the companion service connects and cleared on disconnect or cleanup.
     */
    private MediaCompanionService _mediaCompanionService;
    /**
     * Non-null while a companion bind is outstanding; cleanup unbinds through it.
     */
    private ServiceConnection _companionServiceConnection;

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so each instance is registered exactly
     * once per service lifetime.
     */
    private final NoisyAudioStreamReceiver _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
    /**
     * Also keeps the network snapshot attached to playback error reports.
     */
    private final ConnectivityActionBroadcastReceiver _connectivityActionBroadcastReceiver = new ConnectivityActionBroadcastReceiver();

    /**
     * Starts the service with a plain intent, so onStartCommand only handles media buttons and the
     * foreground extra.
     */
    public static void safeStart(Context context) {
        final Intent intent = new Intent(context, MediaService.class);
        safeStart(context, intent);
    }

    /**
     * Delivers ACTION_STOP through the same start path, so a service that is not running is
     * created just to receive the stop.
     */
    public static void stop(Context context) {
        Intent intent = new Intent("com.quavaren.media.service.ACTION_STOP", null, context, MediaService.class);
        safeStart(context, intent);
    }

    /**
     * On Android O and later, startService from the background throws IllegalStateException; the
     * intent is then retried with startForegroundService, and the FORCE_FOREGROUND extra tells
     * onStartCommand to post the notification. Below O the exception is rethrown.
     */
    static void safeStart(Context context, Intent intent) {
        try {
            context.startService(intent);
            Log.d(TAG, "safeStart service started normal");
        } catch (final IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true);
                context.startForegroundService(intent);
                Log.d(TAG, "safeStart service started as foreground");
            } else {
                throw e;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before buildDataSourceFactory, which hands it to the ICY factory.
        _handler = new Handler();

        // Created early because play, stop and the player callbacks all release or acquire through
        // it.
        _wakeLockManager = new WakeLockManager();

        // Built unconditionally but only used when the application does not supply a client.
        final OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okHttpBuilder.cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));

        // A resource flag can restrict connections to HTTP/1.1.
        if (getResources().getBoolean(R.bool.com_quavaren_media_service_only_http_1_1)) {
            okHttpBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }

        // Either provided value may be null, in which case the defaults below are used.
        if (getApplication() instanceof MediaFeatureProvider) {
            final MediaFeatureProvider mediaFeatureProvider = (MediaFeatureProvider) getApplication();
            _okHttpClient = mediaFeatureProvider.provideOkHttpClient();
            _userAgent = mediaFeatureProvider.provideUserAgent();
        }

        if (_okHttpClient == null) {
            _okHttpClient = okHttpBuilder.build();
        }

        if (_userAgent == null) {
            _userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        }
        Log.d(TAG, "onCreate: " + _userAgent);

        // Needs _okHttpClient, _userAgent and _handler already set, so it has to come after them.
        buildDataSourceFactory(true);

        initializeVolley();

        // The session must exist before SongManager and the notification manager are used, since
        // playback state is published through it.
        createMediaSession();
        _songManager = SongManager.getInstance(this);

        // Picasso is taken from MediaFeatureProvider first, then MediaPicassoProvider, and
        // otherwise built over the same OkHttpClient.
        Picasso picasso = null;
        if (getApplication() instanceof MediaFeatureProvider) {
            picasso = ((MediaFeatureProvider) getApplication()).providePicasso();
        }
        if (picasso == null && getApplication() instanceof MediaPicassoProvider) {
            picasso = ((MediaPicassoProvider) getApplication()).providePicasso();
        }
        if (picasso == null) {
            //noinspection TooBroadScope
            final Picasso.Builder picassoBuilder = new Picasso.Builder(this);
            picassoBuilder.downloader(new OkHttp3Downloader(_okHttpClient));
            picasso = picassoBuilder.build();
        }
        _mediaNotificationManager = new MediaNotificationManager(this, picasso);

        registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        registerReceiver(_connectivityActionBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Defaults to true when the preference was never written.
        _queueAutoAdvance = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getBoolean("queue_auto_advance", true);

        // Binding starts only when the application offers a companion service intent.
        if (getApplication() instanceof MediaCompanionApplication) {
            initializeCompanionService((MediaCompanionApplication) getApplication());
        }
    }

    /**
     * Drops foreground state and tears down immediately, then stops the service half a second
     * later; onDestroy then runs cleanup a second time.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved");
        stopForeground(true);
        cleanup();
        _handler.postDelayed(this::stopSelf, 500);
    }

    /**
     * The broadcast receivers are unregistered only here, matching their registration in onCreate.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceiver(_noisyAudioStreamReceiver);
        unregisterReceiver(_connectivityActionBroadcastReceiver);
        cleanup();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routes media button key events in the intent to the session callback before any other
        // handling.
        MediaButtonReceiver.handleIntent(_mediaSession, intent);

        if (intent != null) {
            // Set by safeStart when the service had to be started in the foreground; posting
            // defers the notification start until this call returns.
            if (intent.getBooleanExtra("com.quavaren.media.service.FORCE_FOREGROUND", false)) {
                _handler.post(() -> _mediaNotificationManager.startNotification());
            }

            // An ACTION_VIEW intent plays its data URI; the optional extras bundle may be null and
            // goes to AudioStreamInfo as is.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                play(new AudioStreamInfo(intent.getData(), intent.getBundleExtra("com.quavaren.media.AUDIO_STREAM_INFO")));
            } else if ("com.quavaren.media.service.ACTION_STOP".equals(intent.getAction())) {
                stop();
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Pushes the current state so a newly bound client sees it at once; nothing is published
        // if no stream was ever played.
        updatePlaybackState();
        return _binder;
    }

    @Override
    public void onRebind(Intent intent) {
        updatePlaybackState();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind isPlaying = " + isPlaying() + ", isPaused = " + isPaused());
        // isPlaying() is also true while ExoPlayer is paused, so the notification is removed when
        // playback is stopped or paused and kept only while actively playing.
        if (!isPlaying() || isPaused()) {
            _mediaNotificationManager.stopNotification();
        }
        // Returning true makes later binds go through onRebind.
        return true;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed album-art lookup is handled as an empty response, so the song is still
        // published with the fallback image.
        Log.w(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    /**
     * Ends the album-art step of onNewSong. With a TuneGenie URL the link is kept only if
     * non-empty and TuneGenie continues the chain; without one the default image replaces an empty
     * link and the song is published here.
     */
    @Override
    public void onResponse(String response) {
        // The song must be read before the request reference is dropped.
        final Song song = _albumArtLinkRequest.getSong();
        _albumArtLinkRequest = null;

        if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
            if (!TextUtils.isEmpty(response)) {
                song.setImageLink(response);
            }

            getTuneGenieInfo(song);
        } else {
            song.setImageLink(TextUtils.isEmpty(response) ? _audioStreamInfo.defaultImageUrl : response);
            _songManager.add(song);
            updateMetadata(song);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Gain after a transient loss resumes playback; gain after ducking only restores the
            // volume.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (_wasPlayingBeforeAudioFocusLoss) {
                    _wasPlayingBeforeAudioFocusLoss = false;
                    resume();
                } else if (_didDuckForAudioFocusLoss) {
                    _didDuckForAudioFocusLoss = false;
                    setVolume(1.0f);
                }
                break;

            // Permanent loss: on-demand content pauses and keeps its position, live content stops.
            // Focus is marked lost so the next play asks again.
            case AudioManager.AUDIOFOCUS_LOSS:
                _wasPlayingBeforeAudioFocusLoss = false;
                _didDuckForAudioFocusLoss = false;
                if (_audioStreamInfo != null && _audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND) {
                    pause();
                } else {
                    stop();
                }
                // Undoes any earlier duck, because the pending flags were just cleared and the
                // gain branch would no longer restore it.
                setVolume(1.0f);
                _hasAudioFocus = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only active playback records the pause, so a later gain never resumes something
                // the user had paused.
                if (isPlaying() && !isPaused()) {
                    _wasPlayingBeforeAudioFocusLoss = true;
                    pause();
                } else {
                    _wasPlayingBeforeAudioFocusLoss = false;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // setVolume only affects the Triton player, so ducking lowers Triton streams to a
                // tenth of full volume.
                if (isPlaying()) {
                    _didDuckForAudioFocusLoss = true;
                    setVolume(0.1f);
                } else {
                    _didDuckForAudioFocusLoss = false;
                }
                break;
        }
    }

    @Override
    public void onMetadataReceived(String metadata, Map<String, String> extras) {
        // Metadata with a tilde is rebuilt as "first - second", for example "Artist~Title" becomes
        // "Artist - Title"; fields after the second are dropped.
        final String[] values = metadata.split("~");
        if (values.length > 1) {
            metadata = values[0] + " - " + values[1];
        }
        // find() matches anywhere, so any text containing one of the markers is treated as no
        // song.
        if (META_IGNORE_PATTERN.matcher(metadata).find()) {
            metadata = "";
        } else {
            try {
                // URL-decodes the text, for example "A%20B+C" becomes "A B C". A malformed escape
                // keeps the undecoded text.
                metadata = URLDecoder.decode(metadata, "UTF-8");
            } catch (final UnsupportedEncodingException e) {
                metadata = "";
            } catch (final IllegalArgumentException ignore) {
                // Malformed encoded sequences may cause an IllegalArgumentException which is a RuntimeException
            }
        }
        // Empty text or a bare separator clears the song, which republishes the generic stream
        // metadata.
        if (metadata.length() <= 0 || " - ".equals(metadata)) {
            onNewSong(null);
        } else if (isPlaying()) {
            final Song song = Song.createFromMetadata(metadata, _audioStreamInfo.id, _audioStreamInfo.name,
                    _audioStreamInfo.metadataDelimiter, _audioStreamInfo.isArtistFirstInMetadata);

            onNewSong(song);
        }
    }

    /**
     * Required by Player.EventListener; timeline changes need no handling here.
     */
    @Override
    public void onTimelineChanged(final Timeline timeline, final Object manifest, final int reason) {

    }

    @Override
    public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {
        // Refreshes the session duration whenever tracks change; ExoPlayer reports C.TIME_UNSET
        // while the duration is unknown.
        setMetadataDuration(_exoPlayer.getDuration());
    }

    @Override
    public void onLoadingChanged(final boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        Log.d(TAG, "onPlayerStateChanged: " + playbackState +
                ", duration = " + _exoPlayer.getDuration());
        switch (playbackState) {
            case Player.STATE_IDLE:
                // Idle: pending lookups are dropped and the locks released, since nothing is
                // loading.
                cancelRequests();
                _wakeLockManager.release();
                break;
            case Player.STATE_BUFFERING:
                break;
            case Player.STATE_READY:
                // Only on-demand content gets a duration; live streams keep none.
                if (_audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND) {
                    setMetadataDuration(_exoPlayer.getDuration());
                }
                break;
            case Player.STATE_ENDED:
                // The pre-roll has just finished. The stream info loses its pre-roll and restart()
                // runs; with no queue active this plays the main stream.
                if (_audioStreamInfo != null && _audioStreamInfo.preRoll != null) {
                    _audioStreamInfo = _audioStreamInfo.withNoPreRoll();
                    restart();
                } else if (!_queueAutoAdvance || !playNextInQueue()) {
                    cancelRequests();
                    stopNielsen();
                    _wakeLockManager.release();
                }
                break;
        }
        // Every ExoPlayer state change is published, including errors read from getPlayerError().
        updatePlaybackState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Only locks and measurement are handled here; the error itself reaches clients through
        // updatePlaybackState, which wraps getPlayerError().
        Log.d(TAG, "onPlayerError: " + e.getMessage(), e);
        _wakeLockManager.release();
        stopNielsen();
    }

    @Override
    public void onPositionDiscontinuity(final int reason) {

    }

    /**
     * Speed changes alter the speed reported with the playback state, so it is republished.
     */
    @Override
    public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
        updatePlaybackState();
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onStateChanged(MediaPlayer mediaPlayer, int state) {
        // Mirrors onPlayerStateChanged for the Triton player.
        switch (state) {
            case MediaPlayer.STATE_ERROR:
                Log.d(TAG, "TritonPlayer error: " + mediaPlayer.getErrorCode() + " - " + MediaPlayer.debugErrorToStr(mediaPlayer.getErrorCode()));
                _wakeLockManager.release();
                stopNielsen();
                break;
            case MediaPlayer.STATE_CONNECTING:
                break;
            case MediaPlayer.STATE_STOPPED:
                cancelRequests();
                stopNielsen();
                _wakeLockManager.release();
                break;
            case MediaPlayer.STATE_PLAYING:
                break;
            case MediaPlayer.STATE_RELEASED:
                // Released: the reference is dropped so isPlaying, pause and resume treat Triton
                // as absent.
                _tritonPlayer = null;
                break;
        }
        // Every Triton state change is published.
        updatePlaybackState();
    }

    @Override
    public void onCuePointReceived(MediaPlayer mediaPlayer, Bundle bundle) {
        // A cue point without a bundle is ignored; one without a cue_type falls through to the
        // default case.
        if (bundle == null) {
            return;
        }
        String cueType = bundle.getString("cue_type");

        if (cueType == null) {
            cueType = "unknown";
        }

        switch (cueType) {
            // Any ad cue clears the song. For ads other than an endbreak, an empty custom_scast_1
            // publishes the cue itself as a Triton ad; otherwise that value is fetched as a DFP ad
            // and any pending fetch is cancelled. An endbreak only clears the song.
            case "ad":
                onNewSong(null);
                String adType = bundle.getString("ad_type");
                if (!"endbreak".equals(adType)) {
                    String customScast1 = bundle.getString("custom_scast_1");
                    if (customScast1 == null || customScast1.isEmpty()) {
                        onNewTritonAd(bundle);
                    } else {
                        Log.d(TAG, "Triton DFP Ad URL: " + customScast1);
                        if (_dfpAdRequest != null) {
                            _dfpAdRequest.cancel();
                        }
                        _dfpAdRequest = new StringRequest(customScast1, _dfpAdListener, _dfpAdListener);
                        _requestQueue.add(_dfpAdRequest);
                    }
                }
                break;
            case "track":
                // A track cue becomes a song from its artist, title and cover fields, and any
                // shown ad is cleared.
                final Song song = new Song(bundle.getString("track_artist_name"),
                        bundle.getString("cue_title"),
                        bundle.getString("track_cover_url"),
                        _audioStreamInfo.id, _audioStreamInfo.name);
                onNewSong(song);
                onNewTritonAd(null);
                break;
            default:
                // Unknown cue types clear both the song and the ad.
                onNewSong(null);
                onNewTritonAd(null);
                break;
        }
    }

    public MediaSessionCompat.Token getMediaToken() {
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    /**
     * Starts or resumes a stream. If the same stream, by AudioStreamInfo.equals, is already
     * playing, both players are just unpaused. Otherwise the stream replaces _audioStreamInfo and
     * one player is prepared from scratch.
     */
    private void play(final AudioStreamInfo audioStreamInfo) {
        // Locks are taken up front; the failure branch below, stop, idle, end and error paths
        // release them.
        _wakeLockManager.acquire();

        if (isPlaying() && audioStreamInfo.equals(_audioStreamInfo)) {
            if (_tritonPlayer != null) {
                _tritonPlayer.play();
            }
            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(true);
            }
        } else {
            // _audioStreamInfo must be set before buildGenericMetadata and initializeNielsen,
            // which both read it.
            _audioStreamInfo = audioStreamInfo;
            initializeNielsen();
            _mediaSession.setMetadata(buildGenericMetadata());
            if (!_mediaSession.isActive()) {
                _mediaSession.setActive(true);
            }
            // Pre-roll path: the Triton player is released and ExoPlayer plays the pre-roll URI
            // without metadata capture; STATE_ENDED later starts the main stream.
            if (_audioStreamInfo.preRoll != null && !_audioStreamInfo.preRoll.isEmpty()) {
                releaseTriton();
                initializePlayer();
                _exoPlayer.setPlayWhenReady(true);
                // Speed comes from the stream info; pitch stays at 1.
                PlaybackParameters playbackParameters = new PlaybackParameters(audioStreamInfo.initialPlaybackSpeed, 1f);
                _exoPlayer.setPlaybackParameters(playbackParameters);
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setUsage(C.USAGE_MEDIA);
                // On-demand content is tagged as speech, live content as music. Passing true hands
                // audio focus handling for this player to ExoPlayer.
                builder.setContentType(audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND ? C.CONTENT_TYPE_SPEECH : C.CONTENT_TYPE_MUSIC);
                AudioAttributes audioAttributes = builder.build();
                _exoPlayer.setAudioAttributes(audioAttributes, true);
                _exoPlayer.prepare(buildMediaSource(Uri.parse(audioStreamInfo.preRoll), false));

            } else {
                // Triton streams release both players first, so only one player instance exists at
                // a time. The Triton player is created only if the URI yields a bundle and audio
                // focus is granted. Otherwise nothing plays, and the wake locks taken above are
                // released.
                if (_audioStreamInfo.isTriton()) {
                    releasePlayer();
                    releaseTriton();
                    Bundle bundle = MediaServiceController.createTritonBundleFromUri(_audioStreamInfo.getUri());
                    if (bundle != null && getAudioFocus()) {
                        _tritonPlayer = new TritonPlayer(this, bundle);
                        _tritonPlayer.setOnCuePointReceivedListener(this);
                        _tritonPlayer.setOnStateChangedListener(this);
                        _tritonPlayer.play();
                    } else {
                        _wakeLockManager.release();
                    }
                } else {
                    // Non-Triton main stream: same setup as the pre-roll, but with the stream URI
                    // and its own metadata capture flag. The ExoPlayer instance is reused, not
                    // released.
                    releaseTriton();
                    initializePlayer();
                    _exoPlayer.setPlayWhenReady(true);
                    PlaybackParameters playbackParameters = new PlaybackParameters(audioStreamInfo.initialPlaybackSpeed, 1f);
                    _exoPlayer.setPlaybackParameters(playbackParameters);
                    AudioAttributes.Builder builder = new AudioAttributes.Builder();
                    builder.setUsage(C.USAGE_MEDIA);
                    builder.setContentType(audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND ? C.CONTENT_TYPE_SPEECH : C.CONTENT_TYPE_MUSIC);
                    AudioAttributes audioAttributes = builder.build();
                    _exoPlayer.setAudioAttributes(audioAttributes, true);
                    _exoPlayer.prepare(buildMediaSource(audioStreamInfo.getUri(), audioStreamInfo.shouldCaptureMetadata));
                }
            }
        }
        // Published on every path, including the failed Triton start.
        updatePlaybackState();
    }

    /**
     * Full stop: lookups are cancelled, both players stopped, and the stopped state published
     * before measurement and locks are released.
     */
    private void stop() {
        cancelRequests();
        if (_tritonPlayer != null) {
            _tritonPlayer.stop();
        }
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
            _exoPlayer.stop();
        }
        updatePlaybackState();
        stopNielsen();
        _wakeLockManager.release();
    }

    /**
     * Triton has no pause, so it is stopped; ExoPlayer keeps its buffer and position. Wake locks
     * stay held.
     */
    private void pause() {
        if (_tritonPlayer != null) {
            _tritonPlayer.stop();
        }
        if (_exoPlayer != null) {
            _exoPlayer.setPlayWhenReady(false);
        }
        updatePlaybackState();
        stopNielsen();
    }

    private void resume() {
        // Only ExoPlayer can be paused, so isPaused() is false for Triton-only playback; a Triton
        // player, stopped by pause(), is played again.
        if (isPaused() || _tritonPlayer != null) {
            if (_tritonPlayer != null && getAudioFocus()) {
                _tritonPlayer.play();
            }
            if (_exoPlayer != null) {
                _exoPlayer.setPlayWhenReady(true);
            }
        }
        updatePlaybackState();
        // startNielsen only acts for live streams without a pre-roll.
        startNielsen();
    }

    /**
     * Publishes REWINDING or FAST_FORWARDING at the target position before seeking; for example,
     * at 30000 ms a seek to 10000 ms reports REWINDING. The next player state update replaces it.
     * Without ExoPlayer the seek is ignored.
     */
    private void seekTo(final long position) {
        if (_exoPlayer != null) {
            final PlaybackStateCompat state = _mediaSession.getController().getPlaybackState();
            if (state != null) {
                final int newState = position < state.getPosition() ? PlaybackStateCompat.STATE_REWINDING :
                        PlaybackStateCompat.STATE_FAST_FORWARDING;
                _mediaSession.setPlaybackState(new PlaybackStateCompat.Builder(state)
                        .setState(newState, position, state.getPlaybackSpeed(), state.getLastPositionUpdateTime())
                        .build());
            }
            _exoPlayer.seekTo(position);
        }
    }

    /**
     * Replaces the queue without starting playback, stopping anything that is playing. Items get
     * session ids equal to their list index, so skip-to-queue-item ids are indexes. A null list
     * clears the queue; currentIndex is stored as given.
     */
    private void setQueue(final int currentIndex, final List<QueueItem> queueItems, final String queueTitle) {
        if (isPlaying()) {
            stop();
        }

        if (queueItems == null) {
            clearQueue();
        } else {
            long i = 0;
            final List<MediaSessionCompat.QueueItem> mediaQueueItems = new ArrayList<>(queueItems.size());
            for (final QueueItem queueItem : queueItems) {
                mediaQueueItems.add(queueItem.toMediaQueueItem(i));
                i++;
            }
            _mediaSession.setQueueTitle(queueTitle);
            _mediaSession.setQueue(mediaQueueItems);
            _queueCurrentPosition = currentIndex;
            _queueItems = queueItems;
        }
    }

    private void setQueueAutoAdvance(final boolean queueAutoAdvance) {
        _queueAutoAdvance = queueAutoAdvance;
        // apply() writes the preference asynchronously; the in-memory flag is already updated.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putBoolean("queue_auto_advance", queueAutoAdvance).apply();
        // Republishes so the queueAutoAdvance extra reflects the change, but only once a stream
        // exists.
        if (_audioStreamInfo != null) {
            updatePlaybackState();
        }
    }

    private void setQueueTitle(final String queueTitle) {
        _mediaSession.setQueueTitle(queueTitle);
    }

    /**
     * Resets the queue to the no-queue state, which removes the skip actions from later playback
     * states.
     */
    private void clearQueue() {
        _mediaSession.setQueue(null);
        _queueCurrentPosition = -1;
        _queueItems = null;
    }

    /**
     * Returns false when no queue is active or the current item is the last; for a queue of 3 at
     * position 2 the next index 3 is out of range. Otherwise it advances and restarts, which plays
     * the new item.
     */
    private boolean playNextInQueue() {
        final int nextIndex;
        if (_queueCurrentPosition == -1 || (nextIndex = _queueCurrentPosition + 1) >= _queueItems.size()) {
            return false;
        }

        _queueCurrentPosition = nextIndex;
        restart();
        return true;
    }

    /**
     * Does nothing without a queue or at the first item; otherwise it steps back and restarts.
     */
    private void playPreviousInQueue() {
        final int previousIndex;
        if (_queueCurrentPosition == -1 || (previousIndex = _queueCurrentPosition - 1) < 0 ||
                _queueItems.size() <= 0) {
            return;
        }

        _queueCurrentPosition = previousIndex;
        restart();
    }

    /**
     * Ignores ids outside the queue. The item is played with the session's current queue title,
     * and play() restarts it unless the same stream is already playing.
     */
    private void playQueueItem(final int qid) {
        if (_queueCurrentPosition == -1 || qid < 0 || qid >= _queueItems.size()) {
            return;
        }

        final CharSequence queueTitle = _mediaSession.getController().getQueueTitle();
        final AudioStreamInfo audioStreamInfo = new AudioStreamInfo(_queueItems.get(qid), queueTitle != null ? queueTitle.toString() : null);
        _queueCurrentPosition = qid;
        play(audioStreamInfo);
    }

    /**
     * Pauses on-demand content or stops live content, then replaces the published state with
     * STATE_ERROR carrying the message; the error state has to come last or the normal state would
     * overwrite it.
     */
    private void error(final String message) {
        if (_audioStreamInfo != null && _audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND) {
            pause();
        } else {
            stop();
        }
        setErrorPlaybackState(message);
        stopNielsen();
    }

    /**
     * With a queue active, the current item is rebuilt and played. Otherwise the current stream is
     * replayed; nulling it first makes play() prepare it fresh instead of only unpausing. Nothing
     * happens if nothing was ever played.
     */
    private void restart() {
        AudioStreamInfo audioStreamInfo;

        if (_queueCurrentPosition != -1) {
            final CharSequence queueTitle = _mediaSession.getController().getQueueTitle();
            audioStreamInfo = new AudioStreamInfo(_queueItems.get(_queueCurrentPosition), queueTitle != null ? queueTitle.toString() : null);
        } else if ((audioStreamInfo = _audioStreamInfo) == null) {
            return;
        } else {
            _audioStreamInfo = null; // Force play to actually play, not just resume
        }

        play(audioStreamInfo);
    }

    /**
     * Only the Triton player is adjusted; ExoPlayer volume is never changed here.
     */
    private void setVolume(float volume) {
        if (_tritonPlayer != null) {
            _tritonPlayer.setVolume(volume);
        }
    }

    /**
     * Connecting counts as buffering for Triton, as STATE_BUFFERING does for ExoPlayer.
     */
    private boolean isBuffering() {
        if (_tritonPlayer != null && _tritonPlayer.getState() == MediaPlayer.STATE_CONNECTING) {
            return true;
        }
        return _exoPlayer != null && _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING;
    }

    /**
     * True while either player is connecting, buffering or ready, including an ExoPlayer paused
     * with playWhenReady false, so every paused state is also "playing" here.
     */
    private boolean isPlaying() {
        if (_tritonPlayer != null &&
                (_tritonPlayer.getState() == MediaPlayer.STATE_PLAYING ||
                        _tritonPlayer.getState() == MediaPlayer.STATE_CONNECTING)) {
            return true;
        }
        return _exoPlayer != null &&
                (_exoPlayer.getPlaybackState() == Player.STATE_READY ||
                        _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    /**
     * Only ExoPlayer can be paused: it is ready or buffering but not set to play when ready.
     */
    private boolean isPaused() {
        return _exoPlayer != null && (_exoPlayer.getPlaybackState() == Player.STATE_READY ||
                _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) &&
                !_exoPlayer.getPlayWhenReady();
    }

    /**
     * Position is reported only for on-demand content, or when no stream info exists; live streams
     * report PLAYBACK_POSITION_UNKNOWN.
     */
    private long getPosition() {
        if (_exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND)) {
            return _exoPlayer.getCurrentPosition();
        }
        return PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
    }

    /**
     * Reports 0 unless ExoPlayer is actively playing, so session clients do not advance a paused
     * or stopped position; Triton playback also reports 0.
     */
    private float getPlaybackSpeed() {
        return (_exoPlayer != null && (_exoPlayer.getPlaybackState() == Player.STATE_READY ||
                _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) &&
                _exoPlayer.getPlayWhenReady()) ?
                _exoPlayer.getPlaybackParameters().speed : 0.0f;
    }

    private void setPlaybackSpeed(float playbackSpeed) {
        if (_exoPlayer != null) {
            // Pitch is held at 1 whatever the speed.
            _exoPlayer.setPlaybackParameters(new PlaybackParameters(playbackSpeed, 1.0f));
        }
    }

    /**
     * Requests permanent music focus only when not already held; the result is cached. Returns
     * false if no AudioManager is available.
     */
    private boolean getAudioFocus() {
        if (!_hasAudioFocus) {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                _hasAudioFocus = audioManager.requestAudioFocus(this,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                        AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        }
        return _hasAudioFocus;
    }

    /**
     * A null cue point clears the ad. A non-null one is recorded only when a stream is loaded, and
     * is published as a custom action on the playback state.
     */
    private void onNewTritonAd(Bundle cuePoint) {
        if (cuePoint != null && _audioStreamInfo != null) {
            _songManager.add(new TritonAd(cuePoint, _audioStreamInfo.name, _audioStreamInfo.id));
        }
        updatePlaybackState(cuePoint, null);
    }

    /**
     * A null ad, from a failed fetch or parse, clears the ad in the published state.
     */
    private void onNewDfpAd(final DfpAd dfpAd) {
        if (dfpAd != null) {
            _songManager.add(dfpAd);
        }
        updatePlaybackState(null, dfpAd);
    }

    /**
     * Cancelling first keeps late responses for the previous song from overwriting this one. A
     * song needing art goes to the album-art lookup, then TuneGenie if configured, and is
     * published at the end of that chain; a null song publishes the generic metadata.
     */
    private void onNewSong(final Song song) {
        cancelRequests();

        if (song == null) {
            updateMetadata(null);
        } else if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
            _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
            _requestQueue.add(_albumArtLinkRequest);
        } else if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
            getTuneGenieInfo(song);
        } else {
            _songManager.add(song);
            updateMetadata(song);
        }
    }

    private void getTuneGenieInfo(final Song song) {
        // Only one TuneGenie lookup runs at a time; a newer song replaces it.
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    /**
     * Song metadata is marked downloaded for file URIs and not downloaded otherwise, and carries
     * the stream's media id when set.
     */
    private void updateMetadata(Song song) {
        final MediaMetadataCompat mediaMetadataCompat;
        if (song != null) {
            final MediaMetadataCompat.Builder builder =
                    new MediaMetadataCompat.Builder(song.toMediaMetadata());
            if ("file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme())) {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED);
            } else {
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
            }
            if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
            }
            mediaMetadataCompat = builder.build();
        } else {
            mediaMetadataCompat = buildGenericMetadata();
        }
        _mediaSession.setMetadata(mediaMetadataCompat);
    }

    /**
     * Merges the duration into the current session metadata, or into the generic metadata when
     * there is none yet, so song fields are kept.
     */
    private void setMetadataDuration(long duration) {
        final MediaMetadataCompat currentMetadata = _mediaSession.getController().getMetadata();
        final MediaMetadataCompat.Builder builder =
                new MediaMetadataCompat.Builder(currentMetadata == null ? buildGenericMetadata() : currentMetadata);
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        final MediaMetadataCompat mediaMetadataCompat = builder.build();
        _mediaSession.setMetadata(mediaMetadataCompat);
    }

    /**
     * Needs _audioStreamInfo to be set. When the stream name equals the app label, the title is
     * the app name and a subtitle is added only if given; otherwise the title is the stream name
     * and the subtitle is its own subtitle or the app name.
     */
    private MediaMetadataCompat buildGenericMetadata() {
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        if ("file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme())) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED);
        } else {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
        }
        final String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        if (_audioStreamInfo.name.equals(appName)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, appName);
            if (_audioStreamInfo.subtitle != null) {
                builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle);
            }
        } else {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _audioStreamInfo.name);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName);
        }
        if (!TextUtils.isEmpty(_audioStreamInfo.defaultImageUrl)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _audioStreamInfo.defaultImageUrl);
        }
        if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
        }
        return builder.build();
    }

    private void updatePlaybackState() {
        updatePlaybackState(null, null);
    }

    /**
     * Builds and publishes the complete session playback state; nothing is published before the
     * first stream. The extras carry queue settings, both stream URLs, whether the stream is
     * remote, and any ExoPlayer error wrapped with the latest network snapshot.
     */
    private void updatePlaybackState(Bundle cuePoint, DfpAd dfpAd) {
        if (_audioStreamInfo == null) {
            return;
        }
        final Bundle extras = new Bundle(6);
        extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
        extras.putInt("queuePosition", _queueCurrentPosition);
        extras.putString("originalUri", _audioStreamInfo.initialUrl);
        extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
        extras.putBoolean("isStreaming", !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));

        final ExoPlaybackException exoPlaybackException = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
        if (exoPlaybackException != null) {
            Log.d(TAG, "Got playback error.", exoPlaybackException);
            final MediaServiceError mediaServiceError =
                    wrapPlaybackError(exoPlaybackException, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot());
            extras.putParcelable("error", mediaServiceError);
        }

        final PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder();
        playbackBuilder.setExtras(extras);

        long actions = 0;
        // Skip actions and the active queue id are offered only while a queue is active.
        if (_queueCurrentPosition != -1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            playbackBuilder.setActiveQueueItemId(_queueCurrentPosition);
        }

        // "Playing" here excludes a paused ExoPlayer, which falls to the else branch and reports
        // PAUSED. Each publish also starts or stops measurement, so the measurement state follows
        // the published state.
        if (isPlaying() && (_exoPlayer == null || _exoPlayer.getPlayWhenReady())) {
            startNielsen();
            // On-demand content offers pause; live content offers stop.
            actions |= PlaybackStateCompat.ACTION_PLAY_FROM_URI |
                    (_audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_STOP);
            playbackBuilder.setActions(actions);
            playbackBuilder.setState(isBuffering() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING,
                    getPosition(), getPlaybackSpeed());
        } else {
            stopNielsen();
            actions |= PlaybackStateCompat.ACTION_PLAY_FROM_URI |
                    PlaybackStateCompat.ACTION_PLAY;
            playbackBuilder.setActions(actions);
            playbackBuilder.setState(isPaused() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED,
                    getPosition(), getPlaybackSpeed());
        }

        if (_exoPlayer != null) {
            final long bufferedPosition = _exoPlayer.getBufferedPosition();
            playbackBuilder.setBufferedPosition(bufferedPosition);
        }

        // The bound delegate may add its own custom actions to every state.
        if (_mediaSessionDelegate != null) {
            _mediaSessionDelegate.addCustomActions(playbackBuilder);
        }

        // A cue point travels as a custom action with the cue bundle in its extras; only the call
        // that passes it includes it, so the next plain update drops it.
        if (cuePoint != null) {
            final Bundle bundle = new Bundle(1);
            bundle.putBundle("com.quavaren.media.service.TRITON_CUE_POINT", cuePoint);
            final PlaybackStateCompat.CustomAction.Builder customActionBuilder =
                    new PlaybackStateCompat.CustomAction.Builder("com.quavaren.media.service.TRITON_AD", "ad", R.drawable.ic_notification_playing);
            customActionBuilder.setExtras(bundle);
            playbackBuilder.addCustomAction(customActionBuilder.build());
        }

        // A DFP ad travels the same way, as a bundle under its own custom action.
        if (dfpAd != null) {
            final Bundle bundle = new Bundle(1);
            bundle.putBundle("com.quavaren.media.service.DFP_AD", dfpAd.toBundle());
            final PlaybackStateCompat.CustomAction.Builder customActionBuilder =
                    new PlaybackStateCompat.CustomAction.Builder("com.quavaren.media.service.DFP_AD", "dfp-ad", R.drawable.ic_notification_playing);
            customActionBuilder.setExtras(bundle);
            playbackBuilder.addCustomAction(customActionBuilder.build());
        }

        final PlaybackStateCompat playbackState = playbackBuilder.build();
        _mediaSession.setPlaybackState(playbackState);

        // The notification is started for buffering, playing and paused states; other states leave
        // it as it is.
        switch (playbackState.getState()) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_PAUSED:
                _mediaNotificationManager.startNotification();
                break;
            default:
                // do nothing
        }
    }

    /**
     * Builds the same extras and actions as updatePlaybackState, but tolerates a null stream,
     * always offers play, reports an unknown position, and sets STATE_ERROR with an app error code
     * and the given message. The notification is not touched.
     */
    private void setErrorPlaybackState(final String message) {
        final Bundle extras = new Bundle(6);
        extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
        extras.putInt("queuePosition", _queueCurrentPosition);
        if (_audioStreamInfo != null) {
            extras.putString("originalUri", _audioStreamInfo.initialUrl);
            extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
            extras.putBoolean("isStreaming", !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));
        }

        final ExoPlaybackException exoPlaybackException = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
        if (exoPlaybackException != null) {
            Log.d(TAG, "Got playback error.", exoPlaybackException);
            final MediaServiceError mediaServiceError =
                    wrapPlaybackError(exoPlaybackException, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot());
            extras.putParcelable("error", mediaServiceError);
        }

        final PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder();
        playbackBuilder.setExtras(extras);

        long actions = 0;
        if (_queueCurrentPosition != -1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
            playbackBuilder.setActiveQueueItemId(_queueCurrentPosition);
        }

        actions |= PlaybackStateCompat.ACTION_PLAY_FROM_URI |
                PlaybackStateCompat.ACTION_PLAY;
        playbackBuilder.setActions(actions);
        playbackBuilder.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, getPlaybackSpeed());
        playbackBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, message);

        _mediaSession.setPlaybackState(playbackBuilder.build());
    }

    /**
     * Cancels every outstanding lookup and clears its reference, so no late response can publish
     * metadata for an old song.
     */
    private void cancelRequests() {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
            _albumArtLinkRequest = null;
        }
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
            _tuneGenieRequest = null;
        }
        if (_dfpAdRequest != null) {
            _dfpAdRequest.cancel();
            _dfpAdRequest = null;
        }
    }

    /**
     * Companion first: it is told the service is going away before it is unbound. Then the
     * session, both players, locks and measurement are released, the measurement instance is
     * closed on its own thread, and focus is abandoned.
     */
    private void cleanup() {
        cancelRequests();
        if (_mediaCompanionService != null) {
            _mediaCompanionService.onMediaServiceDestroyed(this);
            _mediaCompanionService = null;
        }
        if (_companionServiceConnection != null) {
            unbindService(_companionServiceConnection);
            _companionServiceConnection = null;
        }
        _mediaSession.release();
        releaseTriton();
        releasePlayer();
        _wakeLockManager.release();
        stopNielsen();
        if (_nielsen != null) {
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }
        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }
        if (_hasAudioFocus) {
            final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                // The focus flag is cleared only when the abandon request is granted.
                if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasAudioFocus = false;
                }
            }
        }
    }

    /**
     * Reports play only for live streams without a pre-roll and only when an AppSdk exists. The
     * position updater thread is started once and reused until stopNielsen interrupts it.
     */
    private void startNielsen() {
        if (_audioStreamInfo != null && _audioStreamInfo.type == AudioStreamInfo.TYPE_LIVE &&
                _audioStreamInfo.preRoll == null && _nielsen != null) {
            Log.d(TAG, "startNielsen channelName = " + _audioStreamInfo.nielsenChannel);
            try {
                JSONObject jsonObject = new JSONObject().put("channelName", _audioStreamInfo.nielsenChannel);
                _nielsen.play(jsonObject);
                _nielsen.loadMetadata(_audioStreamInfo.nielsenMetadata);
                if (_playerPositionUpdaterThread == null) {
                    _playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
                    _playerPositionUpdaterThread.start();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating channel info object: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The updater thread is always interrupted; stop() is sent to the AppSdk only under the same
     * stream conditions as startNielsen.
     */
    private void stopNielsen() {
        if (_playerPositionUpdaterThread != null) {
            _playerPositionUpdaterThread.interrupt();
            _playerPositionUpdaterThread = null;
        }
        if (_audioStreamInfo != null && _audioStreamInfo.type == AudioStreamInfo.TYPE_LIVE &&
                _audioStreamInfo.preRoll == null && _nielsen != null) {
            Log.d(TAG, "stopNielsen");
            _nielsen.stop();
        }
    }

    /**
     * Without app info or metadata the instance is cleared. If the app info string is unchanged,
     * the existing instance is kept; otherwise the old one is stopped and closed and a new AppSdk
     * is built from the parsed JSON.
     */
    private void initializeNielsen() {
        if (_audioStreamInfo == null ||
                _audioStreamInfo.nielsenAppInfo == null ||
                _audioStreamInfo.nielsenMetadata == null) {
            clearNielsen();
        } else {
            try {
                if (_nielsen != null && _audioStreamInfo.nielsenAppInfo.equals(_nielsenAppInfo)) {
                    return;
                }
                if (_nielsen != null) {
                    stopNielsen();
                    new NielsenCloserThread(_nielsen).start();
                }
                Log.d(TAG, "initializeNielsen");
                _nielsenAppInfo = _audioStreamInfo.nielsenAppInfo;
                _nielsen = new AppSdk(this, new JSONObject(_nielsenAppInfo), null);

            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating Nielsen app info: " + e.getMessage(), e);
                if (_nielsen != null) {
                    stopNielsen();
                    new NielsenCloserThread(_nielsen).start();
                    _nielsen = null;
                }
            }
        }
    }

    /**
     * Forgets the stored app info too, so the next initialization always builds a new instance.
     */
    private void clearNielsen() {
        _nielsenAppInfo = null;
        if (_nielsen != null) {
            stopNielsen();
            new NielsenCloserThread(_nielsen).start();
            _nielsen = null;
        }
    }

    /**
     * The session callback routes external controls to this service; the session activity opens
     * the app's launcher activity, reusing its task.
     */
    private void createMediaSession() {
        _mediaSession = new MediaSessionCompat(this, TAG);
        _mediaSession.setCallback(new ServiceMediaSessionCallback());

        final PackageManager packageManager = getPackageManager();
        final String packageName = getPackageName();
        final Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            _mediaSession.setSessionActivity(pendingIntent);
        }
    }

    /**
     * The player is created once and reused across streams; stop() resets it before every new
     * prepare. The service registers itself as the only event listener.
     */
    private void initializePlayer() {
        if (_exoPlayer == null) {
            ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            RenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            _exoPlayer = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();
            _exoPlayer.addListener(this);
        }
        _exoPlayer.stop();
    }

    private void releasePlayer() {
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
    }

    private void releaseTriton() {
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
    }

    /**
     * Picks the data source factory from the last path segment: playlist-like names use the
     * playlist factory, otherwise metadata capture selects the ICY factory, else a plain OkHttp
     * factory. A segment with an HLS extension gives an HLS source; anything else is progressive.
     */
    private MediaSource buildMediaSource(Uri uri, boolean captureMetadata) {
        final DataSource.Factory factory;

        final String lastPathSegment = uri.getLastPathSegment();
        if (PlaylistHttpDataSource.inferIsPlaylist(lastPathSegment)) {
            factory = _playlistDataSourceFactory;
        } else if (captureMetadata) {
            factory = _mediaDataSourceFactory;
        } else {
            // The plain factory is built lazily the first time a stream without metadata capture
            // is played.
            buildNoMetadataDataSourceFactory(true);
            factory = _noMetadataDataSourceFactory;
        }

        if (lastPathSegment != null && Util.inferContentType(lastPathSegment) == C.TYPE_HLS) {
            return new HlsMediaSource.Factory(factory).createMediaSource(uri);
        }

        final ProgressiveMediaSource.Factory extractorSourceFactory = new ProgressiveMediaSource.Factory(factory);
        final DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();
        // Constant-bitrate seeking lets progressive files without a seek index, such as CBR MP3,
        // still be seeked by byte offset.
        defaultExtractorsFactory.setConstantBitrateSeekingEnabled(true);
        extractorSourceFactory.setExtractorsFactory(defaultExtractorsFactory);

        return extractorSourceFactory.createMediaSource(uri);
    }

    /**
     * The ICY factory reports stream metadata to this service on _handler.
     * DefaultDataSourceFactory serves local and content URIs itself and passes HTTP to the wrapped
     * factory; the playlist factory also receives the ICY factory.
     */
    private void buildDataSourceFactory(boolean useBandwidthMeter) {
        final IcyHttpDataSourceFactory icyFactory = new IcyHttpDataSourceFactory(_okHttpClient, _userAgent,
                useBandwidthMeter ? BANDWIDTH_METER : null, _handler, this);
        _mediaDataSourceFactory = new DefaultDataSourceFactory(this, useBandwidthMeter ? BANDWIDTH_METER : null, icyFactory);
        _playlistDataSourceFactory = new DefaultDataSourceFactory(this,
                useBandwidthMeter ? BANDWIDTH_METER : null,
                new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, icyFactory));
    }

    /**
     * Built on first use by buildNoMetadataDataSourceFactory and kept for the service's lifetime.
     */
    private DataSource.Factory _noMetadataDataSourceFactory;

    private void buildNoMetadataDataSourceFactory(boolean useBandwidthMeter) {
        if (_noMetadataDataSourceFactory == null) {
            _noMetadataDataSourceFactory =
                    new DefaultDataSourceFactory(this,
                            useBandwidthMeter ? BANDWIDTH_METER : null,
                            useBandwidthMeter ?
                                    new OkHttpDataSourceFactory(_okHttpClient, _userAgent, BANDWIDTH_METER) :
                                    new OkHttpDataSourceFactory(_okHttpClient, _userAgent));
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE. On connect, a companion that provides metadata gets this
     * service as its listener, so its metadata enters onMetadataReceived, and the companion is
     * told it is bound.
     */
    private void initializeCompanionService(final MediaCompanionApplication mediaCompanionApplication) {
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "onServiceConnected mediaCompanionService");
                _mediaCompanionService = ((MediaCompanionService.MediaCompanionBinder) service).getCompanionService();
                if (_mediaCompanionService instanceof MetadataProvider) {
                    ((MetadataProvider) _mediaCompanionService).setMetadataListener(MediaService.this);
                }
                _mediaCompanionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "onServiceDisconnected mediaCompanionService");
                // On disconnect the listener is detached and both references cleared, so cleanup
                // does not unbind a dead connection.
                if (_mediaCompanionService instanceof MetadataProvider) {
                    ((MetadataProvider) _mediaCompanionService).setMetadataListener(null);
                }
                _mediaCompanionService = null;
                _companionServiceConnection = null;
            }
        };

        bindService(mediaCompanionApplication.getMediaCompanionIntent(), _companionServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Uses the application's request queue when it provides one, otherwise builds an OkHttp-backed
     * queue; called once from onCreate.
     */
    private void initializeVolley() {
        if (_requestQueue == null) {
            if (getApplication() instanceof VolleyProvider) {
                _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
            } else {
                _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
            }
        }
    }

    /**
     * Turns an ExoPlayer error into a MediaServiceError whose message names the error type and the
     * stream URI. For HTTP source errors the failing request URI is used instead, which can differ
     * from the stream URI. Each case reads the cause accessor matching its type.
     */
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    private static MediaServiceError wrapPlaybackError(final ExoPlaybackException e, final AudioStreamInfo audioStreamInfo, final MediaServiceError.NetworkSnapshot networkSnapshot) {
        final String message;
        final Throwable cause;
        switch (e.type) {
            default:
                if (audioStreamInfo != null) {
                    message = "Unknown Error: " + audioStreamInfo.getUri();
                } else {
                    message = "Unknown Error";
                }
                cause = e;
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                if (audioStreamInfo != null) {
                    message = "Renderer Error: " + audioStreamInfo.getUri();
                } else {
                    message = "Renderer Error";
                }
                cause = e.getRendererException();
                break;
            case ExoPlaybackException.TYPE_SOURCE: {
                final IOException sourceException = e.getSourceException();
                if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
                    final HttpDataSource.HttpDataSourceException httpDataSourceException = (HttpDataSource.HttpDataSourceException) sourceException;
                    message = "Source Error: " + httpDataSourceException.dataSpec.uri;
                    cause = httpDataSourceException;
                } else if (audioStreamInfo != null) {
                    message = "Source Error: " + audioStreamInfo.getUri();
                    cause = sourceException;
                } else {
                    message = "Source Error";
                    cause = sourceException;
                }
                break;
            }
            case ExoPlaybackException.TYPE_UNEXPECTED:
                if (audioStreamInfo != null) {
                    message = "Unexpected Error: " + audioStreamInfo.getUri();
                } else {
                    message = "Unexpected Error";
                }
                cause = e.getUnexpectedException();
                break;
        }

        return new MediaServiceError(message, cause, networkSnapshot);
    }

    /**
     * Holds a partial CPU wake lock and a full Wi-Fi lock together, with no timeout. The isHeld
     * checks make repeated acquire and release calls safe, so each lock is held at most once.
     */
    private class WakeLockManager {
        private final PowerManager.WakeLock _powerLock;
        private final WifiManager.WifiLock _wifiLock;

        WakeLockManager() {
            final Context applicationContext = getApplicationContext();
            _powerLock = ((PowerManager) applicationContext.getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, TAG);
            _wifiLock = ((WifiManager) applicationContext.getSystemService(WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL, TAG);
        }

        @SuppressLint("WakelockTimeout")
        void acquire() {
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }
            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        void release() {
            if (_powerLock.isHeld()) {
                _powerLock.release();
            }
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    /**
     * Turns a DFP ad fetch into a published ad; an error is treated as a null body.
     */
    private class DfpAdListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(final VolleyError error) {
            Log.e(TAG, "Error loading DFP ad link: " + error.getMessage(), error);
            onResponse(null);
        }

        @Override
        public void onResponse(final String xml) {
            // Clearing the field first means cancelRequests no longer targets a finished request.
            _dfpAdRequest = null;
            // parseFeed receives the stream's name and id; a null result or a missing stream
            // clears the ad.
            final DfpAd dfpAd = _audioStreamInfo != null ?
                    DfpAd.parseFeed(xml, _audioStreamInfo.name, _audioStreamInfo.id) : null;
            Log.d(TAG, (dfpAd != null ? "Triton DFP Ad Created: " : "Triton DFP Ad Not Created: ") + xml);
            onNewDfpAd(dfpAd);
        }
    }


    /**
     * Two-step TuneGenie lookup for one song. The first response supplies the info link and, if
     * art is still missing, the keys for a second request for the artwork. Every path, including
     * errors, ends in finish(), which publishes the song with whatever was found.
     */
    private class TuneGenieRequest implements Response.Listener<JSONObject>, Response.ErrorListener {
        private final Song _song;
        private JsonObjectRequest _request;
        /**
         * Tells onResponse which of the two responses it is handling.
         */
        private boolean _isFirstRequest = true;

        TuneGenieRequest(final Song song) {
            _song = song;
            // Without a TuneGenie URL there is no request, and add() publishes the song
            // immediately.
            if (TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
                _request = null;
            } else {
                _request = new JsonObjectRequest(Request.Method.GET, _audioStreamInfo.tuneGenieUrl, null, this, this);
            }
        }

        void add() {
            if (_request == null) {
                finish();
            } else {
                _requestQueue.add(_request);
            }
        }

        void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
            finish();
        }

        @Override
        public void onResponse(final JSONObject response) {
            try {
                if (_isFirstRequest) {
                    _isFirstRequest = false;
                    // Uses only the first entry of the response array, together with the base URL
                    // from meta.
                    final JSONObject metaObj = response.getJSONObject("meta");
                    final String baseUrl = metaObj.getString("base_url");

                    final JSONArray responseArr = response.getJSONArray("response");
                    final JSONObject first = responseArr.getJSONObject(0);
                    final String artist = first.getString("artist").toLowerCase(Locale.US);
                    final String song = first.getString("song").toLowerCase(Locale.US);

                    // Case-insensitive substring match on either field; for example, a known
                    // artist "adele" matches a returned "adele & friends" even if the titles
                    // differ.
                    if (artist.contains(_song.getArtistName().toLowerCase(Locale.US)) ||
                            song.contains(_song.getTitle().toLowerCase(Locale.US))) {
                        _song.setInfoLink(baseUrl + "/mx" + first.getString("songlink"));

                        if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
                            // The second request reuses the query of the configured TuneGenie URL
                            // and adds the entry's sslg and aslg values.
                            Uri uri = Uri.parse("http://api.tunegenie.com/v1/music/track/").buildUpon()
                                    .encodedQuery(Uri.parse(_audioStreamInfo.tuneGenieUrl).getEncodedQuery())
                                    .appendQueryParameter("sslg", first.getString("sslg"))
                                    .appendQueryParameter("aslg", first.getString("aslg"))
                                    .build();
                            _request = new JsonObjectRequest(Request.Method.GET, uri.toString(), null, this, this);
                            _requestQueue.add(_request);
                            // Returns without finishing, because the second response will finish.
                            return;
                        }
                    }
                } else {
                    // The artwork is used only if it starts with "http"; otherwise the song keeps
                    // its current image.
                    final String image = response.getJSONObject("response").getString("artwork");
                    if (image.startsWith("http")) {
                        _song.setImageLink(image);
                    }
                }
            } catch (final JSONException e) {
                // Missing or malformed fields leave the song as far as it was filled in and still
                // publish it.
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
            }
            finish();
        }

        /**
         * Publishes the song and clears the outer reference so a new lookup can start.
         */
        private void finish() {
            _songManager.add(_song);
            updateMetadata(_song);
            _tuneGenieRequest = null;
        }
    }

    /**
     * Runs AppSdk.close() on its own named thread instead of the caller's.
     */
    private static class NielsenCloserThread extends Thread {
        private final AppSdk _nielsen;

        NielsenCloserThread(final AppSdk nielsen) {
            super("NielsenCloserThread");
            _nielsen = nielsen;
            Log.d(TAG, "NielsenCloserThread created");
        }

        @Override
        public void run() {
            Log.d(TAG, "NielsenCloserThread started");
            _nielsen.close();
            Log.d(TAG, "NielsenCloserThread ended");
        }
    }

    /**
     * Media Session Callback: Called when we receive commands from sources other than
     * our activity or notification (like meta data buttons on a headset, or the display controls
     * on an Android Wear watch).
     */
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * A paused ExoPlayer is resumed in place; anything else restarts the current stream or
         * queue item.
         */
        @Override
        public void onPlay() {
            if (isPaused()) {
                resume();
            } else {
                restart();
            }
        }

        @Override
        public void onPause() {
            // Pre-roll playback also pauses, so the pre-roll keeps its position; live streams
            // stop.
            if (_audioStreamInfo != null &&
                    (_audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND ||
                            _audioStreamInfo.preRoll != null)) {
                pause();
            } else {
                stop();
            }
        }

        @Override
        public void onSkipToNext() {
            playNextInQueue();
        }

        @Override
        public void onSkipToPrevious() {
            playPreviousInQueue();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            // Queue ids are list indexes, so the cast to int matches setQueue's numbering.
            playQueueItem((int) id);
        }

        @Override
        public void onStop() {
            // Stop is handled exactly like pause, so on-demand content keeps its position.
            onPause();
        }

        @Override
        public void onSeekTo(long pos) {
            seekTo(pos);
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            // Search and media-id requests are ignored until a delegate is set through the binder.
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(final Uri uri, final Bundle extras) {
            // The queue is cleared first so restart and auto-advance do not jump back into the
            // previous queue.
            clearQueue();
            play(new AudioStreamInfo(uri, extras));
        }

        @Override
        public void onPlayFromMediaId(final String mediaId, final Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onCommand(final String command, final Bundle extras, final ResultReceiver cb) {
            // Unknown commands are ignored. Every command except COMMAND_ERROR reads extras
            // without a null check.
            switch (command) {
                case "com.quavaren.media.service.COMMAND_SET_QUEUE":
                    final int currentIndex;
                    try {
                        // The class loader must be set before unparcelling, or QueueItem entries
                        // cannot be rebuilt; a BadParcelableException is logged and rethrown.
                        extras.setClassLoader(QueueItem.class.getClassLoader());
                        //noinspection unchecked
                        final List<QueueItem> queueList = extras.getParcelableArrayList("queue");
                        currentIndex = extras.getInt("currentIndex");
                        final String queueTitle = extras.getString("queueTitle");
                        setQueue(currentIndex, queueList, queueTitle);
                    } catch (final BadParcelableException e) {
                        Log.w(TAG, "badParcelableException for set queue", e);
                        throw e;
                    }
                    break;
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON":
                    setQueueAutoAdvance(true);
                    break;
                case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF":
                    setQueueAutoAdvance(false);
                    break;
                case "com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE":
                    setQueueTitle(extras.getString("queueTitle"));
                    break;
                case "com.quavaren.media.service.COMMAND_RESTART":
                    restart();
                    break;
                case "com.quavaren.media.service.COMMAND_ERROR":
                    error(extras != null ? extras.getString("message") : null);
                    break;
                case "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED":
                    // A missing speed value defaults to normal speed.
                    setPlaybackSpeed(extras.getFloat("playbackSpeed", 1.0f));
                    break;
            }
        }

        @Override
        public void onCustomAction(final String action, final Bundle extras) {
            if (_mediaSessionDelegate != null) {
                _mediaSessionDelegate.onCustomAction(action, extras);
            }
        }
    }

    /**
     * Keeps a snapshot of the network state for playback error reports.
     */
    private class ConnectivityActionBroadcastReceiver extends BroadcastReceiver {
        /**
         * Refreshed on each connectivity broadcast and created on demand when an error occurs
         * before any broadcast.
         */
        private MediaServiceError.NetworkSnapshot networkSnapshot;
        private ConnectivityManager _connectivityManager;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (_connectivityManager == null) {
                _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }
            if (_connectivityManager != null) {
                networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                Log.d(TAG, "New Network Snapshot from Broadcast: " + networkSnapshot);
                final NetworkInfo activeNetwork = _connectivityManager.getActiveNetworkInfo();
                Log.w(TAG, "CONNECTIVITY ACTION - " + (activeNetwork != null && activeNetwork.isConnected() ? "connected" : "disconnected"));
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Logs every extra of the broadcast.
                    for (final String s : extras.keySet()) {
                        Log.w(TAG, "key [" + s + "]: " + extras.get(s));
                    }
                } else {
                    Log.w(TAG, "no extras");
                }
            }
        }

        /**
         * Returns the latest snapshot, creating one from the current connection state if none
         * exists; null if no ConnectivityManager is available.
         */
        MediaServiceError.NetworkSnapshot getNetworkSnapshot() {
            if (networkSnapshot == null) {
                if (_connectivityManager == null) {
                    _connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                }
                if (_connectivityManager != null) {
                    networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
                    Log.d(TAG, "New Network Snapshot: " + networkSnapshot);
                }
            }
            return networkSnapshot;
        }
    }

    /**
     * Pauses or stops playback when audio is about to become noisy.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Acts only while something is playing: on-demand content pauses, live content
                // stops.
                if (isPlaying()) {
                    if (_audioStreamInfo != null && _audioStreamInfo.type == AudioStreamInfo.TYPE_ON_DEMAND) {
                        pause();
                    } else {
                        stop();
                    }
                }
            }
        }
    }

    /**
     * Every 2 seconds reports the current wall-clock time in whole seconds as the playhead; for
     * example, 12,345 ms becomes 12. The loop ends when interrupted or when _nielsen becomes null.
     */
    private class PlayerPositionUpdaterThread extends Thread {
        PlayerPositionUpdaterThread() {
            super("PlayerPositionUpdater");
        }

        @Override
        public void run() {
            AppSdk nielsen;
            // _nielsen is copied to a local each pass, so a concurrent null assignment cannot
            // reach setPlayheadPosition.
            while (!isInterrupted() && (nielsen = _nielsen) != null) {
                long time = new Date().getTime();
                time /= 1000;
                nielsen.setPlayheadPosition(time);
                try {
                    //noinspection BusyWait
                    Thread.sleep(2000);
                } catch (final InterruptedException ignore) {
                    // An interrupt during sleep clears the interrupted flag, so the loop has to
                    // break here instead of relying on the loop condition.
                    break;
                }
            }
        }
    }

    /**
     * Source-retention annotation with no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StreamType {}

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        /**
         * Same as the outer getMediaToken: null only before the session is created.
         */
        public MediaSessionCompat.Token getMediaToken() {
            return _mediaSession != null ? _mediaSession.getSessionToken() : null;
        }

        /**
         * The delegate receives search, media-id and custom-action requests and adds custom
         * actions to each published playback state; passing null turns those off.
         */
        public void setMediaSessionDelegate(final MediaSessionDelegate mediaSessionDelegate) {
            _mediaSessionDelegate = mediaSessionDelegate;
        }
    }
}
