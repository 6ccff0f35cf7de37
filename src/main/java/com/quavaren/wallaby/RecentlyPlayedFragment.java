/*
 * Shows a list of recently played playlist items for one stream: song rows with info, share and
 * favorite buttons, and ad rows. On attach it reads the feature and a scroller flag from its
 * arguments and requires the host to provide sharing and image loading; in scroller mode it builds
 * no view and hands its adapter to a ready listener instead. While resumed it listens for local
 * broadcasts and refills the adapter through filterPlaylistItems, which applies the feature's
 * limit, content switches and ad expiry. Ad rows are bound through AdHolder objects, which the
 * fragment collects so that its resume, pause and destroy reach every ad view, and which drop ads
 * that fail to load.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.media.service.SongManager;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.SyncBannerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for every song row's buttons; each button's tag carries the Song it
 * was last bound to.
 */
public class RecentlyPlayedFragment extends ListWithProgressFragment
    implements View.OnClickListener, ListFeatureInterface {

    private static final String TAG = RecentlyPlayedFragment.class.getSimpleName();

    /**
     * Read once when the class loads, so the formats below and the age strings keep this locale
     * even if the device locale changes later.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Together with YEAR_FORMAT, used by getAgeString for items older than a day: the day and
     * short month, with a two-digit year added only when it differs from the current year.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM", DEFAULT_LOCALE);
    private static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("yy", DEFAULT_LOCALE);
    /**
     * When true, onCreateView builds no view and the adapter is handed to _readyListener, so
     * another container draws the rows.
     */
    private boolean _isInScroller;
    private RecentlyPlayed _feature;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private SongManager _songManager;
    private SongAdapter _adapter;
    /**
     * Only called in scroller mode, and only if it was set before onActivityCreated runs.
     */
    private OnListFeatureReadyListener _readyListener;
    /**
     * Every AdHolder created by getAdHolder is added here and never removed, so lifecycle calls
     * reach all ad views this fragment has inflated.
     */
    private List<AdHolder> _adHolders = new ArrayList<>();

    /**
     * The argument keys used here must match the ones onAttach reads back; onAttach throws if the
     * bundle is missing.
     */
    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean isInScroller) {
        RecentlyPlayedFragment f = new RecentlyPlayedFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        f.setArguments(args);
        return f;
    }

    public RecentlyPlayedFragment() {
        super(R.layout.fragment_recently_played);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both interfaces must come from the host; the rethrown exception names both, whichever
        // cast failed.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    ShareProvider.class.getSimpleName() + " and " + VolleyProvider.class.getSimpleName());
        }

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        // Fields are filled here rather than in onCreate, so they are ready before onCreateView
        // and before the adapter is built.
        _songManager = SongManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // In scroller mode the fragment has no view of its own and its rows are shown through the
        // adapter passed to the ready listener.
        if (_isInScroller) {
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        // Consumes every touch on the root so touches do not fall through to views beneath it,
        // while still reporting a click on ACTION_UP.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());
        Resources res = getResources();
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        // The divider is drawn in the foreground color, and its shape depends on whether rows
        // reserve space for an image on the left.
        lv.setDivider(FeatureColors.createDividerDrawable(res, foreground,
                _feature.hasImage() ? FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.NONE));
        lv.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

        TextView title = (TextView) view.findViewById(R.id.recentlyPlayedTitle);
        if (_feature.showTitle()) {
            title.setTextColor(foreground);
            title.setText(_feature.getName());
        } else {
            title.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * The adapter is built here because it needs the activity for its inflater and context.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _adapter = new SongAdapter();

        _adapter.setData(filterPlaylistItems());
        setListAdapter(_adapter);
        // Only in scroller mode is the ready listener told; a listener set after this point is
        // never called.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        filter.addDataScheme("quavaren-playlist");
        // Scheme-specific-part matching needs API 19, so on newer devices only broadcasts for this
        // stream reach the receiver, and on older ones the receiver compares the id itself. A
        // stream id of 0 means no stream filter at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                _feature.getStreamId() != 0) {
            filter.addDataSchemeSpecificPart(String.valueOf(_feature.getStreamId()),
                    PatternMatcher.PATTERN_LITERAL);
        }
        Log.d(TAG, "Registering song changed receiver");
        // The same receiver can be registered under two filters; the single unregister in onPause
        // removes both.
        broadcastManager.registerReceiver(_songsChangedReceiver, filter);

        // Favorite changes only matter when rows show a favorite button, whose selected state
        // getView reads from the SongManager.
        if (_feature.hasFavorite()) {
            broadcastManager.registerReceiver(_songsChangedReceiver,
                    new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }


        // Resumes ad views that already exist; holders created later pick up the state in their
        // constructor through isResumed.
        for (AdHolder holder : _adHolders) {
            holder.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registrations in onResume, so no list refresh happens while the fragment
        // is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_songsChangedReceiver);

        for (AdHolder holder : _adHolders) {
            holder.onPause();
        }
    }


    @Override
    public void onDestroy() {

        // Ad views are released before the base class tears down the fragment.
        for (AdHolder holder : _adHolders) {
            holder.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Each button's tag is the Song bound in getView; the buy button also has this listener but
     * matches none of these ids.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.recentlyPlayedItemInfoButton) {
            showInfo((Song) v.getTag());
        } else if (id == R.id.recentlyPlayedItemShareButton) {
            doShare((Song) v.getTag());
        } else if (id == R.id.recentlyPlayedItemFavoriteButton) {
            toggleFavorite(v, (Song) v.getTag());
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * Favorite changes only redraw rows, since favorite state is read during getView; playlist
     * changes rebuild the filtered list.
     */
    private BroadcastReceiver _songsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SONG CHANGE RECEIVER - adapter is " + (_adapter != null ? "not null" : "null") +
                ", action is " + intent.getAction() + ", and data is " + intent.getData());
            // The receiver can fire before onActivityCreated has built the adapter; such
            // broadcasts are dropped.
            if (_adapter == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED".equals(action)) {
                _adapter.notifyDataSetChanged();
            } else if ("com.quavaren.media.ACTION_PLAYLIST_CHANGED".equals(action)) {
                int id = _feature.getStreamId();
                try {
                    // On API 19 and later the filter already matched this stream's id, and an id
                    // of 0 accepts every stream. Otherwise the broadcast's scheme-specific part
                    // must parse to this stream id; an unparsable part leaves the list unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ||
                            id == 0 ||
                            id == Integer.parseInt(intent.getData().getSchemeSpecificPart())) {
                        _adapter.setData(filterPlaylistItems());
                    }
                } catch (NumberFormatException e) {
                    // Ignore if invalid id
                }
            }
        }
    };

    /**
     * The button's selected state stands for the current favorite state; getView sets it from
     * isFavorite each time a row is bound.
     */
    private void toggleFavorite(View v, Song item) {
        if (v.isSelected()) {
            _songManager.removeFavorite(item);
            v.setSelected(false);
        } else {
            _songManager.addFavorite(item);
            v.setSelected(true);
        }
    }

    private void doShare(Song item) {

        String storeUrl;
        String alternateShareLink = _feature.getAlternateShareLink();

        // A non-empty alternate share link from the feature replaces the host's store URL.
        if (TextUtils.isEmpty(alternateShareLink)) {
            storeUrl = _shareProvider.getStoreUrl();
        } else {
            storeUrl = alternateShareLink;
        }

        // The share text combines the song's by-line, built with the song name format, and its
        // stream name.
        SimpleShareable shareable = new SimpleShareable(
                getString(R.string.feature_audio_player_share_song_format,
                        item.getByLine(DEFAULT_LOCALE, getString(R.string.feature_audio_player_song_name_format)),
                        item.getStreamName()),
                storeUrl, false);

        _shareProvider.shareItem(shareable);
    }

    private void showInfo(Song item) {

        // Songs without an info link do nothing when the info button is tapped.
        if (TextUtils.isEmpty(item.getInfoLink())) {
            return;
        }

        // The web page opens in a container activity that uses this feature's background and
        // foreground colors.
        FeatureColors colors = _feature.getColors();
        final Bundle args = WebLinkFragment.createArguments(item.getInfoLink(),
                colors.getBackground(), colors.getForeground());

        final Intent intent = FragmentContainerActivity.createIntent(
                getActivity(), WebLinkFragment.class.getName(), args);
        startActivity(intent);
    }

    /**
     * Builds the rows to show from the SongManager's playlist for this stream. A limit of 0 means
     * no limit. Ads older than the expiry window are dropped, and the limit counts only the items
     * kept.
     */
    private List<PlaylistItem> filterPlaylistItems() {
        int limit = _feature.getLimit();
        List<PlaylistItem> items = _songManager.getPlaylistItems(_feature.getStreamId());
        int itemSize = items.size();
        // Only an initial capacity for the result; the actual count is decided by the filtering
        // below.
        int size = limit == 0 ? itemSize : Math.min(limit, itemSize);
        List<PlaylistItem> filteredItems = new ArrayList<>(size);
        // The feature gives the expiry in minutes, and 0 or less means ads never expire. For
        // example, 30 becomes a cutoff of now minus 1,800,000 ms, so an ad played 20 minutes ago
        // is kept and one played 40 minutes ago is dropped.
        long adExpiration = _feature.getAdExpiration();
        if (adExpiration > 0) {
            adExpiration = System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS * adExpiration;
        }

        // With a limit of 1 and ads shown but not kept, only the newest item is looked at: it
        // appears only if it is an ad that has not expired, and otherwise the list is empty, even
        // when that newest item is a song.
        if (limit == 1 && _feature.showAds() && !_feature.isAdKept()) {
            if (items.size() > 0) {
                PlaylistItem item = items.get(0);
                if (!(item instanceof Song) &&
                        (adExpiration == 0 ||
                                item.getPlayedAt().getTime() >= adExpiration)) {
                    filteredItems.add(item);
                }
            }

            return filteredItems;
        }

        // Counts items added, not items read, because skipped items jump past the increment with
        // continue. For example, with a limit of 3 and songs only, the playlist Song, Ad, Song,
        // Song, Ad yields three songs.
        int i = 0;
        for (PlaylistItem item : items) {
            if (limit > 0 && i >= limit) {
                break;
            }

            Log.d(TAG, "filter playlist item " + i + " of " + limit);

            if (item instanceof Song) {
                if (_feature.showSongs() || _feature.showBoth()) {
                    Log.d(TAG, "song added");
                    filteredItems.add(item);
                } else {
                    Log.d(TAG, "song skipped");
                    continue;
                }
            } else {
                // Non-song items are kept when ads or both kinds are shown and the item was played
                // at or after the cutoff, or when there is no cutoff.
                if ((_feature.showBoth() || _feature.showAds()) &&
                        (adExpiration == 0 ||
                                item.getPlayedAt().getTime() >= adExpiration)){
                    Log.d(TAG, "ad added " + item.getPlayedAt().getTime() + " >= " + adExpiration);
                    filteredItems.add(item);
                } else {
                    Log.d(TAG, "ad skipped");
                    continue;
                }
            }
            i++;
        }

        return filteredItems;
    }

    /**
     * Produces a short age using integer division: 59,999 ms gives "59s ago", 90 seconds gives "1m
     * ago", and 25 hours falls through to a date.
     */
    private static String getAgeString(Date playedAt) {
        long millisSinceLastPlayed = System.currentTimeMillis() - playedAt.getTime();
        if (millisSinceLastPlayed < DateUtils.MINUTE_IN_MILLIS) {
            return String.format(DEFAULT_LOCALE, "%ds ago", millisSinceLastPlayed / DateUtils.SECOND_IN_MILLIS);
        }

        if (millisSinceLastPlayed < DateUtils.HOUR_IN_MILLIS) {
            return String.format(DEFAULT_LOCALE, "%dm ago", millisSinceLastPlayed / DateUtils.MINUTE_IN_MILLIS);
        }

        if (millisSinceLastPlayed < DateUtils.DAY_IN_MILLIS) {
            return String.format(DEFAULT_LOCALE, "%dh ago", millisSinceLastPlayed / DateUtils.HOUR_IN_MILLIS);
        }

        // Compares two-digit years only, so the year is appended just for items played in a
        // different calendar year than now.
        String year = YEAR_FORMAT.format(playedAt);
        String playedString = DATE_FORMAT.format(playedAt);
        String currentYear = YEAR_FORMAT.format(new Date());
        return year.equals(currentYear) ? playedString :
                playedString + ' ' + year;
    }

    /**
     * Caches the row's views in the row's tag and sets up colors and button visibility once, when
     * the view is first created for a song row.
     */
    static class Holder {

        TextView streamName;

        TextView streamNameLabel;

        TextView artist;

        TextView lastPlayedLabel;

        TextView title;

        ColorableImageButton infoButton;

        ColorableImageButton buyButton;

        NetworkImageView image;

        ColorableImageButton favoriteButton;

        TextView lastPlayed;

        ColorableImageButton shareButton;

        /**
         * Reuses a holder already stored in the view's tag; otherwise the constructor builds one
         * and stores it in the tag.
         */
        public static Holder get(View convertView, RecentlyPlayed feature, View.OnClickListener listener) {
            if (convertView.getTag() instanceof Holder) {
                return (Holder) convertView.getTag();
            } else {
                return new Holder(convertView, feature, listener);
            }
        }

        private Holder(View convertView, RecentlyPlayed feature, View.OnClickListener listener) {
            inject(this, convertView);

            FeatureColors colors = feature.getColors();
            int foreground = colors.getForeground();

            // Without images the image view is kept but given zero width, and the artist text gets
            // a left margin so it does not touch the row edge.
            if (!feature.hasImage()) {

                RelativeLayout.LayoutParams imgLp = (RelativeLayout.LayoutParams) image.getLayoutParams();
                imgLp.width = 0;
                image.setLayoutParams(imgLp);

                RelativeLayout.LayoutParams artistLp = (RelativeLayout.LayoutParams) artist.getLayoutParams();
                Resources res = convertView.getContext().getResources();
                artistLp.leftMargin = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                artist.setLayoutParams(artistLp);
            }

            artist.setTextColor(foreground);
            title.setTextColor(foreground);

            lastPlayedLabel.setTextColor(foreground);
            lastPlayed.setTextColor(foreground);

            if (feature.hasName()) {
                streamNameLabel.setTextColor(foreground);
                streamName.setTextColor(foreground);
            } else {
                // INVISIBLE rather than GONE keeps the hidden views' space, so the RelativeLayout
                // positions of the other views stay the same.
                streamNameLabel.setVisibility(View.INVISIBLE);
                streamName.setVisibility(View.INVISIBLE);
            }

            if (feature.hasInfo()) {
                // Only visible buttons get the fragment as click listener; getView also tags only
                // visible buttons.
                infoButton.setColors(colors);
                infoButton.setOnClickListener(listener);
            } else {
                infoButton.setVisibility(View.INVISIBLE);
            }

            if (feature.hasBuy()) {
                buyButton.setColors(colors);
                buyButton.setOnClickListener(listener);
            } else {
                buyButton.setVisibility(View.INVISIBLE);
            }

            if (feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(listener);
            } else {
                favoriteButton.setVisibility(View.INVISIBLE);
            }

            if (feature.hasShare()) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(listener);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }

            convertView.setTag(this);
        }

        /**
         * Each lookup fails with the given field description if the row layout lacks that id, so
         * both song layouts need every id listed here.
         */
        public static void inject(Holder holder, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            holder.streamName = (TextView) finder.findRequiredView(source, R.id.recentlyPlayedItemStreamName,
                    "field 'streamName'");
            holder.streamNameLabel = (TextView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemStreamNameLabel, "field 'streamNameLabel'");
            holder.artist = (TextView) finder.findRequiredView(source, R.id.recentlyPlayedItemArtist,
                    "field 'artist'");
            holder.lastPlayedLabel = (TextView) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemLastPlayedLabel, "field 'lastPlayedLabel'");
            holder.title = (TextView) finder.findRequiredView(source, R.id.recentlyPlayedItemTitle,
                    "field 'title'");
            holder.infoButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemInfoButton, "field 'infoButton'");
            holder.buyButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemBuyButton, "field 'buyButton'");
            holder.image = (NetworkImageView) finder.findRequiredView(source, R.id.recentlyPlayedItemImage,
                    "field 'image'");
            holder.favoriteButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemFavoriteButton, "field 'favoriteButton'");
            holder.lastPlayed = (TextView) finder.findRequiredView(source, R.id.recentlyPlayedItemLastPlayed,
                    "field 'lastPlayed'");
            holder.shareButton = (ColorableImageButton) finder.findRequiredView(source,
                    R.id.recentlyPlayedItemShareButton, "field 'shareButton'");
        }
    }

    /**
     * Holds the filtered PlaylistItems and inflates song or ad rows. View types are split only
     * when the feature shows both kinds.
     */
    private class SongAdapter extends ArrayAdapter<PlaylistItem>
        implements DateAdapterInterface {

        private static final int ITEM_TYPE_SONG = 0;
        private static final int ITEM_TYPE_AD = 1;

        private final LayoutInflater _inflater;
        private final boolean _loadImages;

        SongAdapter() {
            // A resource id of 0 is passed because getView inflates its own layouts and never uses
            // the ArrayAdapter default.
            super(getActivity(), 0);
            _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Captured once, so a feature change after the adapter is built does not affect
            // whether images load.
            _loadImages = _feature.hasImage();
        }

        /**
         * Replaces the whole contents; a null list leaves the adapter empty.
         */
        public void setData(List<PlaylistItem> items) {
            clear();
            if (items != null) {
                addAll(items);
            }
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaylistItem item = getItem(position);
            // Layout follows the item itself, even when only one view type is reported
            int vt = item != null && !(item instanceof Song) ? ITEM_TYPE_AD : ITEM_TYPE_SONG;
            // A new view is inflated only when none is recycled; a recycled view keeps its
            // existing layout.
            if (convertView == null) {
                convertView = _inflater.inflate(vt == ITEM_TYPE_SONG ?
                        R.layout.recently_played_list_item :
                        R.layout.recently_played_ad_list_item,
                    parent, false);
            }

            if (vt == ITEM_TYPE_SONG) {
                Holder holder = Holder.get(convertView, _feature,
                        RecentlyPlayedFragment.this);
                Song song = (Song) item;

                // The holder and button tags are still set up for a null item, but then the tags
                // hold null.
                if (song != null) {
                    if (_loadImages) {
                        holder.image.setImageUrl(song.getImageLink(),
                                _volleyProvider.getImageLoader());
                    }

                    holder.artist.setText(song.getArtistName());
                    holder.title.setText(song.getTitle());
                    holder.streamName.setText(song.getStreamName());
                    holder.lastPlayed.setText(getAgeString(song.getPlayedAt()));
                }

                // Tags are refreshed on every bind because recycled rows move between songs, and
                // onClick reads the Song from the tag.
                if (holder.infoButton.getVisibility() == View.VISIBLE) {
                    holder.infoButton.setTag(song);
                }

                if (holder.buyButton.getVisibility() == View.VISIBLE) {
                    holder.buyButton.setTag(song);
                }

                if (holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(song);
                }

                if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(song);
                    holder.favoriteButton.setSelected(_songManager.isFavorite(song));
                }
            } else {
                Log.d(TAG, "getView AdHolder " + item.getPlayedAt());
                // The AdHolder stays in the view's tag, so a recycled ad row keeps its ad views
                // and only reloads when a different ad is set.
                AdHolder adHolder = getAdHolder(convertView);
                if (item instanceof TritonAd) {
                    adHolder.setTritonAd((TritonAd) item);
                } else if (item instanceof DfpAd) {
                    adHolder.setDfpAd((DfpAd) item);
                }
            }

            return convertView;
        }

        /**
         * Must return a value below getViewTypeCount; when only one type is reported every row is
         * counted as a song type.
         */
        @Override
        public int getItemViewType(int position) {
            if (_feature.showBoth()) {
                return getItem(position) instanceof Song ? ITEM_TYPE_SONG : ITEM_TYPE_AD;
            } else {
                return ITEM_TYPE_SONG;
            }
        }

        @Override
        public int getViewTypeCount() {
            return _feature.showBoth() ? 2 : 1;
        }

        /**
         * Gives the played time of the item at a position; the position must be within the
         * adapter's current range.
         */
        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getPlayedAt();
        }
    }

    /**
     * Holders are created on first bind of an ad view and recorded in _adHolders so fragment
     * lifecycle calls reach them.
     */
    private AdHolder getAdHolder(View convertView) {
        if (convertView.getTag() instanceof AdHolder) {
            return (AdHolder) convertView.getTag();
        } else {
            AdHolder holder = new AdHolder(convertView);
            _adHolders.add(holder);
            return holder;
        }
    }

    /**
     * Drives the two SyncBannerViews and the PublisherAdView of one ad row. Only one of tritonAd
     * and dfpAd is set at a time, and switching between them hides the other kind's views.
     */
    private class AdHolder implements BannerView.BannerListener {
        final SyncBannerView bannerAdView;
        final SyncBannerView rectangleAdView;
        final FrameLayout dfpAdViewContainer;
        final PublisherAdView dfpAdView;
        TritonAd tritonAd;
        DfpAd dfpAd;
        /**
         * These two flags stay set until the next TritonAd is set, so the ad is removed only once
         * both views have reported an error or a clear.
         */
        private boolean bannerFailed;
        private boolean rectangleFailed;

        AdHolder(View convertView) {
            bannerAdView = (SyncBannerView) convertView.findViewById(R.id.recentlyPlayedBannerEmbededAd);
            bannerAdView.setListener(this);
            bannerAdView.setBannerSize(320, 50, 300, 50);

            rectangleAdView = (SyncBannerView) convertView.findViewById(R.id.recentlyPlayedRectangleEmbededAd);
            rectangleAdView.setListener(this);
            rectangleAdView.setBannerSize(300, 250, 320, 250);

            dfpAdViewContainer = (FrameLayout) convertView.findViewById(R.id.recentlyPlayedDfpEmbededAdContainer);
            // The PublisherAdView is created here and added to the container instead of being
            // declared in the layout.
            dfpAdView = new PublisherAdView(dfpAdViewContainer.getContext());
            dfpAdViewContainer.addView(dfpAdView);
            dfpAdView.setAdListener(new AdListener() {
                // Indexed by the load failure code; codes at or beyond its length are logged as
                // the plain number.
                private final String[] _errors = new String[] {
                        "internal error",
                        "invalid request",
                        "network error",
                        "no fill"
                };

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (dfpAd != null) {
                        Log.d(TAG, "onDfpAdFailedToLoad " + dfpAd.getPlayedAt() + ": " +
                                (errorCode < _errors.length ? _errors[errorCode] : errorCode));
                        // The current ad is copied because the field can change if the row is
                        // rebound before the posted removal runs.
                        final DfpAd adCopy = dfpAd;
                        _songManager.removeEmptyAd(_feature.getStreamId(), adCopy);
                        // Removal is posted to run after this callback, and it drops the ad from
                        // the adapter, while the SongManager call drops it from the stored
                        // playlist.
                        dfpAdView.post(() -> _adapter.remove(adCopy));
                    }
                }

                @Override
                public void onAdLoaded() {
                    if (dfpAd != null) {
                        Log.d(TAG, "onDfpAdLoaded " + dfpAd.getPlayedAt());
                        // The container becomes visible only when a load succeeds.
                        dfpAdViewContainer.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Brings a new holder's ad views into the fragment's current state, since onResume may
            // have run before this holder existed.
            if (isResumed()) {
                onResume();
            } else {
                onPause();
            }

            convertView.setTag(this);
        }

        void onResume() {
            bannerAdView.onResume();
            rectangleAdView.onResume();
            dfpAdView.resume();
        }

        void onPause() {
            bannerAdView.onPause();
            rectangleAdView.onPause();
            dfpAdView.pause();
        }

        void onDestroy() {
            bannerAdView.release();
            rectangleAdView.release();
            dfpAdView.destroy();
        }

        /**
         * Switching from an ad of the other kind hides its container and clears it, so later
         * callbacks from that ad view do nothing.
         */
        void setTritonAd(TritonAd tritonAd) {
            if (dfpAd != null) {
                dfpAdViewContainer.setVisibility(View.GONE);
                dfpAd = null;
            }

            // Binding the same ad again, as happens on each getView, does not reload it.
            if (this.tritonAd == null || !this.tritonAd.equals(tritonAd)) {
                Log.d(TAG, "setTritonAd " + tritonAd.getPlayedAt());
                Bundle cuePoint = tritonAd.getCuePoint();
                if (cuePoint != null) {
                    for (String key : cuePoint.keySet()) {
                        Log.d(TAG, key + ": " + cuePoint.get(key));
                    }
                }
                this.tritonAd = tritonAd;
                rectangleFailed = false;
                bannerFailed = false;
                // Both sizes are shown and given the same cue point; onBannerLoaded then hides the
                // other view, so whichever reports loading last stays visible.
                bannerAdView.setVisibility(View.VISIBLE);
                rectangleAdView.setVisibility(View.VISIBLE);
                bannerAdView.loadCuePoint(tritonAd.getCuePoint());
                rectangleAdView.loadCuePoint(tritonAd.getCuePoint());
            }
        }

        /**
         * The container stays as it is until onAdLoaded makes it visible.
         */
        void setDfpAd(DfpAd dfpAd) {
            if (tritonAd != null) {
                bannerAdView.setVisibility(View.GONE);
                rectangleAdView.setVisibility(View.GONE);
                tritonAd = null;
            }

            // Reloads only for a different ad, so rebinding a row on scroll does not issue a new
            // request.
            if (this.dfpAd == null || !this.dfpAd.equals(dfpAd)) {
                this.dfpAd = dfpAd;

                // Sizes other than the two named ones fall back to a standard banner.
                if (BannerAd.AD_SIZE_300_250.equals(dfpAd.getSize())) {
                    dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                } else if (BannerAd.AD_SIZE_320_320.equals(dfpAd.getSize())) {
                    dfpAdView.setAdSizes(AdSize.FLUID);
                } else {
                    dfpAdView.setAdSizes(AdSize.BANNER);
                }
                dfpAdView.setAdUnitId(dfpAd.getAdUnit());

                PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
                // The "cart" targeting value is sent only when the ad has a non-empty one.
                if (!TextUtils.isEmpty(dfpAd.getCart())) {
                    requestBuilder.addCustomTargeting("cart", dfpAd.getCart());
                }
                dfpAdView.loadAd(requestBuilder.build());
            }
        }

        /**
         * Ignored once the holder has switched to a DfpAd, since tritonAd is then null.
         */
        @Override
        public void onBannerLoaded(BannerView bannerView) {
            if (tritonAd != null) {
                if (bannerView == bannerAdView) {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": banner");
                    bannerView.setVisibility(View.VISIBLE);
                    rectangleAdView.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": rectangle");
                    bannerView.setVisibility(View.VISIBLE);
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A cleared view is hidden and counts as failed in onErrorOrCleared.
         */
        @Override
        public void onBannerCleared(BannerView bannerView) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerCleared " + tritonAd.getPlayedAt() + ": " +
                        (bannerView == bannerAdView ? "banner" : "rectangle"));
                bannerView.setVisibility(View.GONE);
                onErrorOrCleared(bannerView);
            }
        }

        @Override
        public void onBannerError(BannerView bannerView, int status) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerError " + tritonAd.getPlayedAt() + ": " +
                        (bannerView == bannerAdView ? "banner" : "rectangle") +
                " - " + BannerView.debugErrorToStr(status));

                onErrorOrCleared(bannerView);
            }
        }

        /**
         * Removes the TritonAd only when both views have failed or cleared. For example, an error
         * on the banner sets only bannerFailed; a later clear on the rectangle sets
         * rectangleFailed and triggers removal.
         */
        private void onErrorOrCleared(BannerView bannerView) {
            bannerFailed = bannerFailed || bannerView == bannerAdView;
            rectangleFailed = rectangleFailed || bannerView == rectangleAdView;
            if (bannerFailed && rectangleFailed) {
                Log.d(TAG, "removing empty or failed Triton Ad");
                // The ad is copied for the same reason as in the load failure callback above, and
                // removal from the adapter is posted to run after this callback.
                final TritonAd adCopy = this.tritonAd;
                _songManager.removeEmptyAd(_feature.getStreamId(), adCopy);
                bannerAdView.post(() -> _adapter.remove(adCopy));
            }
        }
    }
}
