/*
 * Shows the one entry of a timed schedule feed that is playing now and keeps it current. On resume
 * it either loads the feed through Volley or redraws from the items it already holds; responses,
 * and errors (through attached cached data or an empty list), go through onResponse into
 * updateDisplay. updateDisplay picks the current item, binds it to the views, and posts
 * _updateRunnable on a Handler for the next item's start; when a daily or weekly schedule runs out
 * it reloads instead. In scroller mode the inflated view is wrapped in a one-row adapter handed to
 * a ready listener rather than returned. The favorite and share buttons act on the current item,
 * and a local broadcast receiver registered from onStart to onStop keeps the favorite state in
 * sync.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeFeedCurrentFragment extends Fragment implements View.OnClickListener, Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface {

    private static final String TAG = TimeFeedCurrentFragment.class.getSimpleName();

    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;

    private TimeFeed _feature;
    private boolean _isInScroller;
    private FavoriteManager _favoriteManager;

    private SimpleDateFormat _dayFormat;
    private SimpleDateFormat _startTimeFormat;
    private SimpleDateFormat _stopTimeFormat;
    private String _dateStringFormat;
    private TimeFeedSingleAdapter _adapter;

    private Request<?> _feedRequest;

    private List<TimeItem> _items;
    private TimeItem _currentItem;
    /**
     * The Handler is bound to the thread that constructs the fragment, so _updateRunnable runs on
     * that thread, normally the main thread.
     */
    private Handler _handler = new Handler();
    /**
     * Set when the schedule runs out so the next timed run calls loadFeed instead of
     * updateDisplay; loadFeed clears it.
     */
    private boolean _reloadOnNextUpdate = false;
    /**
     * This listener is one-shot: onResponse clears it after the first delivery.
     */
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    public static TimeFeedCurrentFragment newInstance(TimeFeed feature, boolean isInScroller) {
        TimeFeedCurrentFragment fragment = new TimeFeedCurrentFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ShareProvider, VolleyProvider and
        // FeatureSupportInterface.
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;

        Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);

        // The formats are built once here, before any view exists, and updateDisplay reuses them
        // for every item.
        initializeDateFormats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resource;
        // Image type 0 or a missing image tag selects the no-image layout, type 1 the left-image
        // layout, and any other type the full-image layout.
        if (_feature.getImageType() == 0 || _feature.getImageTag() == null) {
            resource = R.layout.time_no_image_list_item;
        } else {
            resource = _feature.getImageType() == 1 ? R.layout.time_left_image_list_item : R.layout.time_full_image_list_item;
        }

        View v = inflater.inflate(resource, container, false);
        // Optional views stay null in layouts that lack them, which is why the image and text
        // views are null-checked from here on. Both buttons are required.
        inject(this, v);

        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        v.setBackgroundColor(colors.getBackground());
        if (_title != null) {
            _title.setTextColor(foreground);
        }
        if (_subtitle != null) {
            _subtitle.setTextColor(foreground);
        }
        if (_date != null) {
            _date.setTextColor(foreground);
        }
        if (_image != null) {
            _image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        }

        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
            _favoriteButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the other views do not
            // shift.
            _favoriteButton.setVisibility(View.INVISIBLE);
        }
        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
            _shareButton.setOnClickListener(this);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        // In scroller mode the fragment returns no view of its own; the inflated view lives inside
        // the adapter that the container shows, and updateDisplay still writes into it through the
        // injected fields.
        if (_isInScroller) {
            // Initialize the adapter immediately so it's available to our container
            _adapter = new TimeFeedSingleAdapter(v);
            v = null;
        }
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (_feature.hasFavorite()) {
            // The action is derived from the feature id, so only this feature's favorite changes
            // reach the receiver.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_favoritesChangedReceiver, new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With nothing loaded, fetch the feed. Otherwise redraw from the held items, which also
        // reposts the timer that onPause removed.
        if (_items == null || _items.size() == 0) {
            loadFeed();
        } else {
            updateDisplay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops timed updates while paused; onResume restarts them.
        _handler.removeCallbacks(_updateRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling the in-flight request stops its callbacks from arriving after the fragment
        // stops, and clearing the field lets loadFeed issue a fresh one.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }

        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
        }
    }

    @Override
    public void onResponse(List<TimeItem> response) {
        // The list replaces any previous one. updateDisplay scans it in order, so the items must
        // be in ascending start time.
        _items = response;
        updateDisplay();

        // The ready listener fires once, after the first response, even when that response is an
        // empty list.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clearing the request lets the next loadFeed call issue a new one.
        _feedRequest = null;
        // Check to see if there is an error with cached data attached to this error
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cachedError = (VolleyErrorWithCachedResponse) error;
            try {
                // The cast checks only that the payload is a List; element types are not checked,
                // so only a non-List payload reaches the catch block.
                @SuppressWarnings("unchecked") List<TimeItem> responseItems = (List<TimeItem>) cachedError.response;
                onResponse(responseItems);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
                error = (VolleyError) cachedError.getCause();
            }
        }

        Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        // Pass an empty list to the response so the display updates
        onResponse(new ArrayList<TimeItem>(0));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.timeItemFavoriteButton) {
            toggleFavorite(v);
        } else if (id == R.id.timeItemShareButton) {
            doShare();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Nothing happens for an item without a link.
        if (TextUtils.isEmpty(_currentItem.getLink())) {
            return;
        }

        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
        // EXTERNAL opens the link in an outside app, with an alert if none can handle it; every
        // other display type goes through the host activity.
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_currentItem.getLink()));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            // Use the activity to transition from the list to the detail fragment
            _featureSupport.showFeatureContentFragment(this, _feature, displayType, WebLinkFragment.newInstance(_currentItem.getLink(), colors.getBackground(), colors.getForeground()));
        }
    }

    private BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These guards cover a broadcast arriving before the first item is chosen or before
            // the views are injected.
            if (_currentItem != null && _favoriteButton != null && _favoriteManager != null) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
            }
        }
    };

    private Runnable _updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (_reloadOnNextUpdate) {
                loadFeed();
            } else {
                updateDisplay();
            }
        }
    };

    /**
     * The timer is removed first so at most one update is ever pending. Example with items at
     * 9:00, 10:00 and 11:00: at 10:30 the scan stops at i=2 (11:00 has not started) and steps back
     * to i=1, then posts for 30 minutes plus 1 ms. At 8:00 the scan stops at i=0 with nothing to
     * step back, so the first item shows before it starts.
     */
    private void updateDisplay() {
        _handler.removeCallbacks(_updateRunnable);

        int count = _items != null ? _items.size() : 0;
        if (count == 0) {
            return;
        }
        Date now = new Date();

        // Iterate through the timetable to find the item playing now
        // i ends at the first item that hasn't started yet, or at count if all have started
        int i = 0;
        for (; i < count && !now.before(_items.get(i).getStartTime()); i++) {
        }
        if (i > 0) {
            // Step back one to the item that started most recently
            i--;
        }

        TimeItem currentItem = _items.get(i);
        // This is an identity check, so the views are rebound only when a different object becomes
        // current; every item in a new response list counts as different.
        if (_currentItem != currentItem) {
            _currentItem = currentItem;

            if (_image != null) {
                // The feature's default image is used when the item has no image link.
                _image.setImageUrl(TextUtils.isEmpty(currentItem.getImageLink()) ? _feature.getDefaultImage() : currentItem.getImageLink(), _volleyProvider.getImageLoader());
            }

            if (_title != null) {
                // Whether the title and subtitle are parsed as HTML depends on the matching tag's
                // isHtml flag.
                _title.setText(_feature.getTitleTag().isHtml ? Html.fromHtml(currentItem.getTitle()) : currentItem.getTitle());
            }

            if (_subtitle != null) {
                _subtitle.setText(_feature.getSubtitleTag().isHtml ? RichTextUtils.trim(Html.fromHtml(currentItem.getSubtitle())) : currentItem.getSubtitle());
            }

            if (_date != null) {
                Date start = currentItem.getStartTime();
                // The four branches match the combinations set in initializeDateFormats. The
                // with-day format takes day, start and stop; each two-part format takes two
                // values. With neither day nor stop, only the start time is shown.
                if (_dayFormat != null) {
                    if (_stopTimeFormat != null) {
                        _date.setText(String.format(Locale.US, _dateStringFormat, _dayFormat.format(start), _startTimeFormat.format(start), _stopTimeFormat.format(currentItem.getStopTime())));
                    } else {
                        _date.setText(String.format(Locale.US, _dateStringFormat, _dayFormat.format(start), _startTimeFormat.format(start)));
                    }
                } else {
                    if (_stopTimeFormat != null) {
                        _date.setText(String.format(Locale.US, _dateStringFormat, _startTimeFormat.format(start), _stopTimeFormat.format(currentItem.getStopTime())));
                    } else {
                        _date.setText(_startTimeFormat.format(start));
                    }
                }
            }

            if (_feature.hasFavorite()) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(currentItem));
            }

            // Notifying the adapter makes a scroller container rebind its single row.
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }

        // Schedule an update once we're out of this item
        long delay = 0;
        // Example: with the current item at i=1 of 3 at 10:30 and the next start at 11:00, the
        // delay is 1,800,000 ms.
        if (i + 1 < count) {
            // There's still more in today's list, find out how long to wait until the next item's start time
            TimeItem nextItem = _items.get(i + 1);
            delay = nextItem.getStartTime().getTime() - now.getTime();
        } else {
            // Example: the first item starts at 6:00 on the 5th and it is now 23:00 on the 5th;
            // the target is 6:00 on the 6th, a delay of 7 hours, and the feed reloads at that
            // point. The weekly branch does the same with 7 days.
            if (_feature.isDaily()) {
                Calendar tomorrow = Calendar.getInstance();
                tomorrow.setTime(_items.get(0).getStartTime());
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                delay = tomorrow.getTimeInMillis() - now.getTime();
                // Reload the feed once the day's timetable has run out
                _reloadOnNextUpdate = true;
            } else if (_feature.isWeekly()) {
                Calendar nextWeek = Calendar.getInstance();
                nextWeek.setTime(_items.get(0).getStartTime());
                nextWeek.add(Calendar.DAY_OF_MONTH, 7);
                delay = nextWeek.getTimeInMillis() - now.getTime();
                // Reload the feed once the week's timetable has run out
                _reloadOnNextUpdate = true;
            }
        }
        // A delay of zero or less posts nothing, for example at the end of a schedule that is
        // neither daily nor weekly, or when the next start has already passed.
        if (delay > 0) {
            // Reschedule ourselves for the additional delay, 1ms out to make sure we're on the right item
            _handler.postDelayed(_updateRunnable, delay + 1);
        }
    }

    private void toggleFavorite(View v) {
        // The button's selected state, synced from FavoriteManager in updateDisplay and by the
        // receiver, decides whether the item is added or removed.
        if (v.isSelected()) {
            _favoriteManager.removeFavorite(_currentItem);
            v.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_currentItem);
            v.setSelected(true);
        }
    }

    private void doShare() {
        _shareProvider.shareItem(_currentItem);
    }

    private void loadFeed() {
        _reloadOnNextUpdate = false;
        // A new request is issued only if none exists or the previous one has delivered a
        // response, so repeated resumes or timed reloads do not queue duplicates.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    private void initializeDateFormats() {
        // The start format always exists. Output patterns come from the feature's tags, and the
        // default locale gives local month and day names.
        _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());
        // Day and stop formats are only set when their tags are used - null if not
        if (_feature.getDayTag() != null && !_feature.getDayTag().isEmpty()) {
            _dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());

            if (_feature.getStopTag() != null && !_feature.getStopTag().isEmpty()) {
                Log.d(TAG,"has dayTag - stopTag = " + _feature.getStopTag());

                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
            } else {
                _stopTimeFormat = null;
                _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
            }

        } else {
            // no day tag
            if (_feature.getStopTag() != null && !_feature.getStopTag().isEmpty()) {
                Log.d(TAG,"stopTag = " + _feature.getStopTag());

                _dayFormat = null;
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
            } else {
                // no day or stop tag
                _dayFormat = null;
                _stopTimeFormat = null;
                _dateStringFormat = null;
            }
        }
    }

    /**
     * Single-item adapter that hands this fragment's view to a scrolling container
     */
    private class TimeFeedSingleAdapter extends BaseAdapter implements DateAdapterInterface {

        private final View _view;

        public TimeFeedSingleAdapter(View view) {
            _view = view;
        }

        @Override
        public int getCount() {
            // The count is 0 until items arrive, then always 1; the row shows whichever item is
            // current.
            return _items != null && _items.size() > 0 ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return _currentItem;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every call returns the fragment's own view and ignores convertView, because the
            // single row is that view.
            return _view;
        }

        @Override
        public Date getDateForItem(int position) {
            // With no current item yet, the epoch is returned as the date.
            return _currentItem != null ? _currentItem.getStartTime() : new Date(0);
        }
    }

    private NetworkImageView _image;
    private TextView _title;
    private TextView _subtitle;
    private TextView _date;
    private ColorableImageButton _favoriteButton;
    private ColorableImageButton _shareButton;

    /**
     * Looks up the item views in the given view and stores them in the fragment's fields.
     */
    public static void inject(TimeFeedCurrentFragment target, Object source) {
        // findOptionalView returns null for a missing id, while findRequiredView throws an
        // exception that names the field.
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._image = (NetworkImageView) finder.findOptionalView(source, R.id.timeItemImage);
        target._title = (TextView) finder.findOptionalView(source, R.id.timeItemTitle);
        target._subtitle = (TextView) finder.findOptionalView(source, R.id.timeItemSubtitle);
        target._date = (TextView) finder.findOptionalView(source, R.id.timeItemDate);
        target._favoriteButton = (ColorableImageButton) finder.findRequiredView(source, R.id.timeItemFavoriteButton, "field '_favoriteButton'");
        target._shareButton = (ColorableImageButton) finder.findRequiredView(source, R.id.timeItemShareButton, "field '_shareButton'");
    }
}
