/*
 * Plays a list of feed videos, or a single media item, with overlay controls, using either a
 * MediaPlayer drawn on a SurfaceView or an embedded YouTube view, chosen in onCreate by the feed's
 * file type. onCreate unpacks the nested intent bundle, styles the views from the feed colors and
 * tag settings, then calls selectItem, which fills the text views and either loads the YouTube
 * video or prepares the MediaPlayer once the surface exists. Playback then starts from onPrepared
 * or onReady. The fields _wasPlaying, _lastPosition and _wasRestarted are shared by these
 * callbacks, the pause paths and audio focus handling to decide whether to start and where to
 * seek.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.jacobsmedia.util.Formats;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the audio focus, surface, MediaPlayer, seek bar and YouTube view callbacks itself, so
 * each of those objects reports straight into this activity's shared playback fields.
 */
@SuppressWarnings("WeakerAccess")
public class VideoActivity extends AppCompatActivity implements
        AudioManager.OnAudioFocusChangeListener, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener,
        YTPlayerView.YTPlayerViewListener, ShareProvider {

    private static final String TAG = VideoActivity.class.getSimpleName();

    /**
     * EXTRA_ITEMS names both the outer bundle extra on the intent and, inside that bundle, the
     * item list or single item, depending on which factory built the intent.
     */
    private static final String EXTRA_ITEMS = "com.quavaren.wallaby.Items";
    private static final String EXTRA_FEATURE = "com.quavaren.wallaby.Feature";
    /**
     * EXTRA_APP_CONFIG is used both as a separate bundle extra on the intent and as a key in the
     * saved state; EXTRA_WAS_PLAYING and EXTRA_LAST_POSITION appear only in the saved state, while
     * EXTRA_SELECTED_INDEX is used by the list intent and the saved state alike.
     */
    private static final String EXTRA_APP_CONFIG = "com.quavaren.wallaby.APP_CONFIG";
    private static final String EXTRA_SELECTED_INDEX = "com.quavaren.wallaby.SelectedIndex";
    private static final String EXTRA_WAS_PLAYING = "com.quavaren.wallaby.WAS_PLAYING";
    private static final String EXTRA_LAST_POSITION = "com.quavaren.wallaby.LAST_POSITION";
    private static final String EXTRA_MEDIA_MODE = "com.quavaren.wallaby.MEDIA_MODE";

    /**
     * Key for the auto-play choice in the private "settings" preferences; read once in onCreate
     * and rewritten by every setAutoPlay call.
     */
    private static final String PREFS_AUTO_PLAY = "com.quavaren.wallaby.VideoActivity.AUTO_PLAY";

    /**
     * Player parameters passed with every YouTube load in selectItem; the view's own controls are
     * turned off while this activity draws its own overlay controls and drives the player through
     * its API.
     */
    private static final Map<String, String> YT_PLAYER_VARS = new HashMap<>(5);

    static {
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0"); // no builtin controls
        YT_PLAYER_VARS.put("autohide", "1"); // Auto hide builtin
        YT_PLAYER_VARS.put("showinfo", "0"); // Remove video title etc
        YT_PLAYER_VARS.put("rel", "0");
    }

    Toolbar _toolbar;
    ImageView _bottomOverlay;
    SeekBar _seekBar;
    ColorableImageButton _previousButton;
    ColorableImageButton _favoriteButton;
    ColorableImageButton _shareButton;
    TextView _autoPlayButton;
    ColorableImageButton _playButton;
    SurfaceView _surfaceView;
    TextView _title;
    View _mainView;
    YTPlayerView _ytPlayer;
    ColorableImageButton _nextButton;
    ImageView _topOverlay;
    TextView _time;
    TextView _timeRemaining;
    TextView _date;
    TextView _author;
    TextView _subtitle;
    /**
     * Holds the top and bottom control containers bound in inject; showControls and hideControls
     * toggle them together through SHOWN.
     */
    List<View> _controlViews;

    private MediaPlayer _mediaPlayer;
    /**
     * Set only in onPrepared and cleared by each initializeMediaPlayer; playback commands and
     * position queries check it first, since an unprepared or reset player must not be started,
     * paused or asked for its position.
     */
    private boolean _mediaPlayerPrepared = false;
    private List<FeedItem> _items;
    private boolean _isMediaMode;
    private int _selectedIndex;
    private FeedItem _item;
    /**
     * Mirrors whether the control containers are visible; showControls only refreshes and reveals
     * them when it is false, and the seek bar loop stops rescheduling once it is false.
     */
    private boolean _isShowing;
    private FavoriteManager _favoriteManager;
    private boolean _autoPlay;
    private SimpleDateFormat _dateFormat;
    private SharedPreferences _sharedPreferences;
    /**
     * Records the wish to play, not the player's live state: pauseVideo and transient focus loss
     * leave it as is so playback can resume, and only explicit pauses, permanent focus loss or the
     * end of the list clear it.
     */
    private boolean _wasPlaying = false;
    /**
     * Switches onPrepared and onReady from starting unconditionally to resuming only if
     * _wasPlaying and seeking to _lastPosition; both handlers clear it after use.
     */
    private boolean _wasRestarted = false;
    /**
     * Milliseconds into the current item, captured when pausing; 0 means start from the beginning.
     */
    private int _lastPosition = 0;
    private VideoRssFeed.FileType _fileType;
    private AppConfig _appConfig;
    private CacheImageLoader _imageLoader;
    private RequestQueue _requestQueue;
    /**
     * UNKNOWN means no YouTube video has reported a state since the last load; selectItem resets
     * it on every load, and on the MediaPlayer path nothing ever changes it.
     */
    private YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch or, for YouTube, its duration
     * callback; while set, setProgress leaves the seek bar alone so the thumb follows the finger.
     */
    private boolean _isDragging;
    /**
     * Tells selectItem whether it can prepare the new source at once or must wait for
     * surfaceCreated.
     */
    private boolean _surfaceCreated = false;
    private ShareUtil _shareUtil;

    /**
     * The default Handler constructor binds it to the looper of the thread constructing the
     * activity, the main thread on Android, so its messages touch views safely.
     */
    private Handler _handler = new MessageHandler(this);

    /**
     * Builds an intent for list playback: feed, items and starting index go into one inner Bundle
     * stored under EXTRA_ITEMS, which onCreate unpacks; an index past the end is clamped there to
     * the last item.
     */
    public static Intent createIntent(Context context, VideoRssFeed feature, ArrayList<FeedItem> items, int index) {
        Intent intent = new Intent(context, VideoActivity.class);

        Bundle args = new Bundle(3);
        args.putParcelable(EXTRA_FEATURE, feature);
        args.putParcelableArrayList(EXTRA_ITEMS, items);
        args.putInt(EXTRA_SELECTED_INDEX, index);
        intent.putExtra(EXTRA_ITEMS, args);
        return intent;
    }

    /**
     * Builds an intent for a single item; EXTRA_MEDIA_MODE makes onCreate read the feed as a plain
     * RssFeed, hide the auto-play and favorite buttons, and choose the player from the feed's
     * media type.
     */
    public static Intent createMediaModeIntent(Context context, RssFeed feature, FeedItem item) {
        Intent intent = new Intent(context, VideoActivity.class);

        Bundle args = new Bundle(3);
        args.putParcelable(EXTRA_FEATURE, feature);
        args.putParcelable(EXTRA_ITEMS, item);
        args.putBoolean(EXTRA_MEDIA_MODE, true);
        intent.putExtra(EXTRA_ITEMS, args);
        return intent;
    }

    /**
     * Any missing feed, missing item or empty list ends the activity with an error toast before
     * the views are styled or anything is loaded.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        inject(this, this);

        setSupportActionBar(_toolbar);

        Intent intent = getIntent();
        Bundle args = intent.getBundleExtra(EXTRA_ITEMS);
        RssFeed feature;
        // The media-mode flag is read and stored in one step; a bundle without it means list mode.
        if ((_isMediaMode = args.getBoolean(EXTRA_MEDIA_MODE))) {
            // Class loaders are set before each getParcelable so unparcelling can find the app's
            // Parcelable classes.
            args.setClassLoader(RssFeed.class.getClassLoader());
            feature = args.getParcelable(EXTRA_FEATURE);
            FeedItem item = args.getParcelable(EXTRA_ITEMS);
            if (feature == null || item == null) {
                finishWithError();
                return;
            }
            // A media type of 1 selects the YouTube view; any other value uses the MediaPlayer
            // path.
            _fileType = feature.getMediaType() == 1
                    ? VideoRssFeed.FileType.YOUTUBE
                    : VideoRssFeed.FileType.NORMAL;
            // Wrapping the single item in a one-element list lets selectItem, onCompletion and the
            // arrow buttons treat both modes alike; with size 1 both arrows end up disabled.
            _items = Collections.singletonList(item);
            _selectedIndex = 0;
        } else {
            args.setClassLoader(VideoRssFeed.class.getClassLoader());
            VideoRssFeed videoFeature = args.getParcelable(EXTRA_FEATURE);
            feature = videoFeature;
            if (feature == null) {
                finishWithError();
                return;
            }
            _fileType = videoFeature.getFileType();
            args.setClassLoader(FeedItem.class.getClassLoader());
            _items = args.getParcelableArrayList(EXTRA_ITEMS);
            _selectedIndex = args.getInt(EXTRA_SELECTED_INDEX, 0);
            if (_items == null || _items.size() == 0) {
                finishWithError();
                return;
            }
            // Only the upper end is clamped here; a negative index becomes 0 later in selectItem.
            // Example: index 7 with 5 items becomes 4.
            if (_selectedIndex >= _items.size()) _selectedIndex = _items.size() - 1;
        }
        // Favorites are kept per feed id, so the same item can be a favorite in one feed and not
        // another.
        _favoriteManager = FavoriteManager.getInstance(this, feature.getId());

        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        _autoPlay = _sharedPreferences.getBoolean(PREFS_AUTO_PLAY, false);

        // A saved state takes priority over the intent's app config; restoring sets _wasRestarted
        // so onPrepared and onReady take their resume branch instead of starting unconditionally.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable(EXTRA_APP_CONFIG);
            _selectedIndex = savedInstanceState.getInt(EXTRA_SELECTED_INDEX);
            _wasPlaying = savedInstanceState.getBoolean(EXTRA_WAS_PLAYING);
            _lastPosition = savedInstanceState.getInt(EXTRA_LAST_POSITION);
            _wasRestarted = true;
        } else if ((args = intent.getBundleExtra(EXTRA_APP_CONFIG)) != null) {
            args.setClassLoader(AppConfig.class.getClassLoader());
            _appConfig = args.getParcelable(EXTRA_APP_CONFIG);
            _wasRestarted = false;
        } else {
            _wasRestarted = false;
        }

        // initializeVolley must run before configureActionBar, which hands the image loader to the
        // toolbar setup.
        initializeApis();
        initializeVolley();
        configureActionBar();

        FeatureColors colors = feature.getColors();
        // Missing feed colors fall back to black text on a white background.
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

        _mainView.setBackgroundColor(background);
        // MULTIPLY tints the overlay drawables with the background color so the gradient blends
        // into the page.
        _topOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
        _bottomOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

        XmlTagSettings xmlTagSettings;
        // Each text field is shown only if its tag exists and is marked as content; title and
        // subtitle are otherwise removed from the layout with GONE.
        if ((xmlTagSettings = feature.getTitleTag()) != null && xmlTagSettings.isInContent) {
            _title.setTextColor(foreground);
        } else {
            _title.setVisibility(View.GONE);
        }

        if ((xmlTagSettings = feature.getSubtitleTag()) != null && xmlTagSettings.isInContent) {
            _subtitle.setTextColor(foreground);
        } else {
            _subtitle.setVisibility(View.GONE);
        }

        if ((xmlTagSettings = feature.getDateTag()) != null && xmlTagSettings.isInContent) {
            // _dateFormat stays null when the date is hidden, and selectItem then skips setting
            // the date text.
            _dateFormat = new SimpleDateFormat(xmlTagSettings.outputFormat, Locale.getDefault());
            _date.setTextColor(foreground);
        } else {
            _date.setVisibility(View.INVISIBLE);
        }

        // If date and author are both absent both become GONE; if only one is absent it is
        // INVISIBLE, keeping its space in the layout.
        if ((xmlTagSettings = feature.getAuthorTag()) != null && xmlTagSettings.isInContent) {
            _author.setTextColor(foreground);
        } else if (_date.getVisibility() == View.INVISIBLE) {
            _date.setVisibility(View.GONE);
            _author.setVisibility(View.GONE);
        } else {
            _author.setVisibility(View.INVISIBLE);
        }

        _time.setTextColor(foreground);
        _timeRemaining.setTextColor(foreground);
        // Media mode has a single item, so the toggle is hidden; in list mode setAutoPlay writes
        // the button label and saves the preference again.
        if (_isMediaMode) {
            _autoPlayButton.setVisibility(View.INVISIBLE);
        } else {
            _autoPlayButton.setTextColor(foreground);
            setAutoPlay(_autoPlay);
        }

        _playButton.setColors(colors);
        _previousButton.setColors(colors);
        _nextButton.setColors(colors);
        if (_isMediaMode || !feature.hasFavorite()) {
            _favoriteButton.setVisibility(View.INVISIBLE);
        } else {
            _favoriteButton.setColors(colors);
        }
        if (feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // The bar runs from 0 to 1000, so progress is thousandths of the duration;
        // onProgressChanged, onStopTrackingTouch and setProgress all convert with this 1000.
        _seekBar.setMax(1000);
        _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        // The MediaPlayer path needs the surface callback and size tracking; both YouTube types
        // get their events through the view listener instead, so only one of these registrations
        // happens.
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            _mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // The last seen size is remembered so the resize message goes out only when the
                // main view really changes size, not on every layout pass.
                private int _height = 0;
                private int _width = 0;

                @Override public void onGlobalLayout() {
                    int height = _mainView.getHeight();
                    int width = _mainView.getWidth();
                    if (height != _height || width != _width) {
                        _height = height;
                        _width = width;
                        // MSG_CHECK_ASPECT_RATIO triggers updateVideoSize.
                        _handler.sendEmptyMessage(MSG_CHECK_ASPECT_RATIO);
                    }
                }
            });
            _surfaceView.getHolder().addCallback(this);
        } else {
            _ytPlayer.setListener(this);
        }

        // hasAudioFocus requests focus as a side effect; if it is refused the activity closes
        // without loading, otherwise the selected item is loaded.
        if (!hasAudioFocus()) {
            finish();
        } else {
            selectItem(_selectedIndex);
        }

    }

    @Override protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        // A stop and restart keeps all fields, so flagging it here makes the next onPrepared or
        // onReady, if one occurs, resume from the _lastPosition captured in onPause.
        _wasRestarted = true;
    }

    @Override protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Showing the controls on each resume also restarts the seek bar refresh and the
        // five-second hide timer.
        showControls();

        // Registered here and unregistered in onPause, so auto-play changes made elsewhere reach
        // this screen only while it is in the foreground.
        AppSettings.registerSettingChangeReceiverForSetting(this, AppSettings.SettingType.AUTOPLAY_VIDEO, _settingChangedReceiver);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // pauseVideo captures _lastPosition but leaves _wasPlaying untouched, so onPrepared's
        // restart branch can resume a video that was playing.
        pauseVideo();
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is released here; hasAudioFocus requests it again before any later start.
        audio.abandonAudioFocus(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // Saves the index and the resume fields that onCreate reads back from savedInstanceState.
        outState.putParcelable(EXTRA_APP_CONFIG, _appConfig);
        outState.putInt(EXTRA_SELECTED_INDEX, _selectedIndex);
        outState.putBoolean(EXTRA_WAS_PLAYING, _wasPlaying);
        outState.putInt(EXTRA_LAST_POSITION, _lastPosition);
    }

    @Override protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Pending messages are removed so none runs against a destroyed activity; the weak
        // reference alone would still reach it while it is in memory.
        _handler.removeMessages(MSG_UPDATE_SEEKBAR);
        _handler.removeMessages(MSG_HIDE_CONTROLS);
        _handler.removeMessages(MSG_CHECK_ASPECT_RATIO);
        // The YouTube view is stopped only if it ever reported a state; the MediaPlayer is
        // released whenever one was created.
        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) _ytPlayer.stopVideo();
        if (_mediaPlayer != null) _mediaPlayer.release();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Full screen only in landscape
        enableFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the activity shows the controls; returning false leaves the event
        // unconsumed.
        showControls();
        return false;
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {

        // Until the MediaPlayer exists on the NORMAL path, every key event, whatever its code, is
        // consumed here without action.
        if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // True only for the first ACTION_DOWN of a press, so key repeats and key-up events never
        // toggle playback a second time.
        boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;

        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                if (uniqueDown) {
                    doPauseResume();
                    showControls(5000);
                    if (_playButton != null) _playButton.requestFocus();
                }
                // Play/pause keys are consumed on both down and up so the framework does not
                // handle them as well.
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (uniqueDown) {
                    if (_fileType == VideoRssFeed.FileType.NORMAL) {
                        // MEDIA_PLAY is ignored when the player is unprepared, already playing or
                        // focus is refused; focus is checked last, so it is requested only when a
                        // start is possible.
                        if (!_mediaPlayerPrepared
                                || _mediaPlayer.isPlaying()
                                || !hasAudioFocus()) {
                            return true;
                        }
                        _wasPlaying = true;
                        _mediaPlayer.start();
                        updatePausePlay();
                        showControls(5000);
                    } else {
                        // For YouTube, play is ignored while the state is unknown, buffering or
                        // already playing.
                        if (_playerState == YTPlayerView.PlayerState.UNKNOWN
                                || _playerState == YTPlayerView.PlayerState.BUFFERING
                                || _playerState == YTPlayerView.PlayerState.PLAYING
                                || !hasAudioFocus()) {
                            return true;
                        }
                        _wasPlaying = true;
                        _ytPlayer.playVideo();
                        showControls(5000);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            // Pause and stop clear _wasPlaying, so regaining audio focus later does not restart
            // playback.
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if(uniqueDown) {
                    _wasPlaying = false;
                    pauseVideo();
                    updatePausePlay();
                    showControls();
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume keys go to the framework without showing controls; any other key shows
                // them for five seconds first.
                return super.dispatchKeyEvent(event);
            default:
                showControls(5000);
                return super.dispatchKeyEvent(event);
        }
    }

    @Override public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain " + (_wasPlaying ? "(was playing)" : "(not playing)"));
                // On regaining focus only wanted playback resumes: the YouTube view only from
                // PAUSED, the MediaPlayer only if prepared and idle.
                if (_wasPlaying) {
                    if (_playerState == YTPlayerView.PlayerState.PAUSED) _ytPlayer.playVideo();
                    if (_mediaPlayer != null && _mediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        _mediaPlayer.start();
                    }
                    updatePausePlay();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss also forgets the wish to play so a later gain does not resume;
                // transient and duck losses keep _wasPlaying and resume on gain.
                _wasPlaying = false;
            // fall through
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: " + (focusChange == AudioManager.AUDIOFOCUS_LOSS
                                ? "loss"
                                : focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                    ? "loss transient"
                                    : "loss can duck"));
                // Ducking is handled like a transient loss: playback pauses rather than lowering
                // volume.
                pauseVideo();
                updatePausePlay();
                break;
            default:
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
                break;
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        _surfaceCreated = true;
        // selectItem also calls this method to load a new item on an existing surface; each call
        // resets the player and prepares the current _item.
        initializeMediaPlayer();
        // initializeMediaPlayer calls finishWithError on a bad source and leaves the player
        // without a data source, so the setup below is skipped.
        if (isFinishing()) return;
        _mediaPlayer.setDisplay(holder);
        _mediaPlayer.setScreenOnWhilePlaying(true);
        // prepareAsync returns at once; onPrepared continues when the stream is ready.
        _mediaPlayer.prepareAsync();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    /**
     * Destroying the surface leaves the player alone; a new surface triggers surfaceCreated, which
     * resets and re-prepares it.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    @Override public void onPrepared(final MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared");
        _mediaPlayerPrepared = true;
        // Video dimensions are known only after preparation, so the surface is sized here.
        updateVideoSize();
        // After a restart playback starts only if it was wanted, then seeks to the saved position;
        // a fresh start always plays once focus is granted. Clearing the flags makes the next
        // prepared item start normally.
        if (_wasRestarted) {
            if (_wasPlaying && hasAudioFocus()) {
                mediaPlayer.start();
            }
            if (_lastPosition > 0) {
                mediaPlayer.seekTo(_lastPosition);
            }
        } else if (hasAudioFocus()) {
            mediaPlayer.start();
        }
        _wasRestarted = false;
        _lastPosition = 0;
        showControls();
    }

    @Override public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        // Advances only when auto-play is on and a next item exists: with 4 items index 2 moves to
        // 3, index 3 stops. selectItem sets _wasPlaying again so the next item starts.
        if (_autoPlay && _selectedIndex < _items.size() - 1) {
            selectItem(_selectedIndex + 1);
        } else {
            _wasPlaying = false;
            _lastPosition = 0;
        }
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (_mediaPlayer != null && _mediaPlayerPrepared && fromUser) {
            long duration = _mediaPlayer.getDuration();
            // Converts thousandths back to milliseconds: duration 120000 at progress 250 seeks to
            // 30000. Only user moves on a prepared MediaPlayer seek here; the YouTube path seeks
            // in onStopTrackingTouch.
            long newposition = (duration * progress) / 1000L;
            _mediaPlayer.seekTo((int) newposition);
            updateTimes((int)newposition, (int)duration);
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
        // An hour-long timeout keeps the controls up for the whole drag, until onStopTrackingTouch
        // sets five seconds; the refresh loop is halted so it cannot move the thumb mid-drag.
        showControls(3600000);
        _isDragging = true;
        _handler.removeMessages(MSG_UPDATE_SEEKBAR);
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON
                || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            // Progress is captured now because the duration arrives asynchronously; the seek, the
            // end of dragging and the refresh restart all wait for that callback.
            final int progress = seekBar.getProgress();
            _ytPlayer.getDuration(new ValueCallback<Integer>() {
                @Override public void onReceiveValue(Integer duration) {
                    _handler.removeMessages(MSG_UPDATE_SEEKBAR);
                    _isDragging = false;
                    long newposition = (duration.longValue() * progress) / 1000L;
                    _ytPlayer.seekTo((int) newposition, true);
                    updateTimes((int)newposition, duration);
                    showControls(5000);
                    _handler.sendEmptyMessage(MSG_UPDATE_SEEKBAR);
                }
            });
        } else {
            // The MediaPlayer already followed the thumb in onProgressChanged, so this branch only
            // ends dragging, refreshes and restarts the loop.
            _isDragging = false;
            setProgress();
            updatePausePlay();
            showControls(5000);
            _handler.sendEmptyMessage(MSG_UPDATE_SEEKBAR);
        }
    }

    //----------------------------------------------------------------------------------------------
    // YTPlayerViewListener
    //----------------------------------------------------------------------------------------------

    @Override public void onReady(YTPlayerView player) {
        Log.d(TAG, "onReady");
        // Playback starts on a first load, or after a restart only if it was playing; audio focus
        // is requested only in those cases.
        if (!_wasRestarted || _wasPlaying) {
            if (hasAudioFocus()) {
                // Start playback by simulating a tap on the player
                _handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        long now = SystemClock.uptimeMillis();
                        // Create a MotionEvent simulating a tap on screen.
                        MotionEvent tap = MotionEvent.obtain(now, now,
                                MotionEvent.ACTION_DOWN, 1, 1, 0);
                        // The up event is stamped 100 ms after the down at the same point (1, 1)
                        // so the view sees a short tap; both events are recycled after dispatch
                        // because MotionEvent.obtain takes them from a pool.
                        long upTime = SystemClock.uptimeMillis() + 100;
                        MotionEvent up = MotionEvent.obtain(now, upTime,
                                MotionEvent.ACTION_UP, 1, 1, 0);
                        // Dispatch it to the player.
                        _ytPlayer.dispatchTouchEvent(tap);
                        _ytPlayer.dispatchTouchEvent(up);
                        tap.recycle();
                        up.recycle();
                        showControls();
                    }
                }, 10);

                // The seek runs at 510 ms, well after the 10 ms tap, and uses a copy because
                // _lastPosition is zeroed at the end of this method before the runnable runs.
                if (_lastPosition > 0) {
                    final int position = _lastPosition;
                    _handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            _ytPlayer.seekTo(position, true);
                            showControls();
                        }
                    }, 510);
                }

            }
        }
        _wasRestarted = false;
        _lastPosition = 0;
    }

    /**
     * Storing every state lets doPauseResume, pauseVideo, updatePausePlay and the seek bar loop
     * read it synchronously; ENDED advances like onCompletion, any other state updates the play
     * button and restarts the refresh loop.
     */
    @Override public void onStateChanged(YTPlayerView player, YTPlayerView.PlayerState playerState) {
        Log.d(TAG, "onStateChanged: " + playerState.name());
        _playerState = playerState;
        if (playerState == YTPlayerView.PlayerState.ENDED) {
            if (_autoPlay && _selectedIndex < _items.size() - 1) {
                selectItem(_selectedIndex + 1);
            } else {
                _wasPlaying = false;
            }
        } else {
            _playButton.setSelected(playerState == YTPlayerView.PlayerState.PLAYING
                    || playerState == YTPlayerView.PlayerState.BUFFERING);
            _handler.sendEmptyMessage(MSG_UPDATE_SEEKBAR);
        }
    }

    @Override public void onQualityChanged(YTPlayerView player, YTPlayerView.PlaybackQuality playbackQuality) {
        Log.d(TAG, "onQualityChanged: " + playbackQuality.name());
    }

    @Override public void onError(YTPlayerView player, YTPlayerView.PlayerError error) {
        // Player errors are only logged; the activity stays open.
        Log.e(TAG, "onError: " + error.name());
    }

    @Override public void onTouch(YTPlayerView player) {
        showControls();
    }

    //----------------------------------------------------------------------------------------------
    // ShareProvider
    //----------------------------------------------------------------------------------------------

    @Override public void shareItem(Shareable item) {
        // ShareUtil is created on first use and kept for later shares.
        if (_shareUtil == null) _shareUtil = new ShareUtil(this);
        _shareUtil.shareItem(item);
    }

    @Override public String getStoreUrl() {
        // Without an app config no store URL is available and null is returned.
        if (_appConfig != null) {
            return _appConfig.getSettings().storeUrl;
        }
        return null;
    }

    //----------------------------------------------------------------------------------------------
    // Settings
    //----------------------------------------------------------------------------------------------

    private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Boolean autoPlay = AppSettings.getBooleanBroadcastValueForSetting(
                    AppSettings.SettingType.AUTOPLAY_VIDEO, intent);
            // A null result means the broadcast carries no auto-play value, so it is ignored.
            if (autoPlay != null) {
                setAutoPlay(autoPlay);
            }
        }
    };

    //----------------------------------------------------------------------------------------------
    // Button States
    //----------------------------------------------------------------------------------------------

    public void onPlayClick() {
        doPauseResume();
        showControls(5000);
    }

    public void onPreviousClick() {
        // selectItem disables this button at index 0; if called anyway, -1 maps to 0. Next past
        // the last item likewise wraps to 0.
        selectItem(_selectedIndex - 1);
    }

    public void onNextClick() {
        selectItem(_selectedIndex + 1);
    }

    public void onAutoPlayClick() {
        setAutoPlay(!_autoPlay);
        // Broadcasting after the local change shares the new value through AppSettings; receiving
        // it back here only sets the same value again.
        AppSettings.broadcastSettingChange(this, AppSettings.SettingType.AUTOPLAY_VIDEO, _autoPlay);
    }

    public void onFavoriteClick(View v) {
        if (_item == null) return;
        // The button's selected state, set from the favorite manager in selectItem, decides
        // whether this click adds or removes the item.
        if (v.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            v.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            v.setSelected(true);
        }
    }

    public void onShareClick() {
        if (_item == null) return;
        shareItem(_item);
    }

    private void pauseVideo() {
        // The YouTube position arrives asynchronously, so _lastPosition is set and the pause
        // issued inside the callback, after this method has returned.
        if (_playerState == YTPlayerView.PlayerState.PLAYING
                || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            _ytPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                @Override public void onReceiveValue(Integer position) {
                    _lastPosition = position;
                    _ytPlayer.pauseVideo();
                }
            });
        }
        if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
            // The position is read before pausing so a later seek resumes at the same spot.
            _lastPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    private void doPauseResume() {
        // Toggles playback and records the wish in _wasPlaying; starting requires audio focus,
        // pausing does not.
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return;
            if (_mediaPlayer.isPlaying()) {
                _wasPlaying = false;
                _lastPosition = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.pause();
            } else if (hasAudioFocus()) {
                _wasPlaying = true;
                _mediaPlayer.start();
            }
            updatePausePlay();
        } else {
            // Input is ignored until the YouTube view reports a state after a load.
            if (_playerState == YTPlayerView.PlayerState.UNKNOWN) return;
            if (_playerState == YTPlayerView.PlayerState.PLAYING
                    || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _wasPlaying = false;
                _ytPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                    @Override public void onReceiveValue(Integer position) {
                        _lastPosition = position;
                        _ytPlayer.pauseVideo();
                    }
                });
            } else if (hasAudioFocus()) {
                _wasPlaying = true;
                _ytPlayer.playVideo();
            }
            // For YouTube the button still shows the old state here; onStateChanged updates it
            // when the player reports the change.
            updatePausePlay();
        }
    }

    //----------------------------------------------------------------------------------------------
    // visibility
    //----------------------------------------------------------------------------------------------

    private void showControls() {
        showControls(5000);
    }

    /**
     * A timeout of 0 leaves the controls up until hidden otherwise; any other value restarts the
     * hide timer, so 5000 hides them five seconds after the latest call.
     */
    private void showControls(int toShowInMs) {

        // Progress and focus are refreshed only when the controls were hidden; the play button and
        // the refresh loop are updated on every call.
        if (!_isShowing) {
            setProgress();
            if (_playButton != null) _playButton.requestFocus();
            ButterKnife.apply(_controlViews, SHOWN, true);
        }
        updatePausePlay();
        _handler.sendEmptyMessage(MSG_UPDATE_SEEKBAR);
        if (toShowInMs != 0) {
            Message msg = _handler.obtainMessage(MSG_HIDE_CONTROLS);
            // The new message is not queued yet, so this drops only earlier hide requests before
            // it is sent.
            _handler.removeMessages(MSG_HIDE_CONTROLS);
            _handler.sendMessageDelayed(msg, toShowInMs);
        }
        _isShowing = true;
    }

    private void hideControls() {
        ButterKnife.apply(_controlViews, SHOWN, false);
        // Stopping the loop here matches the handler, which also stops rescheduling once
        // _isShowing is false.
        _handler.removeMessages(MSG_UPDATE_SEEKBAR);
        _isShowing = false;
    }

    private void enableFullScreen(boolean enable) {
        // Full screen applies only when a support action bar is set; it hides the bar and the
        // status bar together.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (enable) {
                actionBar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // progress
    //----------------------------------------------------------------------------------------------

    private int setProgress() {
        // Returns the MediaPlayer position in milliseconds, which the handler uses to time the
        // next refresh; returns 0 while dragging, before preparation, and always for YouTube,
        // whose values come in a callback.
        if (_isDragging) return 0;

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer != null && _mediaPlayerPrepared) {
                int position = _mediaPlayer.getCurrentPosition();
                int duration = _mediaPlayer.getDuration();
                if (_seekBar != null && duration > 0) {
                    // Long arithmetic keeps position * 1000 from overflowing an int: 30000 ms of
                    // 120000 ms gives 250. A zero duration leaves the bar unchanged but still
                    // updates the time labels.
                    _seekBar.setProgress((int) ((position * 1000L) / duration));
                }
                updateTimes(position, duration);
                return position;
            }
            return 0;
        } else {
            _ytPlayer.getDurationAndPosition(new ValueCallback<Integer[]>() {
                @Override public void onReceiveValue(Integer[] values) {
                    if (values != null) {
                        // The callback array holds the duration at index 0 and the position at
                        // index 1.
                        int position = values[1];
                        int duration = values[0];
                        if (_seekBar != null && duration > 0) {
                            _seekBar.setProgress((int) ((position * 1000L) / duration));
                        }
                        updateTimes(position, duration);
                    }
                }
            });
            return 0;
        }
    }

    private void setAutoPlay(boolean autoPlay) {
        // Stores the flag, relabels the toggle and persists it; each of the last two effects is
        // skipped if its target is null.
        _autoPlay = autoPlay;
        if (_autoPlayButton != null) {
            _autoPlayButton.setText(autoPlay
                    ? R.string.video_auto_play_on
                    : R.string.video_auto_play_off);
        }
        if (_sharedPreferences != null) {
            _sharedPreferences.edit().putBoolean(PREFS_AUTO_PLAY, autoPlay).apply();
        }
    }

    private void updatePausePlay() {
        // On the MediaPlayer path the button is left as is until the player is prepared; for
        // YouTube, buffering counts as playing.
        if (_playButton == null) return;

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return;
            _playButton.setSelected(_mediaPlayer.isPlaying());
        } else {
            _playButton.setSelected(_playerState == YTPlayerView.PlayerState.PLAYING
                    || _playerState == YTPlayerView.PlayerState.BUFFERING);
        }
    }

    private void selectItem(int index) {
        // An empty list does nothing; any index outside 0..size-1 restarts at the first item, so
        // index 5 of 5 items becomes 0.
        int size = _items.size();
        if (size == 0) return;
        if (index >= size || index < 0) index = 0;

        _selectedIndex = index;
        _item = _items.get(index);

        _title.setText(_item.getTitle());
        _subtitle.setText(_item.getSubtitle());
        if (_dateFormat != null) {
            _date.setText(_item.getDateString(_dateFormat));
        }
        _author.setText(_item.getAuthor());
        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

        _previousButton.setEnabled(index > 0);
        _nextButton.setEnabled(index < size - 1);

        // Selecting an item means it should play, from the beginning.
        _wasPlaying = true;
        _lastPosition = 0;

        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON
                || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            // A playing YouTube video is stopped before loading, and the state is reset to UNKNOWN
            // so play/pause input is ignored until the new video reports in.
            if (_playerState == YTPlayerView.PlayerState.PLAYING
                    || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _ytPlayer.stopVideo();
            }
            _playerState = YTPlayerView.PlayerState.UNKNOWN;
            // In media mode a link not starting with "http" is loaded as a video id; any other
            // link is loaded as a URL, and a failed URL load closes the activity.
            if (_isMediaMode && !_item.getMediaLink().startsWith("http")) {
                _ytPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
            } else if (!_ytPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS)) {
                finishWithError();
            }
        } else if (_surfaceCreated) {
            surfaceCreated(_surfaceView.getHolder());
        }
    }

    private void updateTimes(int position, int duration) {
        _time.setText(Formats.formatTime(position));
        // Remaining time is floored at zero, so position 121000 with duration 120000 shows zero.
        _timeRemaining.setText(Formats.formatTime(Math.max(duration - position, 0)));
    }

    private void updateVideoSize() {
        if (_mediaPlayer == null) return;
        int videoWidth = _mediaPlayer.getVideoWidth();
        int videoHeight = _mediaPlayer.getVideoHeight();
        // A zero video height gives a proportion of 0, which takes the else branch and gives the
        // surface width 0.
        float videoProportion = videoHeight == 0 ? 0f : (float) videoWidth / (float) videoHeight;

        int mainWidth = _mainView.getWidth();
        int mainHeight = _mainView.getHeight();
        float screenProportion = (float) mainWidth / (float) mainHeight;

        ViewGroup.LayoutParams lp = _surfaceView.getLayoutParams();

        // The surface fits inside the main view without cropping: a video wider than the view
        // fills its width, otherwise its height. Example: 1920x1080 video (1.78) in a 1080x1920
        // view (0.56) gives 1080 wide by 607 high.
        if (videoProportion > screenProportion) {
            lp.width = mainWidth;
            lp.height = (int) ((float) mainWidth / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) mainHeight);
            lp.height = mainHeight;
        }
        _surfaceView.setLayoutParams(lp);
    }

    //----------------------------------------------------------------------------------------------
    // media playbak
    //----------------------------------------------------------------------------------------------

    private boolean hasAudioFocus() {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Each call requests full, indefinite focus on the music stream, so checking focus also
        // acquires it; any result other than FAILED counts as granted.
        int result = audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d(TAG, "Check Audio Focus: failed");
            return false;
        }
        Log.d(TAG, "Check Audio Focus: granted");
        return true;
    }

    private void initializeMediaPlayer() {
        Log.d(TAG, "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());
        // One MediaPlayer is reused across items; reset returns it to the idle state so a new data
        // source can be set.
        if (_mediaPlayer == null) _mediaPlayer = new MediaPlayer();
        else _mediaPlayer.reset();
        _mediaPlayerPrepared = false;
        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_item.getMediaLink());
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (IOException e) {
            Log.e(TAG, "IOException initializing media player: " + e.getMessage(), e);
            finishWithError();
        }
    }

    //----------------------------------------------------------------------------------------------
    // Initialization
    //----------------------------------------------------------------------------------------------

    private void initializeApis() {
        if (_appConfig == null) {
            if (_sharedPreferences.contains("apis")) {
                List<Api> apiList = Api.fromJsonString(_sharedPreferences.getString("apis", ""));
                for (Api api : apiList) {
                    if (api instanceof Twitter) {
                        break;
                    }
                }
            }
        } else {
            _appConfig.getTwitterApi();
        }
    }

    /**
     * The toolbar comes from the app config when present, else from saved preferences; full screen
     * is then matched to the starting orientation, since onConfigurationChanged covers only later
     * changes.
     */
    private void configureActionBar() {
        if (_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _appConfig.getSettings());
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        enableFullScreen(landscape);
    }

    private void initializeVolley() {
        // The request queue and image loader are created once and reused.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        }
        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }
    }

    /**
     * finish only schedules the close, so callers return right after calling this.
     */
    private void finishWithError() {
        Toast.makeText(this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    //----------------------------------------------------------------------------------------------
    // View binding
    //----------------------------------------------------------------------------------------------

    public static void inject(final VideoActivity target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.ACTIVITY;
        View view;
        target._toolbar = (Toolbar) finder.findRequiredView(source, R.id.toolbar, "field '_toolbar'");
        target._bottomOverlay = (ImageView) finder.findRequiredView(source, R.id.videoBottomOverlay,
                "field '_bottomOverlay'");
        target._seekBar = (SeekBar) finder.findRequiredView(source, R.id.videoSeekBar, "field '_seekBar'");
        view = finder.findRequiredView(source, R.id.videoPrevButton,
                "field '_previousButton' and method 'onPreviousClick'");
        target._previousButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.onPreviousClick();
            }
        });
        view = finder.findRequiredView(source, R.id.videoFavoriteButton,
                "field '_favoriteButton' and method 'onFavoriteClick'");
        target._favoriteButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.onFavoriteClick(v);
            }
        });
        view = finder.findRequiredView(source, R.id.videoShareButton,
                "field '_shareButton' and method 'onShareClick'");
        target._shareButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.onShareClick();
            }
        });
        view = finder.findRequiredView(source, R.id.videoAutoPlay,
                "field '_autoPlayButton' and method 'onAutoPlayClick'");
        target._autoPlayButton = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.onAutoPlayClick();
            }
        });
        view = finder.findRequiredView(source, R.id.videoPlayButton,
                "field '_playButton' and method 'onPlayClick'");
        target._playButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.onPlayClick();
            }
        });
        target._surfaceView = (SurfaceView) finder.findRequiredView(source, R.id.videoSurface, "field '_surfaceView'");
        target._title = (TextView) finder.findRequiredView(source, R.id.videoTitle, "field '_title'");
        target._mainView = finder.findRequiredView(source, R.id.videoMain, "field '_mainView'");
        target._ytPlayer = (YTPlayerView) finder.findRequiredView(source, R.id.videoYTPlayer, "field '_ytPlayer'");
        view = finder.findRequiredView(source, R.id.videoNextButton,
                "field '_nextButton' and method 'onNextClick'");
        target._nextButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                target.onNextClick();
            }
        });
        target._topOverlay = (ImageView) finder.findRequiredView(source, R.id.videoTopOverlay, "field '_topOverlay'");
        target._time = (TextView) finder.findRequiredView(source, R.id.videoTime, "field '_time'");
        target._timeRemaining = (TextView) finder.findRequiredView(source, R.id.videoTimeRemaining, "field '_timeRemaining'");
        target._date = (TextView) finder.findRequiredView(source, R.id.videoDate, "field '_date'");
        target._author = (TextView) finder.findRequiredView(source, R.id.videoAuthor, "field '_author'");
        target._subtitle = (TextView) finder.findRequiredView(source, R.id.videoSubtitle, "field '_subtitle'");
        // Only these two containers are toggled by SHOWN; the buttons inside follow their
        // containers.
        target._controlViews = ButterKnife.Finder.listOf(finder.findRequiredView(source, R.id.videoControlsTop,
                "_controlViews"), finder.findRequiredView(source, R.id.videoControlsBottom, "_controlViews"));
    }

    private static final int MSG_HIDE_CONTROLS = 1;
    private static final int MSG_UPDATE_SEEKBAR = 2;
    private static final int MSG_CHECK_ASPECT_RATIO = 3;
    /**
     * Holds the activity weakly so delayed messages, up to the hour-long drag timeout, do not keep
     * a closed activity in memory.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            _activity = new WeakReference<>(activity);
        }

        @Override public void handleMessage(Message msg) {

            VideoActivity activity = _activity.get();

            // Messages are dropped once the activity is gone, and on the MediaPlayer path until
            // the player exists.
            if (activity == null
                    || activity._fileType == VideoRssFeed.FileType.NORMAL
                    && activity._mediaPlayer == null)  return;

            switch (msg.what) {
                case MSG_HIDE_CONTROLS:
                    activity.hideControls();
                    break;
                case MSG_UPDATE_SEEKBAR:
                    // Clearing pending refreshes first keeps a single loop running however often
                    // showControls posts a refresh.
                    removeMessages(MSG_UPDATE_SEEKBAR);
                    int pos = activity.setProgress();
                    Log.d(TAG, "show progress update in ms: " + (1000 - (pos % 1000)));

                    // The loop reschedules only while the controls are visible, no drag is active,
                    // and something is playing or buffering.
                    if (!activity._isDragging
                            && activity._isShowing
                            && ((activity._mediaPlayer != null && activity._mediaPlayer.isPlaying()
                                || activity._playerState == YTPlayerView.PlayerState.PLAYING)
                            || activity._playerState == YTPlayerView.PlayerState.BUFFERING)) {
                        // Ticks align to whole seconds of playback: at 2350 ms the next refresh
                        // comes after 650 ms, near 3000 ms. For YouTube pos is 0, so refreshes are
                        // one second apart.
                        sendMessageDelayed(obtainMessage(MSG_UPDATE_SEEKBAR), 1000 - (pos % 1000));
                    }
                    break;
                case MSG_CHECK_ASPECT_RATIO:
                    activity.updateVideoSize();
                    break;
            }
        }
    }

    static final ButterKnife.Setter<View, Boolean> SHOWN = new ButterKnife.Setter<View, Boolean>() {
        @Override
        public void set(View view, Boolean shown, int index) {
            // INVISIBLE rather than GONE keeps the containers' space in the layout.
            view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    };
}
