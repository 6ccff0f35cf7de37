/*
 * Shows a feed feature as a list of items, either as its own pull-to-refresh screen or, when
 * embedded in a scroller, only as an adapter passed to a ready listener. The host context must
 * supply sharing, a Volley request queue and image loader, and feature navigation, and onAttach
 * reads the feature from the arguments. Loading goes through update: the All mode sends a feed
 * request through Volley, while the favorites and downloads modes hand local lists straight to
 * onResponse. Errors also end in onResponse, with a cached or empty list. onResponse fills
 * FeedAdapter and then either reveals the list or notifies the ready listener, and Holder applies
 * the feature's colors and tag visibility once per inflated row.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is itself both Volley callbacks of its feed request, and it is the click listener
 * for every row's favorite, download and share buttons.
 */
public class RssFeedFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ProgressRingController.OnClickListener, Response.Listener<List<FeedItem>>, Response.ErrorListener, ListFeatureInterface {
    private static final String TAG = RssFeedFragment.class.getSimpleName();

    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_IS_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";

    /**
     * onAttach throws when the feature argument is absent, so instances must be built here or
     * carry the same two arguments.
     */
    public static RssFeedFragment newInstance(RssFeed feature, boolean isInScroller) {
        RssFeedFragment fragment = new RssFeedFragment();
        Bundle args = new Bundle(2);

        args.putParcelable(ARG_FEATURE, feature);
        args.putBoolean(ARG_IS_IN_SCROLLER, isInScroller);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Taken from the host context in onAttach; doShare passes items to it.
     */
    protected ShareProvider _shareProvider;

    /**
     * These five views are bound by inject in onCreateView and cleared by reset in onDestroyView.
     * In scroller mode onCreateView returns before binding, so they stay null, and each use of
     * them elsewhere is guarded by a !_isInScroller check or a null check.
     */
    Button _button2;
    Button _button3;
    Button _allButton;
    TextView _title;
    View _buttonContainer;

    /**
     * True only inside a scroller with a negative feature limit. In that mode the adapter keeps
     * just the first item, the row buttons are hidden, and clicking the row opens the feature
     * itself.
     */
    protected boolean _isSingleViewMode;

    /**
     * Points at whichever of _button2 or _button3 stands for favorites. It is set in every branch
     * of onCreateView, even when favorites are off, so isSelected checks on it never meet null
     * outside scroller mode. For example, with downloads only it is the hidden _button2, which is
     * never selected, so update falls to getDownloads.
     */
    private Button _favoritesButton;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private FeedAdapter _adapter;
    private RssFeed _feature;
    protected FavoriteManager _favoriteManager;
    /**
     * A copy of the last list given to onResponse; it starts empty.
     */
    private ArrayList<FeedItem> _items = new ArrayList<>(0);
    private OnListFeatureReadyListener _readyListener;
    /**
     * The feed request in flight, or null. It is cleared on response, on error and in onStop, and
     * update starts a new request only when this is null or already answered, which avoids
     * duplicate requests.
     */
    private Request<?> _feedRequest;
    private boolean _reloadOnStart;
    /**
     * Pixel top margin for the gradient overlay, read once in onAttach and passed to every Holder.
     */
    private int _gradientMargin;
    private boolean _isInScroller;

    /**
     * Redraws the rows so that favorite buttons pick up changes made elsewhere. It is registered
     * in onStart only when the feature has favorites.
     */
    private BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    };

    public RssFeedFragment() {
        super(R.layout.fragment_rss_feed);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement all three interfaces; if any cast fails, the rethrown exception
        // names all of them.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider)context;
            _featureSupport = (FeatureSupportInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + ShareProvider.class.getSimpleName() + ", " + VolleyProvider.class.getSimpleName() + ", and " + FeatureSupportInterface.class.getSimpleName());
        }

        Bundle args = getArguments();

        _isInScroller = args.getBoolean(ARG_IS_IN_SCROLLER);

        _feature = args.getParcelable(ARG_FEATURE);

        if (_feature == null) {
            throw new IllegalStateException("Missing required argument " + ARG_FEATURE);
        }

        // Favorites are kept per feature id.
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());

        // Example: a limit of -1 in a scroller gives single-view mode, while the same limit
        // outside a scroller gives a full list. Either way, update requests abs(-1) = 1 item.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;

        _gradientMargin = getResources().getDimensionPixelSize(R.dimen.feature_rss_feed_item_gradient_margin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            // Allow scroller to handle the view
            return null;
        }

        // The base class inflates the list layout; a null result is passed through unchanged.
        final View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);

        if (listFragmentView == null) {
            return null;
        }

        // Touches that reach the root view itself are consumed here, and an up event is reported
        // as a click on it.
        listFragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });

        // This must run before any of the five bound views below are used.
        inject(this, listFragmentView);

        final int foregroundColor = _feature.getForegroundColor();
        final int backgroundColor = _feature.getBackgroundColor();

        if (_feature.showTitle()) {
            _title.setText(_feature.getName());
            _title.setTextColor(foregroundColor);
        } else {
            _title.setVisibility(View.GONE);
        }

        // All is the starting mode.
        _allButton.setSelected(true);

        // There are four layouts. With favorites and downloads, _button2 is favorites and _button3
        // is downloads. With favorites only, _button2 is hidden and _button3 is favorites. With
        // downloads only, _button2 is hidden but still the favorites reference, and _button3 is
        // downloads. With neither, the whole button row is hidden.
        if (_feature.hasFavorite()) {
            _allButton.setTextColor(_feature.getInverseColorStateList());
            // MULTIPLY tints the button's background drawable with the foreground color.
            _allButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

            if (_feature.hasDownload()) {
                _favoritesButton = _button2;
                _button2.setTextColor(_feature.getInverseColorStateList());
                _button2.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                _button2.setText(R.string.feature_feed_favorites);
                _button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicking the mode that is already selected does nothing, so the list is
                        // not reloaded.
                        if (!view.isSelected()) {
                            showFavorites(_button2, _button3);
                        }
                    }
                });

                _button3.setTextColor(_feature.getInverseColorStateList());
                _button3.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                _button3.setText(R.string.feature_feed_downloads);
                _button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!view.isSelected()) {
                            // showDownloads takes the other button first, whereas showFavorites
                            // takes the shown button first.
                            showDownloads(_button2, _button3);
                        }
                    }
                });
            } else {
                _button2.setVisibility(View.GONE);

                _favoritesButton = _button3;
                _button3.setTextColor(_feature.getInverseColorStateList());
                _button3.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                _button3.setText(R.string.feature_feed_favorites);
                _button3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!view.isSelected()) {
                            showFavorites(_button3, _button2);
                        }
                    }
                });
            }
        } else if (_feature.hasDownload()) {
            _allButton.setTextColor(_feature.getInverseColorStateList());
            _allButton.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

            _favoritesButton = _button2;
            _button2.setVisibility(View.GONE);

            _button3.setTextColor(_feature.getInverseColorStateList());
            _button3.getBackground().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            _button3.setText(R.string.feature_feed_downloads);
            _button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!view.isSelected()) {
                        showDownloads(_button2, _button3);
                    }
                }
            });
        } else {
            _favoritesButton = _button2;
            _buttonContainer.setVisibility(View.GONE);
        }

        // Logs the list view's height five seconds after creation; it changes no state.
        _buttonContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Scroll", "List view is " + listFragmentView.getHeight() + "px high");
            }
        }, 5000);

        final int imageType = _feature.getImageType();
        ListView list = (ListView)listFragmentView.findViewById(android.R.id.list);

        // Image type 2 removes dividers. For other types, the divider is drawn in the foreground
        // color and is offset for a left image only when images appear in the list.
        if (imageType == 2) {
            list.setDividerHeight(0);
        } else {
            final FeatureColors.ImagePosition imagePosition =
                imageType == 0 || _feature.getImageTag() == null || !_feature.getImageTag().isInList ?
                    FeatureColors.ImagePosition.NONE : FeatureColors.ImagePosition.LEFT;

            final Resources resources = getResources();

            Drawable divider = FeatureColors.createDividerDrawable(resources, foregroundColor, imagePosition);
            list.setDivider(divider);
            list.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        // The returned root is this swipe layout wrapping the inflated view, so the refresh
        // gesture covers the whole list.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(listFragmentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(backgroundColor);
        _swipeRefreshLayout.setColorSchemeColors(_feature.getHeaderColor(), _feature.getSelectedButtonBackgroundColor(), _feature.getPressedButtonBackgroundColor(), foregroundColor);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created even in scroller mode, because the ready listener receives it.
        setListAdapter(_adapter = createAdapter());

        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getForegroundColor()));

        List<FeedItem> cache = _feature.getCachedList(true);

        // A cached list is shown at once without a network request. If there is no cache, or the
        // list is outside the All mode, update loads with the progress indicator.
        if (cache == null || (!_isInScroller && !_allButton.isSelected())) {
            update(true);
        } else {
            onResponse(cache);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A feed request that onStop cancelled before its answer came is sent again.
        if (_reloadOnStart) {
            _reloadOnStart = false;
            update(false);
        }

        // The receiver is registered only when the feature supports favorites.
        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_favoritesChangedReceiver, new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling means no response is delivered to a stopped fragment. Clearing the field lets
        // the next update start a new request, which onStart sends.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
            _reloadOnStart = true;
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the bound views so the fragment holds no references to the destroyed view tree.
        reset(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // In single-view mode, a click opens the whole feature rather than one item.
        if (_isSingleViewMode) {
            _feature.onSelected(getActivity(), _featureSupport);
        } else {
            FeedItem item = _adapter.getItem(position);
            Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

            // EXTERNAL opens the item link in another app, or shows an alert when no installed app
            // can handle it.
            if (displayType == Feature.DetailDisplayType.EXTERNAL) {
                Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
                if (openIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(openIntent);
                } else {
                    AlertDialogFragment
                        .newInstance(R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
                }
            } else {
                XmlTagSettings contentSettings = _feature.getContentTag();

                // Without an in-content tag, the item's link is shown in a web fragment. Otherwise
                // a container fragment gets the feature, the clicked position and whether the
                // favorites list is the one showing.
                if (contentSettings == null || !contentSettings.isInContent) {
                    _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                            WebLinkFragment.newInstance(item.getLink(), _feature.getBackgroundColor(), _feature.getForegroundColor()));
                } else {
                    _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                            RssFeedContainerFragment.newInstance(_feature, position, _favoritesButton != null && _favoritesButton.isSelected()));
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        // No progress overlay is shown, since the swipe indicator is already visible.
        update(false);
    }

    @Override
    public void onClick(View view) {
        // Dispatches row button clicks by view id. getView tags the favorite and share buttons
        // with their FeedItem and the download button with its Integer position.
        int viewId = view.getId();
        if (viewId == R.id.feedItemFavoriteButton) {
            toggleFavorite(view);
        } else if (viewId == R.id.feedItemDownloadButton) {
            onDownloadClick((Integer)view.getTag(), view.isSelected());
        } else if (viewId == R.id.feedItemShareButton) {
            doShare((FeedItem)view.getTag());
        }
    }

    @Override
    public void onClick(ProgressRingController controller) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared first so that a later update may send a new request.
        _feedRequest = null;

        // An error that carries a cached response is shown as if the request had succeeded. If the
        // cached value is not a list, the cast fails and the wrapped cause is logged instead.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse volleyError = (VolleyErrorWithCachedResponse)error;

            try {
                onResponse((List<FeedItem>) volleyError.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
                error = (VolleyError) volleyError.getCause();
            }
        }

        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);

        // Call onResponse with empty list to update views
        onResponse(new ArrayList<FeedItem>(0));
    }

    @Override
    public void onResponse(List<FeedItem> response) {
        // Answered, so onStop has no request left to cancel and send again.
        _feedRequest = null;

        // A copy, so later changes to the caller's list do not reach _items.
        _items = new ArrayList<>(response);

        _adapter.setData(response);

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            // Pull-to-refresh stays enabled only in All mode, because favorites and downloads are
            // read locally.
            _swipeRefreshLayout.setEnabled(_allButton.isSelected());

            // Animate the transition only while the fragment is resumed.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else if (_readyListener != null) {
            // In scroller mode, the listener is told every time the data changes, including on the
            // first load from the cache.
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    public void onShowAllClick() {
        // Deselects both other mode buttons and reloads the feed with the progress indicator.
        if (!_allButton.isSelected()) {
            _allButton.setSelected(true);
            _button2.setSelected(false);
            _button3.setSelected(false);
            update(true);
        }
    }

    protected boolean isInScroller() {
        return _isInScroller;
    }

    protected List<FeedItem> getDownloads() {
        // Returns an empty list here, so downloads mode shows the empty text unless this is
        // overridden.
        return new ArrayList<>(0);
    }

    protected FeedAdapter createAdapter() {
        return new FeedAdapter();
    }

    protected FeedAdapter getAdapter() {
        return _adapter;
    }

    protected ArrayList<FeedItem> getItems() {
        return _items;
    }

    protected RssFeed getFeature() {
        return _feature;
    }

    /**
     * The button's tag is the row's FeedItem, and its selected state mirrors the favorite state.
     * While the favorites list is showing outside a scroller, unfavoriting also removes the row at
     * once.
     */
    private void toggleFavorite(View button) {
        if (button.isSelected()) {
            _favoriteManager.removeFavorite((FeedItem) button.getTag());
            button.setSelected(false);
            if (!_isInScroller && _favoritesButton.isSelected()) {
                _adapter.remove((FeedItem) button.getTag());
            }
        } else {
            _favoriteManager.addFavorite((FeedItem) button.getTag());
            button.setSelected(true);
        }
    }

    private void doShare(FeedItem item) {
        _shareProvider.shareItem(item);
    }

    private void showDownloads(Button otherButton, Button showButton) {
        showButton.setSelected(true);
        otherButton.setSelected(false);
        _allButton.setSelected(false);
        update(true);
    }

    private void showFavorites(Button showButton, Button otherButton) {
        showButton.setSelected(true);
        otherButton.setSelected(false);
        _allButton.setSelected(false);
        update(true);
    }

    private void update(boolean showProgress) {
        // Hides the list behind the progress indicator and disables swipe until onResponse enables
        // it again.
        if (!_isInScroller && showProgress) {
            // Animate the transition to the progress indicator only while the fragment is resumed.
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }

            _swipeRefreshLayout.setEnabled(false);
        }

        // The local modes answer synchronously. Example: with _button3 selected as downloads,
        // _favoritesButton is unselected, so getDownloads feeds onResponse, which also clears the
        // cancelled _feedRequest.
        if (!_isInScroller && !_allButton.isSelected()) {
            // A feed answer still on its way would replace this list, so its request is cancelled.
            if (_feedRequest != null) {
                _feedRequest.cancel();
            }
            if (_favoritesButton.isSelected()) {
                onResponse(_favoriteManager.getFavorites());
            } else {
                onResponse(getDownloads());
            }
        } else {
            // The request limit is the absolute value of the feature limit, so a limit of -5 asks
            // for 5 items. In scroller mode this branch is always taken, and _allButton is never
            // read.
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                _feedRequest = _feature.getFeedRequest((_feature.getLimit() < 0) ? _feature.getLimit() * -1 : _feature.getLimit(), this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
            }
        }
    }

    /**
     * This hook, called from getView for rows with downloads, does nothing here.
     */
    protected void updateAdapterViewForDownload(int position, Holder holder) {

    }

    /**
     * This hook, reached from the download button with the row position and its selected state,
     * does nothing here.
     */
    protected void onDownloadClick(int position, boolean isDownloaded) {

    }

    private static boolean canListViewScrollUp(ListView view) {
        // A direction of -1 checks whether the list can scroll toward its top.
        return view.canScrollVertically(-1);
    }

    /**
     * Binds the five header views from the given source, failing when any of them is missing, and
     * routes clicks on the All button to onShowAllClick.
     */
    public static void inject(final RssFeedFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._button2 = (Button) finder.findRequiredView(source, R.id.rssFeedButton2, "field '_button2'");
        target._button3 = (Button) finder.findRequiredView(source, R.id.rssFeedButton3, "field '_button3'");
        View allButton = finder.findRequiredView(source, R.id.rssFeedAllButton, "field '_allButton' and method 'onShowAllClick'");
        target._allButton = (Button) allButton;
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                target.onShowAllClick();
            }
        });
        target._title = (TextView) finder.findRequiredView(source, R.id.rssFeedTitle, "field '_title'");
        target._buttonContainer = finder.findRequiredView(source, R.id.rssFeedButtonContainer, "field '_buttonContainer'");
    }

    /**
     * Clears every reference that inject set.
     */
    public static void reset(RssFeedFragment target) {
        target._button2 = null;
        target._button3 = null;
        target._allButton = null;
        target._title = null;
        target._buttonContainer = null;
    }

    /**
     * The swipe layout's child is the whole fragment view rather than the list, so it asks the
     * ListView directly whether it can still scroll up.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // While the list is hidden behind the progress indicator, this returns false.
            return listView.getVisibility() == VISIBLE && canListViewScrollUp(listView);
        }
    }

    /**
     * The resource id 0 is never used, because getView inflates rows itself.
     */
    protected class FeedAdapter extends ArrayAdapter<FeedItem> implements DateAdapterInterface {
        protected final LayoutInflater _inflater;
        protected final int _layoutResourceId;
        protected final boolean _loadImages;
        protected final String _defaultImageLink;
        protected final SimpleDateFormat _dateFormat;
        protected final int _rectImageWidth;
        protected final boolean _isTitleHtml;
        protected final boolean _isSubtitleHtml;
        protected final boolean _isAuthorHtml;

        public FeedAdapter() {
            super(getActivity(), 0);
            _inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Images load only when an image type is set and the image tag is shown in the list.
            // Type 1 uses the small layout, and any other nonzero type uses the full layout.
            if (_feature.getImageType() != 0 && _feature.getImageTag() != null && _feature.getImageTag().isInList) {
                _layoutResourceId = (_feature.getImageType() == 1) ?
                    R.layout.feed_image_small_list_item : R.layout.feed_image_full_list_item;
                _loadImages = true;
                // Passed to Holder, which applies it to non-square images in layouts without an
                // overlay.
                _rectImageWidth = getResources().getDimensionPixelSize(R.dimen.feed_small_image_rect_width);
            } else {
                _layoutResourceId = R.layout.feed_list_item;
                _loadImages = false;
                //noinspection ConstantConditions
                _rectImageWidth = 0;
            }
            _defaultImageLink = _feature.getDefaultImage();
            XmlTagSettings dateSettings = _feature.getDateTag();
            if (dateSettings != null && dateSettings.isInList) {
                // Dates are formatted with the tag's output pattern in the default locale.
                _dateFormat = new SimpleDateFormat(dateSettings.outputFormat, Locale.getDefault());
            } else {
                _dateFormat = null;
            }

            // Like the author tag, a title or subtitle tag may be missing: Holder hides its view.
            _isTitleHtml = _feature.getTitleTag() != null && _feature.getTitleTag().isHtml;
            _isSubtitleHtml = _feature.getSubtitleTag() != null && _feature.getSubtitleTag().isHtml;
            XmlTagSettings authorSettings = _feature.getAuthorTag();
            _isAuthorHtml = authorSettings != null && authorSettings.isHtml;
        }

        /**
         * Replaces all rows. A null response leaves the adapter empty, and single-view mode keeps
         * only the first item.
         */
        public void setData(List<FeedItem> response) {
            clear();
            if (response != null) {
                if (_isSingleViewMode) {
                    if (response.size() > 0) {
                        add(response.get(0));
                    }
                } else {
                    addAll(response);
                }
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if (convertView == null) {
                view = _inflater.inflate(_layoutResourceId, parent, false);
            } else {
                view = convertView;
            }

            // The Holder is built once per inflated view and reused on recycling, so the
            // constructor's visibility and color choices are fixed for that view.
            Holder holder = Holder.get(view, _feature, _rectImageWidth, _gradientMargin, _isSingleViewMode, RssFeedFragment.this, RssFeedFragment.this);

            FeedItem item = getItem(position);

            if (_loadImages && holder.image != null) {
                // Falls back to the feature's default image when the item has no image link.
                holder.image.setImageUrl(
                    TextUtils.isEmpty(item.getImageLink()) ?
                        _defaultImageLink : item.getImageLink(),
                    _volleyProvider.getImageLoader());
            }

            // Text goes through Html.fromHtml only when its tag says the content is HTML.
            holder.title.setText(_isTitleHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
            holder.subtitle.setText(_isSubtitleHtml ? Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
            // With no date format, the date view keeps the INVISIBLE state that Holder set.
            if (_dateFormat != null) {
                holder.date.setText(item.getDateString(_dateFormat));
            }
            holder.author.setText(_isAuthorHtml ? Html.fromHtml(item.getAuthor()) : item.getAuthor());

            // The tag and selected state are rewritten on every bind, because a recycled view
            // still carries the previous item.
            if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                holder.favoriteButton.setTag(item);
                holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
            }

            if (holder.hasDownloads) {
                // onClick reads this tag back as an Integer position.
                holder.downloadButton.setTag(position);
                holder.downloadProgressController.setTag(position);
                updateAdapterViewForDownload(position, holder);
            }

            if (holder.shareButton.getVisibility() == View.VISIBLE) {
                holder.shareButton.setTag(item);
            }

            return view;
        }

        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getDate();
        }
    }

    /**
     * Caches one row's views in the row's tag and applies the feature styling once, when the row
     * is first inflated.
     */
    static class Holder {
        public final boolean hasDownloads;
        public final ProgressRingController downloadProgressController;
        NetworkImageView image;
        ColorableImageButton downloadButton;
        ColorableImageButton shareButton;
        ImageView overlay;
        TextView author;
        TextView date;
        ColorableImageButton favoriteButton;
        TextView subtitle;
        TextView title;
        View downloadProgressContainer;
        TextView featureTitle;

        public static Holder get(View view, RssFeed feature, int rectImageWidth, int gradientMargin, boolean isSingleViewMode, View.OnClickListener actionButtonListener, ProgressRingController.OnClickListener downloadButtonListener) {
            // A view built earlier already carries its Holder, so recycled rows skip the setup
            // below.
            if (view.getTag() instanceof Holder) {
                return (Holder)view.getTag();
            }

            return new Holder(view, feature, rectImageWidth, gradientMargin, isSingleViewMode, actionButtonListener, downloadButtonListener);
        }

        private Holder(View view, RssFeed feature, int rectImageWidth, int gradientMargin, boolean isSingleViewMode, View.OnClickListener actionButtonListener, ProgressRingController.OnClickListener downloadButtonListener) {
            Holder.inject(this, view);

            FeatureColors colors = feature.getColors();
            final int backgroundColor = colors.getBackground();
            final int foregroundColor = colors.getForeground();

            // Only some layouts have an overlay. The gradient variant gets the gradient image and
            // the top margin, and every overlay is tinted with the background color.
            if (overlay != null) {
                if (feature.isOverlayGradient()) {
                    overlay.setImageResource(R.drawable.background_overlay_gradient);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)overlay.getLayoutParams();
                    params.topMargin = gradientMargin;
                    overlay.setLayoutParams(params);
                }
                overlay.getDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            }

            // The feature title inside a row appears only in single-view mode.
            if (isSingleViewMode) {
                Drawable featureTitleBackground = featureTitle.getBackground();
                if (featureTitleBackground != null) {
                    featureTitleBackground.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }
                featureTitle.setTextColor(foregroundColor);
                featureTitle.setText(feature.getName());
            } else {
                featureTitle.setVisibility(View.GONE);
            }

            // A missing or hidden title or subtitle is GONE, while a hidden date or author below
            // is INVISIBLE and keeps its space.
            XmlTagSettings titleSettings = feature.getTitleTag();
            if (titleSettings != null && titleSettings.isInList) {
                title.setTextColor(foregroundColor);
            } else {
                title.setVisibility(View.GONE);
            }

            XmlTagSettings subtitleSettings = feature.getSubtitleTag();
            if (subtitleSettings != null && subtitleSettings.isInList) {
                subtitle.setTextColor(foregroundColor);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            XmlTagSettings dateSettings = feature.getDateTag();
            if (dateSettings != null && dateSettings.isInList) {
                date.setTextColor(foregroundColor);
            } else {
                date.setVisibility(View.INVISIBLE);
            }

            XmlTagSettings authorSettings = feature.getAuthorTag();
            if (authorSettings != null && authorSettings.isInList) {
                author.setTextColor(foregroundColor);
            } else {
                author.setVisibility(View.INVISIBLE);
            }

            if (image != null) {
                image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                // Non-square images in layouts without an overlay are set to the fixed rectangle
                // width.
                if (overlay == null && !feature.isImageSquare()) {
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    params.width = rectImageWidth;
                    image.setLayoutParams(params);
                }
            }

            // Row buttons are made non-focusable even when visible, so tapping the row still
            // reaches the list's item click.
            if (isSingleViewMode || !feature.hasFavorite()) {
                favoriteButton.setVisibility(View.INVISIBLE);
            } else {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(actionButtonListener);
            }
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            if (isSingleViewMode || !feature.hasDownload()) {
                hasDownloads = false;
                downloadButton.setVisibility(View.INVISIBLE);
                downloadProgressController = null;
            } else {
                hasDownloads = true;
                downloadButton.setColors(colors);
                downloadButton.setOnClickListener(actionButtonListener);

                // Progress runs from 0 to 100, and taps on the ring go to the fragment's
                // ProgressRingController listener.
                downloadProgressController = new ProgressRingController(downloadProgressContainer, R.id.feedItemDownloadProgress, R.id.feedItemDownloadProgressLabel, true);
                downloadProgressController.setMax(100);
                downloadProgressController.setTextColor(foregroundColor);
                downloadProgressController.setProgressColors(colors.getButtonNormal(), colors.getButtonDisabled());
                downloadProgressController.setOnClickListener(downloadButtonListener);
            }
            downloadButton.setFocusable(false);
            downloadButton.setFocusableInTouchMode(false);

            if (isSingleViewMode || !feature.hasShare()) {
                shareButton.setVisibility(View.INVISIBLE);
            } else {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(actionButtonListener);
            }
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);

            // Stored last, so get returns it for this view from now on.
            view.setTag(this);
        }

        /**
         * The image and overlay are optional, depending on the row layout; every other view is
         * required.
         */
        public static void inject(Holder target, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            target.image = (NetworkImageView) finder.findOptionalView(source, R.id.feedItemImage);
            target.downloadButton = (ColorableImageButton) finder.findRequiredView(source, R.id.feedItemDownloadButton, "field 'downloadButton'");
            target.shareButton = (ColorableImageButton) finder.findRequiredView(source, R.id.feedItemShareButton, "field 'shareButton'");
            target.overlay = (ImageView) finder.findOptionalView(source, R.id.feedItemOverlay);
            target.author = (TextView) finder.findRequiredView(source, R.id.feedItemAuthor, "field 'author'");
            target.date = (TextView) finder.findRequiredView(source, R.id.feedItemDate, "field 'date'");
            target.favoriteButton = (ColorableImageButton) finder.findRequiredView(source, R.id.feedItemFavoriteButton, "field 'favoriteButton'");
            target.subtitle = (TextView) finder.findRequiredView(source, R.id.feedItemSubtitle, "field 'subtitle'");
            target.title = (TextView) finder.findRequiredView(source, R.id.feedItemTitle, "field 'title'");
            target.downloadProgressContainer = finder.findRequiredView(source, R.id.feedItemDownloadProgressContainer, "field 'downloadProgressContainer'");
            target.featureTitle = (TextView) finder.findRequiredView(source, R.id.feedItemFeatureTitle, "field 'featureTitle'");
        }

    }}
