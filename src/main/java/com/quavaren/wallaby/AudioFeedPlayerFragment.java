/*
 * Shows and controls playback of one episode chosen from a list of audio feed items, in a compact
 * or a full-screen layout, and keeps a companion scroller fragment, download state and favorites
 * in step with the chosen item. The item list and selected index live in a retained ViewModel, and
 * selectItem is where a new selection takes effect: it refreshes the views, the download button
 * and the now-playing broadcast, and can start playback, possibly after a pre-roll ad. Playback
 * state comes back through the AudioManager callbacks into showPlaying or showStopped, which start
 * or stop a one-second loop that redraws the seek bar and the times. Download progress arrives
 * from a bound DownloadService listener and from local broadcasts, which onStart wires up and
 * onStop removes.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.InstreamaticSettings;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.InstreamaticUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own listener for the seek bar, the download service, taps on the progress ring
 * (which ask to cancel a download) and ad completion, so each of those callbacks lands in a method
 * of this class.
 */
public class AudioFeedPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        DownloadService.DownloadServiceListener,
        ProgressRingController.OnClickListener, InstreamaticUtil.InstreamaticListener {

    private static final String TAG = AudioFeedPlayerFragment.class.getSimpleName();

    /**
     * Builds the compact player, with the full-screen flag false.
     */
    public static AudioFeedPlayerFragment newInstance(@NonNull AudioRssFeed feature, @NonNull ArrayList<FeedItem> items, int selectedItem) {
        return newInstance(feature, items, selectedItem, false);
    }

    public static AudioFeedPlayerFragment newInstance(@NonNull AudioRssFeed feature,
                                                      @NonNull ArrayList<FeedItem> items,
                                                      int selectedItem, boolean fullscreen) {
        AudioFeedPlayerFragment fragment = new AudioFeedPlayerFragment();
        // Settings travel as fragment arguments, so the framework can recreate the fragment with
        // the same feature, items and selection.
        fragment.setArguments(makeArguments(feature, items, selectedItem, fullscreen));
        return fragment;
    }

    /**
     * Packs the four values under fixed keys. onCreate and onSaveInstanceState use the same keys
     * for the feature and the full-screen flag. selectItem reuses this method to build the
     * now-playing bundle for the full-screen player.
     */
    private static Bundle makeArguments(@NonNull AudioRssFeed feature, @NonNull ArrayList<FeedItem> items,
                                        int selectedItem, boolean fullscreen) {
        Bundle arguments = new Bundle(4);
        arguments.putParcelable("com.quavaren.wallaby.Feature", feature);
        arguments.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        arguments.putInt("com.quavaren.wallaby.SelectedIndex", selectedItem);
        arguments.putBoolean("com.quavaren.wallaby.FullScreen", fullscreen);
        return arguments;
    }

    /**
     * Optional companion view that mirrors the item list and selected index. Each change is pushed
     * to it once it is set.
     */
    @Nullable private AudioFeedScrollerFragment _scrollerFragment;

    private AudioManager audioManager;

    /**
     * When true, checkMediaStatus starts or resumes playback once the audio connection reports on
     * the item. Each branch that acts on it clears it first, so it fires at most once.
     */
    private boolean _autostart = false;
    /**
     * True once playback of _item has been requested or reported by the audio manager. It decides
     * whether the play button resumes with play() or starts the podcast from scratch, and whether
     * dragging the seek bar seeks.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Position to seek to when the next STATE_PLAYING arrives for this item. It is set from
     * _lastPosition when playback is started from scratch and cleared right after the seek.
     * Example: updateTime last read 90 000 ms and media is not initialized; pressing play starts
     * the podcast and then seeks to 90 000.
     */
    private long _restartPosition = 0;
    /**
     * Last position read by updateTime. selectItem resets it to 0 for each new item, so a restart
     * never carries one episode's position into another.
     */
    private long _lastPosition = 0;

    /**
     * Mirrors the stored autoplay preference; only setAutoplay changes it.
     */
    private boolean _autoplay;
    private AudioRssFeed _feature;
    private FeedItem _item;
    private boolean _isFullScreen;

    /**
     * Holds the items and the selected index across configuration changes, so they need no
     * saved-state bundle.
     */
    private FeedItemsViewModel _feedItemsViewModel;

    /**
     * Created only in full-screen mode when the feed's date tag is shown in content. While it is
     * null, selectItem leaves the date text unchanged.
     */
    private SimpleDateFormat _dateFormat;

    /**
     * View references are bound by inject and nulled by reset. Optional views stay null when the
     * layout lacks them, so code that can run in compact mode or after onDestroyView checks them
     * for null.
     */
    Button _autoplayButton;
    ColorableImageButton _shareButton;
    ColorableImageButton _favoriteButton;
    ColorableImageButton _nextButton;
    ColorableImageButton _previousButton;
    TextView _author;
    View _downloadProgressContainer;
    Button _downloadButton;
    TextView _date;
    TextView _elapsedTime;
    TextView _featureTitle;
    TextView _subtitle;
    View _playerTop;
    ColorableImageButton _playButton;
    SeekBar _seekBar;
    View _playerBottom;
    TextView _title;
    TextView _time;
    View _progress;
    ImageView _overlay;
    NetworkImageView _image;

    private SharedPreferences _sharedPreferences;
    private FavoriteManager _favoriteManager;
    private ProgressRingController _downloadProgressController;
    private DownloadService _downloadService;
    private DownloadManager.Download _download;
    private VolleyProvider _volleyProvider;
    private ShareProvider _shareProvider;
    private EventTrackerInterface _eventTracker;
    private DownloadManager _downloadManager;
    /**
     * File names of downloads in progress. selectItem uses it to decide whether the chosen item's
     * download is still running. When the download service connects, it is replaced with a mutable
     * copy of the service's list and shared with the audio manager.
     */
    @NonNull private Set<String> _activeDownloads = Collections.emptySet();

    /**
     * Exists only when the feature has ad settings. While it exists, every automatic playback
     * start goes through doPreRoll.
     */
    private InstreamaticUtil instreamaticUtil;
    private InstreamaticSettings instreamaticSettings;
    /**
     * Wall-clock time of the last ad start in milliseconds, 0 until the first ad. doPreRoll's
     * limit check reads it.
     */
    private long instreamaticLastPlayed;

    /**
     * Obtained through ViewModelProvider scoped to this fragment, so the fields survive rotation
     * but start empty after the process is recreated.
     */
    public static class FeedItemsViewModel extends ViewModel {
        ArrayList<FeedItem> items;
        int selectedIndex;
    }


    // REGION: Setup

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must provide sharing, image loading and event tracking. If any of
        // these is missing, the fragment fails at attach time with a message naming all three.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    ShareProvider.class.getSimpleName() + ", " + VolleyProvider.class.getSimpleName() +
                    ", and " + EventTrackerInterface.class.getSimpleName());
        }

        // Created at attach time, before onCreate and onCreateView, because setAutoplay and the
        // playback callbacks both use it. Its overrides map the player's connection, media and
        // state changes onto this fragment's UI.
        audioManager = new AudioManager(context, this) {
            @Override
            protected void onConnected() {
                Log.d(TAG, "onConnected");
                // Once connected, compares the current stream with the selected item and updates
                // the UI to match.
                checkMediaStatus();
            }

            @Override
            protected void onMediaIdChanged(String id) {
                // When the playing stream changes, this looks for an item with the same media link
                // and selects it without starting playback. If no item matches, or there is no
                // list yet, the UI shows stopped. Example: with items A, B and C, a stream equal
                // to C's link selects index 2.
                String streamUrl = audioManager.getStreamUrl();
                Log.d(TAG, "onMediaIdChanged: " + streamUrl);
                if (streamUrl != null && _feedItemsViewModel != null) {
                    // Try to find the item being played.
                    ArrayList<FeedItem> items = _feedItemsViewModel.items;
                    if (items != null) {
                        int size = items.size();
                        for (int i = 0; i < size; i++) {
                            if (streamUrl.equals(items.get(i).getMediaLink())) {
                                selectItem(i, false);
                                return;
                            }
                        }
                    }
                }
                showStopped();
            }

            @Override
            protected void onPlaybackStateChanged(int state) {
                Log.d(TAG, "onPlaybackStateChanged: " + state);

                // Only process media changes that are for this item.
                if (_item == null || !_item.getMediaLink().equals(audioManager.getStreamUrl())) {
                    // Another stream, or no item: the next press of play must start this item from
                    // scratch.
                    _isMediaInitialized = false;
                    showStopped();
                    return;
                }

                // State values not listed below leave the UI as it is.
                switch (state) {
                    case PlaybackStateCompat.STATE_NONE:
                    case PlaybackStateCompat.STATE_STOPPED:
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_ERROR:
                        showStopped();
                        break;

                    case PlaybackStateCompat.STATE_PLAYING:
                        _isMediaInitialized = true;
                        // Resumes where the user left off. The seek waits until playback is really
                        // running and then clears the saved position, so later PLAYING events
                        // don't seek again.
                        if (_restartPosition > 0) {
                            audioManager.seekTo(_restartPosition);
                            _restartPosition = 0L;
                        }
                        showPlaying(false);
                        break;

                    // Transitional states count as initialized, but they show the buffering
                    // spinner and don't start the update loop.
                    case PlaybackStateCompat.STATE_FAST_FORWARDING:
                    case PlaybackStateCompat.STATE_REWINDING:
                    case PlaybackStateCompat.STATE_BUFFERING:
                        _isMediaInitialized = true;
                        showPlaying(true);
                        break;
                }
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the same instance comes back after a configuration change.
        _feedItemsViewModel = new ViewModelProvider(this).get(FeedItemsViewModel.class);
        Bundle arguments;
        // Arguments are read on first creation, and also when the ViewModel is new and empty after
        // the process was killed; after a recreation that kept the ViewModel, the saved state
        // supplies feature and full-screen flag, while the items come from the retained ViewModel.
        if (savedInstanceState == null || !savedInstanceState.containsKey("com.quavaren.wallaby.Feature")
                || _feedItemsViewModel.items == null) {
            arguments = getArguments();
            if (arguments != null) {
                _feedItemsViewModel.items = arguments.getParcelableArrayList("com.quavaren.wallaby.Items");
                _feedItemsViewModel.selectedIndex = arguments.getInt("com.quavaren.wallaby.SelectedIndex");
            }
        } else {
            arguments = savedInstanceState;
        }

        // Everything below needs the activity; without it, feature, managers and preferences stay
        // unset.
        Context context = getActivity();
        if (arguments != null && context != null) {
            _feature = arguments.getParcelable("com.quavaren.wallaby.Feature");
            _isFullScreen = arguments.getBoolean("com.quavaren.wallaby.FullScreen");

            // Favorites are kept per feature id.
            _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
            _downloadManager = DownloadManager.getInstance(context);

            _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The autoplay preference is read from the private settings file and defaults to off.
            _autoplay = _sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);

            instreamaticSettings = _feature.getInstreamaticSettings();
            Context ctx = getContext();
            // Ad support is set up only when the feature carries ad settings.
            if (instreamaticSettings != null && ctx != null) {
                instreamaticUtil = new InstreamaticUtil(getContext(), true, this);
                instreamaticUtil.setSettings(instreamaticSettings);
            }

        }

        // A scroller attached earlier had no data to show; it gets the list and selection now that
        // they are known.
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
            _scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Picks the layout by the full-screen flag. The branches below touch only the views each
        // mode uses.
        final View view = inflater.inflate(_isFullScreen ? R.layout.audio_rss_feed_full_player :
                        R.layout.audio_rss_feed_player, container, false);

        // Returning true consumes every touch on the root view, and a finger lift is reported as a
        // click.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        // Binds views and click handlers; all the styling below needs them.
        inject(this, view);

        FeatureColors colors = _feature.getColors();

        // Missing colors fall back to black text on a white background.
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

        view.setBackgroundColor(background);
        _title.setTextColor(foreground);
        _time.setTextColor(foreground);

        _playButton.setColors(colors);
        // Without favorite or share, the button is hidden with INVISIBLE rather than GONE, so it
        // still takes up its space.
        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
        } else {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }
        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in thousandths of the duration. onProgressChanged and updateTime both
        // scale by this 1000.
        _seekBar.setMax(1000);
        _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        _autoplayButton.setTextColor(colors.getButtonText());
        _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());

        // Applies the stored preference to both the button and the audio manager.
        setAutoplay(_autoplay);

        if (_feature.hasDownload()) {

            _downloadButton.setTextColor(colors.getButtonText());
            _downloadButton.setBackground(colors.getButtonBackgroundDrawable());

        } else {

            // Hide the second child of the autoplay button's container
            ViewGroup playerBottomContainer = (ViewGroup) _autoplayButton.getParent();
            // Without downloads, the child at index 1 of the autoplay button's parent is removed
            // from the layout.
            playerBottomContainer.getChildAt(1).setVisibility(View.GONE);
        }

        // The progress ring runs from 0 to 100 percent. A tap on it reaches onClick, which asks to
        // cancel the download.
        _downloadProgressController = new ProgressRingController(_downloadProgressContainer,
                R.id.audioFeedPlayerDownloadProgress, R.id.audioFeedPlayerDownloadProgressLabel,true);
        _downloadProgressController.setMax(100);
        _downloadProgressController.setTextColor(foreground);
        _downloadProgressController.setProgressColors(colors.getButtonText().getDefaultColor(), colors.getButtonDisabled());
        _downloadProgressController.setOnClickListener(this);

        if (!_isFullScreen) {
            // The compact player tints its top and bottom views with the button color, defaulting
            // to black.
            int playerButtonNormal = FeatureColors.getColorOrDefault(colors.getButtonNormal(), Color.BLACK);
            _playerTop.setBackgroundColor(playerButtonNormal);
            _playerBottom.setBackgroundColor(playerButtonNormal);

        } else {

            _featureTitle.setTextColor(foreground);
            _featureTitle.setText(_feature.getName());

            XmlTagSettings titleTag = _feature.getTitleTag();
            // Each content view is shown only when its feed tag exists and is marked as in
            // content; a missing tag hides the view.
            if (titleTag == null || !titleTag.isInContent) {
                _title.setVisibility(View.GONE);
            }

            XmlTagSettings subtitleTag = _feature.getSubtitleTag();
            if (subtitleTag == null || !subtitleTag.isInContent) {
                _subtitle.setVisibility(View.GONE);
            } else {
                _subtitle.setTextColor(foreground);
            }

            XmlTagSettings dateTag = _feature.getDateTag();
            if (dateTag == null || !dateTag.isInContent) {
                _date.setVisibility(View.GONE);
            } else {
                // The output pattern comes from the feed's date tag; selectItem formats each
                // item's date with it.
                _dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
                _date.setTextColor(foreground);
            }

            XmlTagSettings authorTag = _feature.getAuthorTag();
            if (authorTag == null || !authorTag.isInContent) {
                _author.setVisibility(View.GONE);
            }else {
                _author.setTextColor(foreground);
            }

            // Fill scaling crops the image to cover the view; otherwise the whole image fits
            // inside it.
            _image.setScaleType(_feature.isImageScaleFill() ? NetworkImageView.ScaleType.CENTER_CROP :
                    NetworkImageView.ScaleType.CENTER_INSIDE);

            // Tints the overlay with the background color so it blends the image into the player.
            _overlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

            _previousButton.setColors(colors);
            _nextButton.setColors(colors);

            _elapsedTime.setTextColor(foreground);
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Shows the stored selection and starts it playing. This runs after onCreateView, so the
        // views it writes to are bound.
        selectItem(_feedItemsViewModel.selectedIndex, true);
    }

    /**
     * Connection to the download service. On connect it copies the active downloads into a mutable
     * set, shares that set with the audio manager and listens for progress; on disconnect it only
     * drops the reference.
     */
    private ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder) service).getService();
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
            audioManager.setActiveDownloads(_activeDownloads);
            // Registers last, after the set is ready for the callbacks that update it.
            _downloadService.addDownloadServiceListener(AudioFeedPlayerFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity();

        if (context != null) {

            if (_feature.hasDownload()) {
                Intent intent = new Intent(context, DownloadService.class);
                // Binds only when downloads are enabled; onStop unbinds on the same condition, whether
                // or not the connection has delivered the service yet.
                context.bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }

            // Favorite changes come in on a per-feature action and deletions on a shared action.
            // The receiver is registered only when at least one of these applies.
            IntentFilter filter = new IntentFilter();
            if (_feature.hasFavorite()) {
                filter.addAction(FavoriteManager.getIntentActionForId(_feature.getId()));
            }
            if (_feature.hasDownload()) {
                filter.addAction("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED");
            }
            if (filter.countActions() > 0) {
                LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, filter);
            }

            // Autoplay changes broadcast elsewhere update this player's button and preference.
            AppSettings.registerSettingChangeReceiverForSetting(context, AppSettings.SettingType.AUTOPLAY_AUDIO,
                    _settingChangedReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Context context = getActivity();
        if (context != null) {
            if (_feature.hasDownload()) {
                // Stops listening before unbinding, so no progress callbacks arrive after the
                // fragment stops.
                if (_downloadService != null) {
                    _downloadService.removeDownloadServiceListener(this);
                }
                context.unbindService(_downloadServiceConnection);
                _downloadService = null;
            }

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.unregisterReceiver(_changeReceiver);
            localBroadcastManager.unregisterReceiver(_settingChangedReceiver);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Items and index stay in the ViewModel; only the feature and the mode go in the bundle.
        // onCreate looks for the feature key to decide between this bundle and the arguments.
        outState.putParcelable("com.quavaren.wallaby.Feature", _feature);
        outState.putBoolean("com.quavaren.wallaby.FullScreen", _isFullScreen);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The update loop stops with the view; showPlaying starts it again for a new view.
        _handler.removeCallbacks(_playerUpdater);
        // Clears the view references so callbacks that arrive later, such as an ad finishing, find
        // null views and skip the UI work.
        reset(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the download manager and the ad helper when the fragment goes away.
        _downloadManager.close();
        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }
    }


    // REGION: SeekBar

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only once media exists. Example: progress 250 on a 240 000 ms
        // episode seeks to 240 000 × 250 / 1000 = 60 000 ms.
        if (fromUser && _isMediaInitialized) {
            long duration = audioManager.getDuration();
            long position = duration * progress / 1000;
            audioManager.seekTo(position);
            // Refreshes the times right away instead of waiting for the next tick.
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }


    // REGION: Download Service Listener

    @Override
    public void onFileProgressUpdate(String filename, int percent) {
        Log.d(TAG, "onFileProgressUpdate: " + filename + " " + percent + "%");

        // Reacts only to progress for the selected item's download. The percent is also stored on
        // the download, so a later redraw can restore it.
        if (_download != null) {
            String downloadFilename = _download.fileName;
            if (downloadFilename != null && downloadFilename.equals(filename)) {
                _download.percent = percent;
                _downloadProgressController.setProgress(percent);
            }
        }
    }

    @Override
    public void onFileDownloadStarted(String filename) {
        Log.d(TAG, "onFileDownloadStarted: " + filename);
        // Tracked for any file, so selecting another item whose download is running shows it in
        // progress.
        _activeDownloads.add(filename);
        // A download started elsewhere may not be known yet, so it is looked up for the selected
        // item.
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null) {
            String downloadFilename = _download.fileName;
            if (downloadFilename != null && downloadFilename.equals(filename)) {
                updatePlayerDownloadProgress(_download, true);
            }
        }
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        Log.d(TAG, "onFileDownloadComplete: " + filename);
        // The file leaves the active set whether or not it belongs to the selected item.
        _activeDownloads.remove(filename);
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null) {
            String downloadFilename = _download.fileName;
            if (downloadFilename != null && downloadFilename.equals(filename)) {
                // Done, so the ring is hidden and the button shows the downloaded label.
                updatePlayerDownloadProgress(_download, false);
            }
        }
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        Log.d(TAG, "onFileDownloadCanceled: " + filename);
        _activeDownloads.remove(filename);
        // Canceling the selected item's download forgets it, and the button goes back to the
        // download label.
        if (_download != null) {
            String downloadFilename = _download.fileName;
            if (downloadFilename != null && downloadFilename.equals(filename)) {
                _download = null;
                updatePlayerDownloadProgress(null, false);
            }
        }
    }

    /**
     * Receives broadcasts for favorite and download changes from other instances on the screen.
     */
    private BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A deletion made elsewhere clears the download only when it is the selected item's
            // file.
            if ("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED".equals(intent.getAction())) {
                if (_download != null) {
                    if (_download.fileName.equals(intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME"))) {
                        _download = null;
                        updatePlayerDownloadProgress(null, false);
                    }
                }
            } else {
                // Any other registered action is this feature's favorite change; the button is
                // refreshed only while the view and item exist.
                if (_item != null && _favoriteButton != null && _favoriteManager != null) {
                    _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
                }
            }
        }
    };

    /**
     *  Listens for autoplay setting changes.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean autoplay = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.AUTOPLAY_AUDIO, intent);
            // Null means the broadcast held no value for the autoplay setting.
            if (autoplay != null) {
                setAutoplay(autoplay);
            }
        }
    };

    @Override
    public void onClick(ProgressRingController controller) {
        // A tap on the ring asks to cancel the running download.
        cancelDownload();
    }



    /** Listens for the ad to complete. */
    @Override
    public void onInstreamaticComplete(boolean success) {
        Log.d(TAG, "onInstreamaticComplete success 2 = " + success);
        // Whether or not the ad succeeded, playback goes on without another ad.
        onPlayClick(false);
    }


    /**
     * Play button entry point; an ad may run first.
     */
    public void onPlayClick() {
        onPlayClick(true);
    }
    /**
     * Three cases. A selected button means playing, so it stops. With no media yet, it starts the
     * item, with a pre-roll when ads are set up. Otherwise it resumes.
     */
    private void onPlayClick(boolean playAd) {
        Log.d(TAG, "onPlayClick 1");
        if (_item == null) { // Don't do playback if there's nothing to play.
            return;
        }
        Log.d(TAG, "onPlayClick 2");

        // The play button is gone when an ad completes after the view was destroyed.
        if (_playButton != null && _playButton.isSelected()) {
            audioManager.stop();
        } else if (!_isMediaInitialized) {
            Log.d(TAG, "onPlayClick 3");
            if(playAd && instreamaticUtil != null) {
                doPreRoll();
            } else {
                // Starting from scratch restores the last known position once PLAYING arrives.
                _isMediaInitialized = true;
                _restartPosition = _lastPosition;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                Log.d(TAG, "onPlayClick 4");
            }
        } else {
            Log.d(TAG, "onPlayClick 5");
            audioManager.play();
        }
    }

    private void doPreRoll() {
        // Without ad setup, playback starts right away.
        if(instreamaticSettings == null || instreamaticUtil == null ) {
            onPlayClick(false);
            return;
        }
        Log.d(TAG, "doPreRoll");

        // A limit of 0 plays every time, -1 only once, and a positive limit is the minimum number of minutes between ads.
        if(instreamaticSettings.limit == 0
                || (instreamaticSettings.limit == -1 && instreamaticLastPlayed == 0L)
                || (instreamaticSettings.limit > 0
                && (System.currentTimeMillis() - instreamaticLastPlayed > instreamaticSettings.limit * 60000L))) {
            // Example: a limit of 15 with the last ad 20 minutes ago gives 1 200 000 > 900 000 ms,
            // so the ad plays and its time is recorded. With a limit of -1, any earlier ad skips
            // straight to playback.
            instreamaticLastPlayed = System.currentTimeMillis();
            instreamaticUtil.playAd();

        } else {
            // The limit ruled out an ad, so playback starts directly.
            onPlayClick(false);
        }
    }

    public void onPreviousClick() {
        // selectItem maps out-of-range indices to 0. Previous from the first item therefore stays
        // at 0, and next from the last item goes back to the first.
        selectItem(_feedItemsViewModel.selectedIndex - 1, true);
    }

    public void onNextClick() {
        selectItem(_feedItemsViewModel.selectedIndex + 1, true);
    }

    public void onAutoplayClick() {
        setAutoplay(!_autoplay);
        // Other listeners for this setting follow the new value.
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onDownloadClick() {
        // One button serves both ways: it downloads when nothing exists and offers to delete
        // otherwise. While a download runs, the button is disabled and the ring offers cancel
        // instead.
        if (_download == null) {
            doDownload();
        } else {
            deleteDownload();
        }
    }

    public void onFavoriteClick(View v) {
        // The button's selected state is the current favorite state, and each click flips the
        // manager and the button together.
        if (v.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            v.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            v.setSelected(true);
        }
    }

    public void onShareClick() {
        _shareProvider.shareItem(_item);
    }


    // REGION: Fragment communication

    public void setItems(@NonNull ArrayList<FeedItem> items, int selectedItem) {
        // Replaces the list, tells the scroller, then selects and starts the given index.
        _feedItemsViewModel.items = items;
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(items);
        }
        selectItem(selectedItem, true);
    }

    public void setSelectedItem(int selectedItem) {
        selectItem(selectedItem, true);
    }

    public void setScrollerFragment(@Nullable AudioFeedScrollerFragment fragment) {
        _scrollerFragment = fragment;
        // Before onCreate the ViewModel is null, and onCreate pushes the data later.
        if (fragment != null && _feedItemsViewModel != null) {
            fragment.onItemsChanged(_feedItemsViewModel.items);
            fragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }


    // REGION: Helpers

    private void setAutoplay(boolean autoplay) {
        // The button may not exist yet when a broadcast arrives, or may already be gone.
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }
        audioManager.setAutoPlay(autoplay);
        // The preference is written only when the value really changes.
        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_sharedPreferences != null) {
                _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", autoplay).apply();
            }
        }
    }

    private void doDownload() {
        // The checks run in order: network, then storage, then the manager's own start. The first
        // failure shows one alert. A successful start sets _download, and the service callbacks
        // then drive the progress display.
        DialogFragment fragment = null;
        if (!_downloadManager.isNetworkConnected()) {
            fragment = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            fragment = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
        } else {
            _download = _downloadManager.newDownload(_feature, _item, _eventTracker);
            if (_download == null) {
                fragment = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
            }
        }

        if (fragment != null) {
            fragment.show(getChildFragmentManager(), "alert");
        }
    }

    private void deleteDownload() {
        if (_download == null) {
            return;
        }

        // The confirmation dialog is titled with the episode name. Only a positive answer deletes
        // the file and resets the button.
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(_download.episodeName,
                getString(R.string.audio_download_delete_confirmation), true);
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                _downloadManager.deleteDownload(_download.fileName);
                _download = null;
                updatePlayerDownloadProgress(null, false);
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                // Nothing to do.
            }
        });
        fragment.show(getChildFragmentManager(), "alert");
    }

    private void cancelDownload() {
        if (_download == null) {
            return;
        }

        AlertDialogFragment fragment = AlertDialogFragment.newInstance(_download.episodeName,
                getString(R.string.audio_download_cancel_confirmation), true);
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                // The service may be unbound, but the stored file is deleted either way.
                if (_downloadService != null) {
                    _downloadService.cancelDownload(_download.fileName);
                }
                _downloadManager.deleteDownload(_download.fileName);
                _download = null;
                updatePlayerDownloadProgress(null, false);
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                // Nothing to do.
            }
        });
        fragment.show(getChildFragmentManager(), "alert");
    }

    private void selectItem(int index, boolean playItem) {
        // An empty list leaves the current selection and views untouched.
        int itemCount = _feedItemsViewModel.items.size();
        if (itemCount == 0) {  // Can't do much without items.
            return;
        }

        // Make sure the index is valid.
        if (index >= itemCount || index < 0) {
            // Any out-of-range index, including -1, falls back to the first item. Example: with 5
            // items, index 5 becomes 0.
            index = 0;
        }

        if (_scrollerFragment != null) {
            _scrollerFragment.onSelectedItemChanged(index);
        }
        _feedItemsViewModel.selectedIndex = index;
        _item = _feedItemsViewModel.items.get(index);
        // Looks up an existing or pending download for the new item. It counts as in progress only
        // while its file name is in the active set.
        _download = _downloadManager.getDownload(_item);
        boolean downloadInProgress = _download != null && _activeDownloads.contains(_download.fileName);
        Log.d(TAG, "playing: " + (_download != null && !downloadInProgress ? _download.filePath : _item.getMediaLink()));

        // The plain-text title feeds the now-playing broadcast, while the view gets the styled
        // HTML when the tag is marked as HTML. A feature may have no title tag, which is plain text.
        boolean isTitleHtml = _feature.getTitleTag() != null && _feature.getTitleTag().isHtml;
        String mediaTitle = isTitleHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle();
        _title.setText(isTitleHtml ? Html.fromHtml(_item.getTitle()) : mediaTitle);

        // Resets the time text, the seek bar and the saved position for the new item.
        _time.setText(R.string.video_default_time);
        _seekBar.setProgress(0);
        _lastPosition = 0;

        // Refreshes the favorite mark for the new item.
        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

        updatePlayerDownloadProgress(_download, downloadInProgress);

        Bundle bundle;

        if (_isFullScreen) {
            _subtitle.setText(_feature.getSubtitleTag() != null && _feature.getSubtitleTag().isHtml ? Html.fromHtml(_item.getSubtitle()) : _item.getSubtitle());
            if (_dateFormat != null) {
                _date.setText(_item.getDateString(_dateFormat));
            }
            _author.setText(_feature.getAuthorTag() != null && _feature.getAuthorTag().isHtml ? Html.fromHtml(_item.getAuthor()) : _item.getAuthor());
            _elapsedTime.setText(R.string.video_default_time);

            _image.setImageUrl(_item.getImageLink(), _volleyProvider.getImageLoader());
            _previousButton.setEnabled(index > 0);
            _nextButton.setEnabled(index < itemCount - 1);

            // In full-screen mode the broadcast names this class and carries arguments in
            // newInstance's format for the current index.
            bundle = makeArguments(_feature, _feedItemsViewModel.items, index, true);

            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                    AudioFeedPlayerFragment.class.getName(), bundle, mediaTitle, mediaTitle, null);

        } else {

            // In compact mode it names the feed fragment instead, with that fragment's own
            // arguments for this index.
            bundle = AudioRssFeedFragment.makeFragmentArguments(_feature, index);

            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                    AudioRssFeedFragment.class.getName(), bundle, mediaTitle, mediaTitle, null);
        }

        // Start playback right away when requested.
        _autostart = false;
        // With ads configured, media is marked uninitialized and the pre-roll decides what
        // happens; otherwise playback starts at once.
        if (playItem) {
            if(instreamaticUtil == null) {
                _isMediaInitialized = true;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
            } else {
                _isMediaInitialized = false;
                doPreRoll();
            }
        }
    }

    /**
     * Updates download button and progress bar.
     * @param download Items download, or null if it doesn't exist
     * @param downloadInProgress True if the download is actively in progress
     */
    private void updatePlayerDownloadProgress(DownloadManager.Download download, boolean downloadInProgress) {
        // In progress, the button is disabled and blank and the ring is shown; a negative stored
        // percent shows as 0.
        if (downloadInProgress) {
            _downloadButton.setEnabled(false);
            _downloadButton.setText("");
            _downloadProgressController.show();
            _downloadProgressController.setProgress(Math.max(0, download.percent));
        } else {
            _downloadButton.setEnabled(true);
            // When idle, the label tells whether a stored download exists.
            _downloadButton.setText(download == null ? R.string.audio_download : R.string.audio_downloaded);
            _downloadProgressController.hide();
        }
    }

    /**
     * Checks to see if the correct item is playing and adjust UI accordingly.
     */
    private void checkMediaStatus() {
        if (_item == null) {
            return;
        }
        String streamUrl = audioManager.getStreamUrl();
        // The selected item is the current stream, so the UI mirrors its state. Paused media
        // counts as initialized, so play resumes instead of restarting, and the time display is
        // refreshed once.
        if (_item.getMediaLink().equals(streamUrl)) {
            if (audioManager.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                showPlaying(audioManager.isBuffering());
            } else {
                _isMediaInitialized = audioManager.isPaused();
                showStopped();
                if (_isMediaInitialized) {
                    updateTime();
                    if (_autostart) {
                        _autostart = false;
                        audioManager.play();
                    }
                } else if (_autostart) {
                    _autostart = false;
                    if(instreamaticUtil == null) {
                        _isMediaInitialized = true;
                        audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                    } else {
                        _isMediaInitialized = false;
                        doPreRoll();
                    }
                }
            }
        } else if (_autostart) {
            _autostart = false;
            if(instreamaticUtil == null) {
                _isMediaInitialized = true;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
            } else {
                _isMediaInitialized = false;
                doPreRoll();
            }
        }
    }

    /**
     * Shows the playing UI; when not buffering, (re)starts the update loop.
     */
    private void showPlaying(boolean buffering) {
        // A selected play button means playing, and onPlayClick reads it to decide whether to
        // stop.
        _playButton.setSelected(true);
        if (buffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            // Removing any pending run first keeps a second loop from starting when showPlaying is
            // called again.
            _handler.removeCallbacks(_playerUpdater);
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the stopped UI and prevents the update loop from running.
     */
    private void showStopped() {
        // Runs even after the view is gone, so the loop cannot keep touching freed views.
        _handler.removeCallbacks(_playerUpdater);
        if (_playButton != null) { // Invalid if view is recreated
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updates the seekbar and time text view periodically.
     */
    private final Handler _handler = new Handler();
    /**
     * Removing itself first keeps at most one pending run, so each tick redraws once and
     * reschedules one second later.
     */
    private final Runnable _playerUpdater = new Runnable() {

        @Override
        public void run() {
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    private void updateTime() {
        if (_seekBar == null) { // Invalid if view is recreated.
            return;
        }

        // Saved so a restart from scratch can come back to this position.
        long position = audioManager.getPosition();
        _lastPosition = position;

        long duration = audioManager.getDuration();

        if (duration > 0) {
            // Example: position 30 000 of 120 000 ms gives progress 250 and 90 000 ms remaining.
            // When the duration is zero or unknown, the seek bar and remaining time are left
            // unchanged.
            long seekbarProgress = 1000 * position / duration;
            _seekBar.setProgress((int) seekbarProgress);

            long timeRemaining = duration - position;
            // A position past the duration shows zero instead of a negative time.
            _time.setText(Formats.formatTime(Math.max(timeRemaining, 0)));
        }

        // Elapsed time is shown only in layouts that have that view.
        if (_elapsedTime != null) {
            _elapsedTime.setText(Formats.formatTime(position));
        }
    }


    // REGION: View binding

    public static void inject(@NonNull AudioFeedPlayerFragment target, @NonNull Object source) {
        // Required views fail with the given description if they are missing. Optional ones may be
        // null, and their click handlers are attached only when they exist.
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View view;
        target._time = (TextView) finder.findRequiredView(source, R.id.audioFeedPlayerTime, "field '_time'");
        target._subtitle = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerSubtitle);
        target._overlay = (ImageView) finder.findOptionalView(source, R.id.audioFeedPlayerOverlay);
        target._author = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerAuthor);
        target._title = (TextView) finder.findRequiredView(source, R.id.audioFeedPlayerTitle, "field '_title'");
        view = finder.findOptionalView(source, R.id.audioFeedPlayerPrevButton);
        target._previousButton = (ColorableImageButton) view;
        if (view != null) {
            view.setOnClickListener(v -> target.onPreviousClick());
        }
        view = finder.findRequiredView(source, R.id.audioFeedPlayerShareButton, "field '_shareButton' and method 'onShareClick'");
        target._shareButton = (ColorableImageButton) view;
        view.setOnClickListener(v -> target.onShareClick());
        target._date = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerDate);
        target._progress = finder.findRequiredView(source, R.id.audioFeedPlayerProgress, "field '_progress'");
        target._elapsedTime = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerTimeElapsed);
        view = finder.findOptionalView(source, R.id.audioFeedPlayerNextButton);
        target._nextButton = (ColorableImageButton) view;
        if (view != null) {
            view.setOnClickListener(v -> target.onNextClick());
        }
        view = finder.findRequiredView(source, R.id.audioFeedPlayerDownloadButton, "field '_downloadButton' and method 'onDownloadClick'");
        target._downloadButton = (Button) view;
        view.setOnClickListener(v -> target.onDownloadClick());
        target._featureTitle = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerFeatureTitle);
        view = finder.findRequiredView(source, R.id.audioFeedPlayerFavoriteButton, "field '_favoriteButton' and method 'onFavoriteClick'");
        target._favoriteButton = (ColorableImageButton) view;
        view.setOnClickListener(target::onFavoriteClick);
        target._downloadProgressContainer = finder.findRequiredView(source, R.id.audioFeedPlayerDownloadProgressContainer, "field '_downloadProgressContainer'");
        target._image = (NetworkImageView) finder.findOptionalView(source, R.id.audioFeedPlayerImage);
        target._playerTop = finder.findOptionalView(source, R.id.audioFeedPlayerDividerTop);
        view = finder.findRequiredView(source, R.id.audioFeedPlayerPlayButton, "field '_playButton' and method 'onPlayClick'");
        target._playButton = (ColorableImageButton) view;
        view.setOnClickListener(v -> target.onPlayClick());
        target._seekBar = (SeekBar) finder.findRequiredView(source, R.id.audioFeedPlayerSeekBar, "field '_seekBar'");
        target._playerBottom = finder.findOptionalView(source, R.id.audioFeedPlayerDividerBottom);
        view = finder.findRequiredView(source, R.id.audioFeedPlayerAutoplayButton, "field '_autoplayButton' and method 'onAutoplayClick'");
        target._autoplayButton = (Button) view;
        view.setOnClickListener(v -> target.onAutoplayClick());
    }

    /**
     * Nulls every bound view so the null checks elsewhere can tell that the view was destroyed.
     */
    public static void reset(@NonNull AudioFeedPlayerFragment target) {
        target._time = null;
        target._subtitle = null;
        target._overlay = null;
        target._author = null;
        target._title = null;
        target._previousButton = null;
        target._shareButton = null;
        target._date = null;
        target._progress = null;
        target._elapsedTime = null;
        target._nextButton = null;
        target._downloadButton = null;
        target._featureTitle = null;
        target._favoriteButton = null;
        target._downloadProgressContainer = null;
        target._image = null;
        target._playerTop = null;
        target._playButton = null;
        target._seekBar = null;
        target._playerBottom = null;
        target._autoplayButton = null;
    }
}
