/*
 * Shows a time-based feed, such as a schedule, as a list of timed items, or in scroller mode only
 * loads the items and hands its adapter to a listener without making any view. In onAttach the
 * fragment reads its feature from the arguments and casts the host activity to its providers.
 * onActivityCreated builds the adapter and calls update, which either queues the feature's feed
 * request or hands the stored favorites straight to onResponse. onResponse fills the adapter,
 * which adds day header rows, picks the row for the current time and scrolls there once. onStop
 * cancels an unanswered request so that onStart sends it again, and a local broadcast about
 * changed favorites refreshes the rows.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Runs in one of two modes fixed by the scroller argument: with its own list, buttons and
 * pull-to-refresh, or in scroller mode with no views, where every view field stays null and each
 * use of one is guarded by _isInScroller.
 */
public class TimeFeedListFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {
    private static final String TAG = TimeFeedListFragment.class.getSimpleName();

    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_IS_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";

    /**
     * Used only to post the one-time scroll to the current item a moment after the adapter is
     * filled.
     */
    private final Handler _handler = new Handler();

    /**
     * Set up in onAttach for this feature's id; the adapter asks it whether each item is a
     * favorite, and the star buttons add or remove items through it.
     */
    private FavoriteManager _favoriteManager;
    private ShareProvider _shareProvider;
    /**
     * These providers and the feature support are the host activity itself, cast in onAttach.
     */
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private OnListFeatureReadyListener _readyListener;

    private SwipeRefreshLayout _swipeRefreshLayout;
    private Button _allButton;
    private Button _favoritesButton;

    private TimeFeed _feature;
    private TimeFeedAdapter _adapter;
    /**
     * Holds the feed request while it waits for an answer; onResponse, onErrorResponse and onStop
     * set it back to null.
     */
    private Request<?> _feedRequest;
    /**
     * Set by onStop only when it cancelled a request that had no answer yet.
     */
    private boolean _reloadOnStart;
    private boolean _isInScroller;
    /**
     * Once true, setData adds items in feed order and schedules no further scroll.
     */
    private boolean _didShowNow;

    /**
     * Refreshes the rows so each star button shows the favorite state it has now. onStart
     * registers this receiver only for features that have favorites.
     */
    private BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Puts the feature and the scroller flag into the arguments, which onAttach reads back after
     * the fragment is recreated.
     */
    public static TimeFeedListFragment newInstance(TimeFeed feature, boolean isForScroller) {
        TimeFeedListFragment fragment = new TimeFeedListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable(ARG_FEATURE, feature);
        args.putBoolean(ARG_IS_IN_SCROLLER, isForScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("UnusedDeclaration")
    public TimeFeedListFragment() {
        super(R.layout.fragment_rss_feed);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Each cast throws ClassCastException if the host activity does not implement that
        // interface.
        _shareProvider = (ShareProvider) activity;
        _volleyProvider = (VolleyProvider) activity;
        _featureSupport = (FeatureSupportInterface) activity;

        Bundle args = getArguments();
        _isInScroller = args.getBoolean(ARG_IS_IN_SCROLLER);
        _feature = args.getParcelable(ARG_FEATURE);
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument " + ARG_FEATURE);
        }

        // Favorites are stored per feature, so each feed keeps a favorites list of its own.
        _favoriteManager = FavoriteManager.getInstance(activity, _feature.getId(), true);

        // The automatic scroll to the current entry happens only for schedule display type 2, in a
        // list of its own. Other cases start with _didShowNow true and keep feed order as it comes.
        _didShowNow = _isInScroller || _feature.getScheduleDisplayType() != 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In scroller mode there is no view, and the list, buttons and swipe layout below are
        // never created.
        if (_isInScroller) {
            return null;
        }

        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root == null) {
            return null;
        }

        TextView header = (TextView) root.findViewById(R.id.rssFeedTitle);
        View buttonContainer = root.findViewById(R.id.rssFeedButtonContainer);
        _allButton = (Button) root.findViewById(R.id.rssFeedAllButton);
        Button button2 = (Button) root.findViewById(R.id.rssFeedButton2);
        Button button3 = (Button) root.findViewById(R.id.rssFeedButton3);

        FeatureColors colors = _feature.getColors();
        int fg = colors.getForeground();
        int bg = colors.getBackground();

        if (_feature.showTitle()) {
            header.setText(_feature.getName());
            header.setTextColor(fg);
        } else {
            header.setVisibility(View.GONE);
        }

        // All starts selected, so the first update loads the feed and not the favorites.
        _allButton.setSelected(true);

        if (_feature.hasFavorite()) {
            ColorStateList textColors = FeatureColors.createColorStateList(fg, fg, bg, bg);
            _allButton.setTextColor(textColors);
            _allButton.getBackground().setColorFilter(fg, PorterDuff.Mode.MULTIPLY);
            _allButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShowAllClick();
                }
            });

            // Only All and Favorites are used; the middle button is hidden and Favorites takes the
            // third slot.
            button2.setVisibility(View.GONE);

            // _favoritesButton is set only when the feature has favorites; otherwise the whole
            // button row is hidden.
            _favoritesButton = button3;

            _favoritesButton.setTextColor(textColors);
            _favoritesButton.getBackground().setColorFilter(fg, PorterDuff.Mode.MULTIPLY);
            _favoritesButton.setText(R.string.feature_feed_favorites);
            _favoritesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking Favorites while it is already selected does nothing, so the list is
                    // not reloaded for no reason.
                    if (!v.isSelected()) {
                        showFavorites();
                    }
                }
            });
        } else {
            buttonContainer.setVisibility(View.GONE);
        }

        ListView list = (ListView) root.findViewById(android.R.id.list);
        int imageType = _feature.getImageType();
        // Image type 2 gets no divider line between rows. For any other type the divider is drawn
        // with or without a gap for a left image, depending on whether rows show images, which is
        // the same test the adapter uses to choose its layout.
        if (imageType == 2) {
            list.setDividerHeight(0);
        } else {
            FeatureColors.ImagePosition position =
                    imageType == 0 || _feature.getImageTag() == null ||
                            !_feature.getImageTag().isInList ?
                            FeatureColors.ImagePosition.NONE :
                            FeatureColors.ImagePosition.LEFT;
            Resources res = getResources();
            list.setDivider(FeatureColors.createDividerDrawable(res, fg, position));
            list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        // The list layout is wrapped in a swipe layout that belongs to this fragment, and that
        // wrapper is returned as the fragment's view, so pull-to-refresh calls onRefresh.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(bg);
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(),
                colors.getButtonPressed(), fg);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here and not in onAttach because its constructor needs the activity
        // and the resources. update(true) then shows the progress view while the first load runs.
        setListAdapter(_adapter = new TimeFeedAdapter());

        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty),
                _feature.getColors().getForeground()));

        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A feed request that onStop cancelled before its answer came is sent again.
        if (_reloadOnStart) {
            _reloadOnStart = false;
            update(false);
        }
        if (_feature.hasFavorite()) {
            // Registered in onStart and unregistered in onStop, so favorite changes redraw the
            // rows only while the fragment is visible.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling an in-flight request keeps a late response from reaching a stopped fragment.
        // Clearing the field lets the next update issue a new request, which onStart sends.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
            _reloadOnStart = true;
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows that have no link do nothing when tapped.
        TimeItem item = _adapter.getItem(position);

        if (TextUtils.isEmpty(item.getLink())) {
            return;
        }

        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

        // EXTERNAL opens the link in another app. If no app can handle the link, an alert is
        // shown, so startActivity never fails for want of a handler.
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(
                        getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            // For any other display type, the feature support shows the link in a WebLinkFragment
            // styled with the feature's colors.
            _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                    WebLinkFragment.newInstance(item.getLink(), colors.getBackground(), colors.getForeground()));
        }
    }

    @Override
    public void onRefresh() {
        // A pull refresh keeps the list on screen; the swipe layout's own spinner shows progress.
        update(false);
    }

    @Override
    public void onClick(View v) {
        // The favorite and share buttons of every row share this listener; getView puts the row's
        // item into each button's tag.
        int id = v.getId();
        if (id == R.id.timeItemFavoriteButton) {
            toggleFavorite(v);
        } else if (id == R.id.timeItemShareButton) {
            doShare((TimeItem) v.getTag());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The request is over, so a later update may send a new one.
        _feedRequest = null;
        // When the error carries cached data, that data is shown as if it were a normal response.
        // If the cast fails, the error that gets logged is the cause wrapped inside this one.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse) error;
            try {
                onResponse((List<TimeItem>) errorWithCache.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
                error = (VolleyError) errorWithCache.getCause();
            }
        }

        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        // A failed load shows an empty list, so the progress view is replaced by the empty text
        // and does not spin for ever.
        onResponse(new ArrayList<TimeItem>(0));
    }

    @Override
    public void onResponse(List<TimeItem> response) {
        // Answered, so onStop has no request left to cancel and send again.
        _feedRequest = null;

        if (_isInScroller) {
            // In scroller mode the items are put in the reverse of TimeItem's natural order before
            // the listener receives them.
            Collections.sort(response, Collections.reverseOrder());
        }

        _adapter.setData(response);

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            // Pull-to-refresh is allowed only in the All view, because the favorites list is local
            // and has nothing to refresh.
            _swipeRefreshLayout.setEnabled(_allButton.isSelected());
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else {
            // In scroller mode the listener gets the filled adapter each time a response arrives.
            if (_readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * Switches from Favorites back to the full feed and reloads it with the progress view showing.
     */
    public void onShowAllClick() {
        if (!_allButton.isSelected()) {
            _allButton.setSelected(true);
            _favoritesButton.setSelected(false);
            update(true);
        }
    }

    /**
     * Returns true when the list is not at its top, that is, when it can still scroll toward its
     * first row.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        return listView.canScrollVertically(-1);
    }

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // A pull starts a refresh only when the list is at its top. While the list is hidden
            // behind the progress view this returns false, but update has disabled swiping by
            // then.
            final ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    /**
     * The button's selected state stands for the item's current favorite state, and its tag holds
     * the item that getView bound to it.
     */
    private void toggleFavorite(View v) {
        if (v.isSelected()) {
            _favoriteManager.removeFavorite((TimeItem) v.getTag());
            v.setSelected(false);
            // Only the Favorites view must change when an item is removed; in the All view, the
            // button changing state is enough.
            if (!_isInScroller && _favoritesButton.isSelected()) {
                // Listed again rather than removed, as a day header row holds the same item
                _adapter.setData(_favoriteManager.getTimeFavorites());
            }
        } else {
            _favoriteManager.addFavorite((TimeItem) v.getTag());
            v.setSelected(true);
        }
    }

    private void doShare(TimeItem item) {
        _shareProvider.shareItem(item);
    }

    /**
     * Callers reach this only while Favorites is not selected; the click listener checks that
     * first.
     */
    private void showFavorites() {
        _favoritesButton.setSelected(true);
        _allButton.setSelected(false);
        update(true);
    }

    /**
     * With showProgress true and a list of its own, the list is hidden behind the progress view
     * and swiping is turned off until onResponse turns it back on.
     */
    private void update(boolean showProgress) {
        if (!_isInScroller && showProgress) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }

        if (_isInScroller || _allButton.isSelected()) {
            // A new request is sent only if none is waiting for an answer, so repeated refreshes
            // do not queue the same feed twice.
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest(this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }
        } else if (_favoritesButton.isSelected()) {
            // A feed answer still on its way would replace the favorites, so its request is
            // cancelled.
            if (_feedRequest != null) {
                // The field is not cleared here; the onResponse call just below sets it to null.
                _feedRequest.cancel();
            }
            // Favorites come from local storage, so they go straight through onResponse without a
            // network request.
            onResponse(_favoriteManager.getTimeFavorites());
        }
    }

    /**
     * Caches the views of one item row and is stored as that row view's tag, so each recycled view
     * is searched and styled only once.
     */
    private static class Holder {
        public NetworkImageView image;
        public TextView title;
        public TextView subtitle;
        public TextView date;
        public ColorableImageButton favoriteButton;
        public ColorableImageButton shareButton;

        /**
         * A recycled view that already has a Holder in its tag keeps it. A new view gets a Holder,
         * whose constructor stores it in the view's tag.
         */
        public static Holder get(View v, TimeFeed feature, int rectImageWidth, View.OnClickListener listener) {
            Object tag = v.getTag();
            if (tag instanceof Holder) {
                return (Holder) tag;
            }

            return new Holder(v, feature, rectImageWidth, listener);
        }

        /**
         * Styling that stays the same for the whole feature, such as colors, image scaling and the
         * button listeners, is applied once here when the view is created.
         */
        private Holder(View v, TimeFeed feature, int rectImageWidth, View.OnClickListener listener) {
            Holder.inject(this, v);

            FeatureColors colors = feature.getColors();
            final int fg = colors.getForeground();

            if (title != null) {
                title.setTextColor(fg);
            }

            if (subtitle != null) {
                subtitle.setTextColor(fg);
            }

            if (date != null) {
                date.setTextColor(fg);
            }

            if (image != null) {
                image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.FIT_CENTER);
                // Rectangular images are given the fixed width passed in; square images keep the
                // width their layout gives them.
                if (!feature.isImageSquare()) {
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    params.width = rectImageWidth;
                    image.setLayoutParams(params);
                }
            }

            if (feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(listener);
            } else {
                // INVISIBLE keeps the button's space in the row. getView binds items only to
                // buttons that are visible.
                favoriteButton.setVisibility(View.INVISIBLE);
            }
            // The buttons are not focusable, because a focusable child in a ListView row stops
            // taps on the row from reaching onListItemClick.
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            if (feature.hasShare()) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(listener);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);

            v.setTag(this);
        }

        /**
         * Image, title, subtitle and date may be missing from the chosen row layout and are then
         * null. Both buttons are required, and the lookup fails if either one is missing.
         */
        public static void inject(Holder holder, Object view) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            holder.image = (NetworkImageView) finder.findOptionalView(view, R.id.timeItemImage);
            holder.title = (TextView) finder.findOptionalView(view, R.id.timeItemTitle);
            holder.subtitle = (TextView) finder.findOptionalView(view, R.id.timeItemSubtitle);
            holder.date = (TextView) finder.findOptionalView(view, R.id.timeItemDate);
            holder.favoriteButton = (ColorableImageButton) finder.findRequiredView(view,
                    R.id.timeItemFavoriteButton, "field 'favoriteButton'");
            holder.shareButton = (ColorableImageButton) finder.findRequiredView(view,
                    R.id.timeItemShareButton, "field 'shareButton'");
        }
    }

    /**
     * Fills the list from a list of TimeItems. When day headers are on, each header row is another
     * entry for the first item of that day, and _headers records where those entries are.
     */
    private class TimeFeedAdapter extends ArrayAdapter<TimeItem> implements DateAdapterInterface {
        /**
         * Holds the adapter positions of the header entries; getItemViewType looks positions up
         * here.
         */
        private final TreeSet<Integer> _headers = new TreeSet<>();
        private final LayoutInflater _inflater;
        private final String _defaultImageLink;
        private final int _layoutResourceId;
        private final boolean _loadImages;
        private final int _rectImageWidth;


        private final SimpleDateFormat _startTimeFormat;
        private final SimpleDateFormat _dayHeaderFormat;
        private final SimpleDateFormat _dayFormat;
        private final SimpleDateFormat _stopTimeFormat;

        private final String _dateStringFormat;

        private final boolean _showDayHeaders;
        private final boolean _isTitleHtml;
        private final boolean _isSubtitleHtml;

        public TimeFeedAdapter() {
            super(getActivity(), 0);

            _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Rows show images only when the feature has an image type and its image tag is in the
            // list. Type 1 uses the left-image layout and any other nonzero type uses the
            // full-image layout.
            if (_feature.getImageType() == 0 || _feature.getImageTag() == null ||
                    !_feature.getImageTag().isInList) {
                _layoutResourceId = R.layout.time_no_image_list_item;
                _loadImages = false;
                _rectImageWidth = 0;
            } else {
                _layoutResourceId = _feature.getImageType() == 1 ?
                        R.layout.time_left_image_list_item : R.layout.time_full_image_list_item;
                _loadImages = true;
                _rectImageWidth = getResources().getDimensionPixelSize(R.dimen.feature_time_feed_image_rect_width);
            }

            _defaultImageLink = _feature.getDefaultImage();
            // Every row formats its start time, so the feature must have a start tag.
            _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());

            // Day headers need a day tag for their format, so without one there are none.
            _showDayHeaders = _feature.showDays() && _feature.getDayTag() != null;
            if (_showDayHeaders) {
                _dayHeaderFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
            } else {
                _dayHeaderFormat = null;
            }

            // Decides what the date text holds. When day headers are off, the day goes into each
            // row, joined with the start time and, if there is a stop tag, the stop time. Without
            // a day tag the row gets the start and stop times, or the start time alone.
            if (!_showDayHeaders && _feature.getDayTag() != null) {
                _dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
                if (_feature.getStopTag() != null) {
                    _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
                } else {
                    _stopTimeFormat = null;
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
                }
            } else if (_feature.getStopTag() != null) {
                _dayFormat = null;
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
            } else {
                _dayFormat = _stopTimeFormat = null;
                _dateStringFormat = null;
            }

            _isTitleHtml = _feature.getTitleTag().isHtml;
            _isSubtitleHtml = _feature.getSubtitleTag().isHtml;
        }

        /**
         * Clears the rows and headers and adds the new items. A null list leaves the adapter empty
         * and schedules no scroll.
         */
        public void setData(List<TimeItem> list) {
            clear();
            _headers.clear();

            if (list != null) {
                int scrollPosition = 0;
                Date now = new Date();

                if (_showDayHeaders) {
                    Date stop = null;
                    String lastDay = "";

                    int headerCount = 0;
                    // Example: items A and B on Monday and C on Tuesday give a header at 0 and A
                    // at 1, B at 2, then a header at 3 (that is, 2 plus 1) and C at 4.
                    for (int i = 0, n = list.size(); i < n; i++) {
                        TimeItem item = list.get(i);

                        String day = _dayHeaderFormat.format(item.getStartTime());
                        Date startTime = item.getStartTime();

                        // a new day gets a header row backed by that day's first item
                        if (!lastDay.equals(day)) {
                            _headers.add(i + headerCount);
                            add(item);
                            headerCount++;
                            lastDay = day;
                        }

                        // Takes the last item in the list that has started, or that comes right
                        // after an item whose stop time has passed. With items 9–10 and 11–12 and
                        // the time now 10:30, the position ends at the 11:00 item, since the first
                        // item has ended.
                        if (!now.before(startTime) || (stop != null && !now.before(stop))) {
                            // Here headerCount already counts this day's header, so the position
                            // is the item's own row and not its header. In the example above, C
                            // gives 2 plus 2, which is 4.
                            scrollPosition = i + headerCount;
                        }

                        stop = item.getStopTime();
                        add(item);
                    }
                } else if (_didShowNow) {
                    addAll(list);
                } else {
                    Date stop = null;

                    for (int i = 0, n = list.size(); i < n; i++) {
                        TimeItem item = list.get(i);
                        Date startTime = item.getStartTime();

                        if (!now.before(startTime) || (stop != null && !now.before(stop))) {
                            scrollPosition = i;
                        }

                        stop = item.getStopTime();
                        add(item);
                    }
                }

                // The scroll happens once per fragment. It is posted with a 10 ms delay so that
                // the list has taken in the new rows before it scrolls.
                if (!_didShowNow) {
                    _didShowNow = true;
                    final int position = scrollPosition;
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getListView().smoothScrollToPositionFromTop(position, 0);
                        }
                    }, 10);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Header rows are type 1 and item rows type 0, so the list never recycles a header
            // view as an item view or the reverse.
            return _headers.contains(position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return _showDayHeaders ? 2 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The header row shows the day of the item stored at its own position, which is the
            // first item of that day.
            if (_showDayHeaders && getItemViewType(position) == 1) {
                TextView day;
                if (convertView == null) {
                    day = (TextView) _inflater.inflate(R.layout.time_header_list_item, parent, false);
                    day.setTextColor(_feature.getColors().getForeground());
                } else {
                    day = (TextView) convertView;
                }

                day.setText(_dayHeaderFormat.format(getItem(position).getStartTime()));

                return day;
            }

            View itemView;
            if (convertView == null) {
                itemView = _inflater.inflate(_layoutResourceId, parent, false);
            } else {
                itemView = convertView;
            }

            // This fragment is passed as the click listener for the row buttons, which leads to
            // onClick.
            Holder holder = Holder.get(itemView, _feature, _rectImageWidth, TimeFeedListFragment.this);

            final TimeItem item = getItem(position);

            if (_loadImages && holder.image != null) {
                // Items with no image link show the feature's default image.
                holder.image.setImageUrl(TextUtils.isEmpty(item.getImageLink()) ?
                        _defaultImageLink : item.getImageLink(), _volleyProvider.getImageLoader());
            }

            if (holder.title != null) {
                holder.title.setText(_isTitleHtml ?
                        Html.fromHtml(item.getTitle()) : item.getTitle());
            }

            if (holder.subtitle != null) {
                holder.subtitle.setText(_isSubtitleHtml ?
                        Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
            }

            if (holder.date != null) {
                Date date = item.getStartTime();
                // These branches follow the date format chosen in the constructor. Locale.US
                // affects only how String.format fills in the text that is already formatted.
                if (_dayFormat != null) {
                    if (_stopTimeFormat != null) {
                        holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                _dayFormat.format(date), _startTimeFormat.format(date),
                                _stopTimeFormat.format(item.getStopTime())));
                    } else {
                        holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                _dayFormat.format(date), _startTimeFormat.format(date)));
                    }
                } else {
                    if (_stopTimeFormat != null) {
                        holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                _startTimeFormat.format(date), _stopTimeFormat.format(item.getStopTime())));
                    } else {
                        holder.date.setText(_startTimeFormat.format(date));
                    }
                }
            }

            // Items are bound only to visible buttons, so a feature without favorites or sharing
            // never reads their state.
            if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                holder.favoriteButton.setTag(item);
                holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
            }

            if (holder.shareButton.getVisibility() == View.VISIBLE) {
                holder.shareButton.setTag(item);
            }

            return itemView;
        }

        /**
         * Lets date-aware callers get a start time by position; a header position gives the start
         * time of its day's first item.
         */
        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getStartTime();
        }
    }
}
