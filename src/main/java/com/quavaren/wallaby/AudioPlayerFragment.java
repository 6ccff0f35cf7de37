/*
 * Plays a live-audio feature through an AudioManager and mirrors its state in the views. A stream
 * starts from the play button, from a change in the stream picker while playing, or from autoplay
 * on a fresh app launch. startStream keeps the stream as pending and asks PrerollManager which
 * preroll applies; each preroll callback leads to playPendingStream, which hands the stream to the
 * audio manager once. The audio manager's callbacks redraw the play button and the song. The song
 * shows only while the selected stream is the loaded one; otherwise the stream's own name,
 * subtitle and image show. The chosen stream is kept across recreation and, when enabled, per
 * feature in the settings.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.quavaren.media.Song;
import com.quavaren.media.service.AudioStreamInfo;
import com.quavaren.media.service.SongManager;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.AdPreroll;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.InstreamaticUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The live audio player: plays the feature's streams through MediaService, with a stream picker
 * when there are several, the now-playing song with favourite and share, the feature's buttons,
 * and a stream's preroll before it plays.
 */
public class AudioPlayerFragment extends Fragment implements PrerollManager.PrerollListener,
        PrerollDialogFragment.PrerollDialogListener {

    private static final String TAG = AudioPlayerFragment.class.getSimpleName();
    private static final String FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String SELECTED_STREAM = "com.quavaren.wallaby.SELECTED_STREAM";
    /**
     * Prefix of the settings key for the last played stream; the feature id is appended, so
     * feature id 7 gives a key ending in LAST_STREAM_7.
     */
    private static final String LAST_STREAM = "com.quavaren.wallaby.LAST_STREAM_";
    /**
     * Icon numbers 1 to 3 of a feature button map to these drawables in order.
     */
    private static final int[] BUTTON_ICONS = {R.drawable.audio_player_button_icon_1,
            R.drawable.audio_player_button_icon_2, R.drawable.audio_player_button_icon_3};

    private AudioPlayer _feature;
    private List<Stream> _streams;
    /**
     * Index into _streams; it stays 0 unless restored or matched to the last played stream.
     */
    private int _selectedStream;
    /** The stream waiting for its preroll to finish, or null. */
    private Stream _pendingStream;
    /**
     * The song now shown, or null while the stream's own details are shown; favourite and share
     * act on it.
     */
    private Song _song;

    private AudioManager _audioManager;
    private SongManager _songManager;
    private SharedPreferences _sharedPreferences;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;

    private ColorableImageButton _playButton;
    private View _progress;
    private TextView _title;
    private TextView _artist;
    private NetworkImageView _albumArt;
    private NetworkImageView _albumArtSmall;
    private ColorableImageButton _favoriteButton;
    private ColorableImageButton _shareButton;
    private Spinner _streamPicker;

    /**
     * Registered when the fragment is constructed, because the Activity Result API requires
     * registration before the fragment is created. Whatever the video activity returns, the
     * pending stream then plays.
     */
    private final ActivityResultLauncher<Intent> _videoPreroll = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> playPendingStream(null));

    public static AudioPlayerFragment newInstance(AudioPlayer feature) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(FEATURE, feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must provide sharing and Volley; FeatureSupportInterface is optional and only
        // enables the feature buttons.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    ShareProvider.class.getSimpleName() + " and " + VolleyProvider.class.getSimpleName());
        }
        if (context instanceof FeatureSupportInterface) {
            _featureSupport = (FeatureSupportInterface) context;
        }
        _songManager = SongManager.getInstance(context);
        // Set here so that onCreate, which runs after onAttach, can read the remembered stream and
        // the autoplay setting.
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // On connect, the play button and the current metadata are drawn; later callbacks redraw
        // only what changed.
        _audioManager = new AudioManager(context, this) {
            @Override
            protected void onConnected() {
                showState();
                showSong(getMediaController() != null ? getMediaController().getMetadata() : null);
            }

            @Override
            protected void onPlaybackStateChanged(int state) {
                showState();
            }

            @Override
            protected void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
                super.onMetadataChanged(metadata);
                showSong(metadata);
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _feature = requireArguments().getParcelable(FEATURE);
        _streams = _feature.getStreams();

        if (savedInstanceState != null) {
            // A restored fragment keeps the stream it had picked, ahead of the remembered one.
            _selectedStream = savedInstanceState.getInt(SELECTED_STREAM);
        } else if (AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)) {
            // A missing or unknown id leaves index 0; e.g. streams with ids 4 and 9 and a stored 9
            // select index 1.
            int lastId = _sharedPreferences.getInt(LAST_STREAM + _feature.getId(), 0);
            for (int i = 0; i < _streams.size(); i++) {
                if (_streams.get(i).getId() == lastId) {
                    _selectedStream = i;
                }
            }
        }

        // Autoplay only once per launch of the app, and only when the user allows it.
        if (savedInstanceState == null && !_streams.isEmpty() && _feature.isAutoplay() &&
                AudioPlayer.isAutostartAllowed(_sharedPreferences) &&
                getActivity() != null && ((WallabyApplication) getActivity().getApplication()).isFreshLaunch()) {
            // Runs before any view exists, and the view updates it triggers are skipped until
            // onCreateView.
            startStream(_streams.get(_selectedStream));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_player, container, false);
        FeatureColors colors = _feature.getColors();
        // Colours missing from the feature fall back to black text on white.
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        view.setBackgroundColor(FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE));

        _playButton = view.findViewById(R.id.audioPlayerPlayButton);
        _progress = view.findViewById(R.id.audioPlayerProgress);
        _title = view.findViewById(R.id.audioPlayerSongTitle);
        _artist = view.findViewById(R.id.audioPlayerSongArtist);
        _albumArt = view.findViewById(R.id.audioPlayerAlbumArt);
        _albumArtSmall = view.findViewById(R.id.audioPlayerAlbumArtSmall);
        _favoriteButton = view.findViewById(R.id.audioPlayerFavoriteButton);
        _shareButton = view.findViewById(R.id.audioPlayerShareButton);
        _streamPicker = view.findViewById(R.id.audioPlayerStreams);

        _title.setTextColor(foreground);
        _artist.setTextColor(foreground);
        _playButton.setColors(colors);
        _playButton.setOnClickListener(v -> onPlayClick());
        _favoriteButton.setColors(colors);
        _favoriteButton.setOnClickListener(v -> onFavoriteClick());
        _shareButton.setColors(colors);
        _shareButton.setOnClickListener(v -> onShareClick());
        view.findViewById(R.id.audioPlayerAlbumArtContainer).setBackgroundColor(_feature.getAlbumArtBackgroundColor());

        layOut(view, foreground);
        setUpStreamPicker();
        setUpButtons((LinearLayout) view.findViewById(R.id.audioPlayerButtons), colors);
        // Fills the views with the selected stream's details until the audio manager reports
        // metadata.
        showSong(null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so that showState and showPlaying, which audio callbacks call, skip their work
        // while there is no view.
        _playButton = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate ahead of the remembered stream.
        outState.putInt(SELECTED_STREAM, _selectedStream);
    }

    // REGION: Layout

    /**
     * One layout serves every size: small sizes keep the control row only (with a thumbnail, or
     * the buttons), the others add the large album art, above or below the controls.
     */
    private void layOut(View view, int foreground) {
        AudioPlayer.PlayerSize size = _feature.getPlayerSize();
        // No size counts as SMALL: the control row with neither album art nor buttons.
        if (size == null) {
            size = AudioPlayer.PlayerSize.SMALL;
        }
        View art = view.findViewById(R.id.audioPlayerAlbumArtContainer);
        // Four sizes show the large art; the ON_TOP ones leave it above the controls, where the
        // layout puts it.
        boolean largeArt = size == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART ||
                size == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART ||
                size == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP ||
                size == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP;
        art.setVisibility(largeArt ? View.VISIBLE : View.GONE);
        // Only SMALL_WITH_ALBUM_ART shows the thumbnail beside the controls.
        _albumArtSmall.setVisibility(size == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? View.VISIBLE : View.GONE);
        boolean small = size == AudioPlayer.PlayerSize.SMALL || size == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART;
        // Small sizes hide the row of feature buttons.
        view.findViewById(R.id.audioPlayerButtons).setVisibility(small ? View.GONE : View.VISIBLE);

        if (size == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART || size == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP) {
            // LARGE sizes double the art's height from the layout, e.g. 180 pixels become 360.
            art.getLayoutParams().height = art.getLayoutParams().height * 2;
        }
        if (size == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART || size == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART) {
            // Album art goes below the controls; the ON_TOP sizes keep it above.
            ViewGroup root = (ViewGroup) view;
            // Re-adding the art right after the controls moves it below them in the root.
            root.removeView(art);
            root.addView(art, root.indexOfChild(view.findViewById(R.id.audioPlayerControls)) + 1);
        }
        if (size == AudioPlayer.PlayerSize.LARGE_NO_ALBUM_ART || size == AudioPlayer.PlayerSize.MEDIUM_NO_ALBUM_ART) {
            // Sizes without art enlarge the title instead: 24 for large, 20 for medium.
            _title.setTextSize(size == AudioPlayer.PlayerSize.LARGE_NO_ALBUM_ART ? 24 : 20);
        }
        if (_feature.isPlayButtonCentered()) {
            LinearLayout controls = view.findViewById(R.id.audioPlayerControls);
            // A centred play button stacks the controls and lets the song info shrink to its text
            // instead of taking the remaining width.
            controls.setOrientation(LinearLayout.VERTICAL);
            controls.setGravity(Gravity.CENTER_HORIZONTAL);
            view.findViewById(R.id.audioPlayerSongInfo).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            ((LinearLayout.LayoutParams) view.findViewById(R.id.audioPlayerSongInfo).getLayoutParams()).weight = 0;
        }
        // Favourite and share are hidden when the feature turns them off.
        if (!_feature.hasFavorite()) {
            _favoriteButton.setVisibility(View.GONE);
        }
        if (!_feature.hasShare()) {
            _shareButton.setVisibility(View.GONE);
        }
    }

    private void setUpStreamPicker() {
        // With fewer than two streams there is nothing to pick, so the picker is hidden.
        if (_streams.size() < 2) {
            _streamPicker.setVisibility(View.GONE);
            return;
        }
        List<String> names = new ArrayList<>(_streams.size());
        for (Stream stream : _streams) {
            names.add(stream.getName());
        }
        // The picker lists streams by name, in the feature's order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _streamPicker.setAdapter(adapter);
        // The selection is made before the listener is set, so this call itself triggers no stream
        // change.
        _streamPicker.setSelection(_selectedStream, false);
        _streamPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onStreamSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * A button opens the app's first feature of the button's type (a FeatureType value), and
     * shows its icon and that feature's name.
     */
    private void setUpButtons(LinearLayout container, FeatureColors colors) {
        if (_featureSupport == null) {
            return;
        }
        for (AudioPlayer.AudioPlayerButton button : _feature.getButtons()) {
            // A button whose type is unknown or has no feature in the app is left out.
            Feature.FeatureType type = Feature.FeatureType.getForValue(button.type);
            List<Feature> features = type == null ? null : _featureSupport.getFeaturesOfType(type);
            if (features == null || features.isEmpty()) {
                continue;
            }
            // Only the first feature of that type is used.
            final Feature target = features.get(0);
            Button view = new Button(requireContext());
            view.setText(target.getName());
            view.setTextColor(colors.getButtonText());
            view.setBackground(colors.getButtonBackgroundDrawable());
            // Icon 2 gives BUTTON_ICONS[1]; 0, a negative number or anything above 3 gives the
            // first icon.
            int icon = button.icon >= 1 && button.icon <= BUTTON_ICONS.length ? BUTTON_ICONS[button.icon - 1] : BUTTON_ICONS[0];
            view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            // The click opens the target feature, with the host as its support.
            view.setOnClickListener(v -> target.onSelected(requireActivity(), _featureSupport));
            // Zero width with weight 1 shares the row equally among the buttons.
            container.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    // REGION: Playback

    private Stream getSelectedStream() {
        // The index is capped at the last stream, e.g. a stored 3 with two streams gives index 1;
        // no streams give null.
        return _streams.isEmpty() ? null : _streams.get(Math.min(_selectedStream, _streams.size() - 1));
    }

    private String getLink(Stream stream) {
        // The link depends on the quality setting, so after a change of quality the same stream
        // compares as a different URL.
        return stream.getLink(AudioPlayer.getStreamQuality(_sharedPreferences));
    }

    /** True when the service has one of this feature's streams. */
    private boolean isOurStream() {
        String url = _audioManager.getStreamUrl();
        if (url != null) {
            for (Stream stream : _streams) {
                // Compared by link, so any player of the same URL counts as this feature's stream.
                if (url.equals(getLink(stream))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the audio manager holds the selected stream, playing or not.
     */
    private boolean isSelectedStreamLoaded() {
        Stream stream = getSelectedStream();
        return stream != null && getLink(stream).equals(_audioManager.getStreamUrl());
    }

    private boolean isSelectedStreamActive() {
        // Buffering counts as active, so a tap during buffering stops rather than restarts.
        return isSelectedStreamLoaded() && (_audioManager.isPlaying() || _audioManager.isBuffering());
    }

    public void onPlayClick() {
        if (isSelectedStreamActive()) {
            // Any state other than the selected stream playing or buffering, including another
            // stream playing, starts the selected stream.
            _audioManager.stop();
        } else if (getSelectedStream() != null) {
            startStream(getSelectedStream());
        }
    }

    private void onStreamSelected(int position) {
        // The picker can also report the position that is already selected, and that must not
        // restart playback.
        if (position == _selectedStream) {
            return;
        }
        // Checked before the index changes, since it asks about the stream picked until now.
        boolean wasPlaying = isSelectedStreamActive();
        _selectedStream = position;
        if (wasPlaying) {
            startStream(getSelectedStream());
        } else {
            showState();
            showSong(null);
        }
    }

    /**
     * Plays the stream, after its preroll when it has one that is due.
     */
    private void startStream(Stream stream) {
        // Remembered before the preroll, so the choice sticks even if the preroll never finishes.
        _sharedPreferences.edit().putInt(LAST_STREAM + _feature.getId(), stream.getId()).apply();
        Preroll preroll = stream.getPreroll();
        // Set before any preroll starts, because each preroll callback plays whatever is pending.
        _pendingStream = stream;
        if (preroll == null) {
            playPendingStream(null);
        } else {
            // The PrerollListener methods below each lead to playPendingStream, directly or once
            // their ad or activity ends.
            PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), this);
        }
    }

    private void playPendingStream(@Nullable String preRoll) {
        Stream stream = _pendingStream;
        // Cleared first, so a second callback for the same preroll plays nothing.
        _pendingStream = null;
        if (stream == null) {
            return;
        }
        String link = getLink(stream);
        // Marks the stream as live and carries what the service needs to split metadata into
        // artist and title and to fetch album art.
        AudioStreamInfo info = new AudioStreamInfo(Uri.parse(link), null);
        info.id = stream.getId();
        info.name = stream.getName() != null ? stream.getName() : "";
        info.subtitle = stream.getSubtitle();
        info.metadataDelimiter = stream.getMetadataDelimiter();
        info.isArtistFirstInMetadata = stream.isArtistFirst();
        info.type = AudioStreamInfo.TYPE_LIVE;
        // An empty preroll link counts as none.
        info.preRoll = TextUtils.isEmpty(preRoll) ? null : preRoll;
        info.shouldLoadAlbumArt = stream.hasAlbumArt();
        info.tuneGenieUrl = stream.getTuneGenieUrl();
        info.defaultImageUrl = stream.getImage();
        _audioManager.play(info);
        // Shown as buffering until the audio manager reports its state.
        showPlaying(true);
    }

    // REGION: PrerollListener

    @Override
    public void playAudioPreroll(String link, String companionLink, String impressionConfirmationLink, boolean isImage) {
        // The impression is confirmed, and the preroll link is handed to the audio manager
        // together with the pending stream.
        PrerollManager.confirm(impressionConfirmationLink, _volleyProvider.getRequestQueue());
        playPendingStream(link);
        // The companion shows while the preroll plays; the host takes the back button for it.
        if (!TextUtils.isEmpty(companionLink) && getActivity() instanceof BackButtonInterceptorInterface &&
                !getChildFragmentManager().isStateSaved()) {
            // Reached only before state is saved, because showing a dialog fragment after that
            // would throw.
            FeatureColors colors = _feature.getColors();
            PrerollDialogFragment dialog = PrerollDialogFragment.newInstance(companionLink, isImage,
                    FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE),
                    FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
            dialog.setListener(this);
            dialog.show(getChildFragmentManager(), "preroll");
        }
    }

    @Override
    public void playVideoPreroll(String link, String impressionConfirmationLink) {
        PrerollManager.confirm(impressionConfirmationLink, _volleyProvider.getRequestQueue());
        // The stream waits for the video activity to return, and _videoPreroll's result then plays
        // it.
        _videoPreroll.launch(new Intent(requireContext(), VideoPlayerActivity.class).setData(Uri.parse(link)));
    }

    @Override
    public void playVideoWithLinkPreroll(String videoLink, String webLink, String webLinkText, boolean isExternal) {
        // Played as a plain video preroll, with no impression to confirm.
        playVideoPreroll(videoLink, null);
    }

    @Override
    public void playDfpVideoPreroll(String dfpLink) {
        // The pending stream plays from the ad's completion callback.
        AdPreroll.play(AdPreroll.Kind.DFP_VIDEO, dfpLink, () -> playPendingStream(null));
    }

    @Override
    public void playXappPreroll(String adUnit) {
        AdPreroll.play(AdPreroll.Kind.XAPP, adUnit, () -> playPendingStream(null));
    }

    @Override
    public void playTritonInterstitial() {
        AdPreroll.play(AdPreroll.Kind.TRITON_INTERSTITIAL, null, () -> playPendingStream(null));
    }

    @Override
    public void playInstreamatic() {
        // The stream plays whether or not the ad succeeded.
        new InstreamaticUtil(requireContext(), true, success -> playPendingStream(null)).playAd();
    }

    @Override
    public void playNoPreroll() {
        // With no preroll due, the stream plays at once.
        playPendingStream(null);
    }

    @Override
    public void onPrerollDialogClosed() {
        // The stream goes on after its preroll either way.
    }

    // REGION: Now playing

    private void showState() {
        // Audio callbacks can arrive before onCreateView or after onDestroyView.
        if (_playButton == null) {
            return;
        }
        // Only the selected stream of this feature shows as playing; another stream, or none,
        // shows as stopped.
        if (isOurStream() && isSelectedStreamLoaded()) {
            if (_audioManager.isBuffering()) {
                // Buffering shows the spinner as well as the selected play button.
                showPlaying(true);
            } else if (_audioManager.isPlaying()) {
                showPlaying(false);
            } else {
                showStopped();
            }
        } else {
            showStopped();
        }
    }

    private void showPlaying(boolean buffering) {
        if (_playButton != null) {
            _playButton.setSelected(true);
            // The content description follows the button's meaning: stop while selected, play
            // otherwise.
            _playButton.setContentDescription(getString(R.string.feature_audio_player_stop));
            // INVISIBLE keeps the spinner's space, so the layout does not shift.
            _progress.setVisibility(buffering ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void showStopped() {
        if (_playButton != null) {
            _playButton.setSelected(false);
            _playButton.setContentDescription(getString(R.string.audio_play));
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showSong(@Nullable MediaMetadataCompat metadata) {
        if (_title == null) {
            return;
        }
        // Metadata counts only for the selected stream, so after a switch in the picker the old
        // stream's song is not shown.
        _song = metadata != null && isSelectedStreamLoaded() ? Song.createFromMediaMetadata(metadata) : null;
        if (_song == null) {
            Stream stream = getSelectedStream();
            // Without a stream, the feature's name is shown.
            _title.setText(stream != null ? stream.getName() : _feature.getName());
            _artist.setText(stream != null ? stream.getSubtitle() : null);
            _albumArt.setImageUrl(stream != null ? stream.getImage() : null, _volleyProvider.getImageLoader());
            _albumArtSmall.setImageUrl(stream != null ? stream.getImage() : null, _volleyProvider.getImageLoader());
            // No song, so there is nothing to favourite or share.
            _favoriteButton.setEnabled(false);
            _shareButton.setEnabled(false);
        } else {
            Log.d(TAG, "now playing: " + _song.getTitle());
            _title.setText(_song.getTitle());
            _artist.setText(_song.getArtistName());
            _albumArt.setImageUrl(_song.getImageLink(), _volleyProvider.getImageLoader());
            _albumArtSmall.setImageUrl(_song.getImageLink(), _volleyProvider.getImageLoader());
            _favoriteButton.setEnabled(true);
            // The button's selected state mirrors whether the song is already a favourite, and
            // onFavoriteClick relies on it.
            _favoriteButton.setSelected(_songManager.isFavorite(_song));
            _shareButton.setEnabled(true);
        }
    }

    private void onFavoriteClick() {
        if (_song == null) {
            return;
        }
        // The button's state decides the action, so each tap toggles between adding and removing.
        if (_favoriteButton.isSelected()) {
            _songManager.removeFavorite(_song);
            _favoriteButton.setSelected(false);
        } else {
            _songManager.addFavorite(_song);
            _favoriteButton.setSelected(true);
        }
    }

    private void onShareClick() {
        if (_song == null) {
            return;
        }
        Locale locale = Locale.getDefault();
        // The text fills the share format with the song's by-line in the default locale and the
        // stream name, and the store link goes with it.
        _shareProvider.shareItem(new SimpleShareable(
                getString(R.string.feature_audio_player_share_song_format,
                        _song.getByLine(locale, getString(R.string.feature_audio_player_song_name_format)),
                        _song.getStreamName()),
                _shareProvider.getStoreUrl(), false));
    }
}
