/*
 * Shows a feature's feed as a horizontally paged carousel of panels with a line indicator, and
 * advances the pages on a timer. onAttach reads the feature and the height, onCreateView lays out
 * the pager and indicator from the feature's settings and builds the adapter, and update sends a
 * feed request through the host's request queue. Successes and errors both end in onResponse,
 * which hands the panels to the adapter and restarts the timer. The lifecycle methods share
 * _feedRequest so that only one request is pending at a time, and onPause stops the timer.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.XmlFeed;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class XmlFeedFragment extends Fragment
        implements ViewPager.OnPageChangeListener, Response.Listener<List<FeedPanel>>, Response.ErrorListener {

    private static final String                 TAG                = XmlFeedFragment.class.getSimpleName();

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment; it only ever runs _panelSwitcher.
     */
    private final Handler                       _handler           = new Handler();
    /**
     * Moves one page forward and wraps to the first page after the last. For example, with 3
     * panels on page 2 the index becomes 3, which is not below 3, so it goes to 0. It does not
     * post itself again; the page change reaches onPageSelected, which schedules the next run.
     */
    private       Runnable                      _panelSwitcher     = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending copy so that only this run acts.
            _handler.removeCallbacks(this);
            int count = _adapter.getCount();
            // With no panels there is nothing to show, so no page is set.
            if(count > 0) {
                int index = _pager.getCurrentItem() + 1;
                if(index >= count) index = 0;
                _pager.setCurrentItem(index, true);
            }
        }
    };
    private       VolleyProvider                _volleyProvider;
    private       PageIndicator                 _pageIndicator;
    private       ViewPager                     _pager;
    private       XmlFeed                       _feature;
    /**
     * Pixel height used when the feature's size is 3; the parent container's content height, when
     * there is one, replaces the value passed to newInstance.
     */
    private       int                           _fullHeight;
    private       FeedPanelPagerAdapter         _adapter;
    /**
     * The feed request in flight or last sent; null before the first update and after onStop.
     */
    private       Request<?>                    _feedRequest;

    public XmlFeedFragment() {
    }

    /**
     * The feature and height travel in the arguments bundle, so a fragment rebuilt by the
     * framework gets them back; onAttach reads them.
     */
    public static XmlFeedFragment newInstance(XmlFeed feature, int fullHeight) {
        XmlFeedFragment result = new XmlFeedFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must supply the Volley request queue; any other host fails here
            // with a message naming the interface.
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    VolleyProvider.class.getSimpleName());
        }
        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");
        Fragment parent = getParentFragment();
        // Inside a feature container, the container's content area height takes the place of the
        // argument.
        if(parent instanceof FeatureContainerFragment) {
            FeatureContainerFragment container = (FeatureContainerFragment) parent;
            _fullHeight = container.getContentAreaHeight();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_xml_feed, container, false);
        // Consumes every touch on the background so it does not reach views beneath, while a
        // finished tap still counts as a click.
        result.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
                return true;
            }
        });

        _pager = result.findViewById(R.id.xmlFeedPager);

        LinePageIndicator indicator = result.findViewById(R.id.xmlFeedPageIndicator);
        _pageIndicator = indicator;

        RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) _pager.getLayoutParams();
        RelativeLayout.LayoutParams dotParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        // HIDDEN, ABOVE and BELOW keep the indicator out of the pager's area, while TOP and BOTTOM
        // overlay it on the pager's top or bottom edge. HIDDEN uses INVISIBLE, so the indicator
        // still keeps its layout slot.
        switch (_feature.getDotLocation()) {
            case HIDDEN:
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                indicator.setVisibility(View.INVISIBLE);
                break;
            case ABOVE:
                dotParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                pagerParams.addRule(RelativeLayout.BELOW, R.id.xmlFeedPageIndicator);
                break;
            case BELOW:
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                dotParams.addRule(RelativeLayout.BELOW, R.id.xmlFeedPager);
                break;
            case TOP:
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                dotParams.addRule(RelativeLayout.ALIGN_TOP, R.id.xmlFeedPager);
                break;
            case BOTTOM:
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                dotParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.xmlFeedPager);
                break;
        }

        int size = _feature.getSize();
        // Size 3 fills the whole content area height
        if(size == 3) {
            pagerParams.height = _fullHeight;
        } else {
            int resId;
            // Size 1 is small and 4 is between; any other value, such as 2 or 0, falls back to
            // medium.
            switch (size) {
                case 1:
                    resId = R.dimen.feature_xml_feed_size_small;
                    break;
                case 4:
                    resId = R.dimen.feature_xml_feed_size_between;
                    break;
                default:
                    resId = R.dimen.feature_xml_feed_size_medium;
                    break;
            }
            pagerParams.height = getResources().getDimensionPixelSize(resId);
        }
        _pager.setLayoutParams(pagerParams);

        indicator.setLayoutParams(dotParams);

        FeatureColors colors = _feature.getColors();
        result.setBackgroundColor(colors.getBackground());
        indicator.setSelectedColor(colors.getButtonSelected());
        indicator.setUnselectedColor(colors.getButtonDisabled());

        // Uses the child fragment manager so that panel fragments belong to this fragment.
        _adapter = new FeedPanelPagerAdapter(getChildFragmentManager(), _feature.getLimit(), _feature.getName());
        // Keeps two pages on each side of the current one alive, so nearby panels are not rebuilt
        // on each swipe.
        _pager.setOffscreenPageLimit(2);
        _pager.setAdapter(_adapter);
        _pageIndicator.setViewPager(_pager);
        // The indicator is attached to the pager and takes this fragment as its listener, so page
        // changes reach onPageSelected through it.
        _pageIndicator.setOnPageChangeListener(this);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        update();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends again the request that onStop cancelled. On the first start the request sent in
        // onActivityCreated is still pending, so nothing is sent.
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the auto-advance timer when the fragment becomes visible again, since onPause
        // stopped it.
        onPageSelected(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        _handler.removeCallbacks(_panelSwitcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling on stop keeps a late response from reaching an adapter whose view may be
        // gone; update in onStart then sees null and issues a new request.
        if(_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // No action
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // No action
    }

    @Override
    public void onPageSelected(int position) {
        // A duration of zero or less turns auto-advance off. Otherwise the pending run is
        // replaced, so each page change, including a manual swipe, restarts the full interval.
        long duration = _feature.getSwitchDuration();
        if(duration > 0) {
            _handler.removeCallbacks(_panelSwitcher);
            _handler.postDelayed(_panelSwitcher, duration);
        }
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // A failed request may still carry cached data, and that data is shown in place of an
        // empty carousel.
        if(e instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cached = (VolleyErrorWithCachedResponse) e;
            // The cast checks only that the object is a List; the element types are not checked
            // here.
            try {
                //noinspection unchecked
                onResponse((List<FeedPanel>) cached.response);
                return;
            } catch (ClassCastException e1) {
                Log.e(TAG, "Cached data was not of correct type: " + e1.getMessage());
                // When the cached data is not usable, its cause is taken as the error to log.
                e = (VolleyError) cached.getCause();
            }
        }

        Log.e(TAG, "Error loading feed: " + e.getMessage(), e);
        // An empty list clears any panels shown before, so a failed load leaves no outdated panels
        // on screen.
        onResponse(new ArrayList<FeedPanel>(0));
    }

    @Override
    public void onResponse(List<FeedPanel> response) {
        _adapter.setData(response);
        // The indicator redraws its dots for the new page count.
        _pageIndicator.notifyDataSetChanged();
        // A run that found no panels posted no next one, so the timer restarts with the data.
        if(isResumed()) onPageSelected(0);
    }

    private void update() {
        // A request that is still pending is left alone, so repeated calls before it is answered
        // do not queue duplicates.
        if((_feedRequest == null) || _feedRequest.hasHadResponseDelivered()) {
            // The fragment is both the success and the error listener, so every outcome ends in
            // onResponse.
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    /**
     * Serves one XmlPanelFragment per panel; as a state adapter it removes the fragments of pages
     * beyond the offscreen limit and keeps only their saved state.
     */
    public static class FeedPanelPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Maximum number of panels shown; 0 means no limit.
         */
        private final int _limit;
        private final String _featureTitle;
        private List<FeedPanel> _panels = new ArrayList<>();

        public FeedPanelPagerAdapter(FragmentManager fm, int limit, String featureTitle) {
            super(fm);
            _limit = limit;
            _featureTitle = featureTitle;
        }

        /**
         * Replaces the whole panel list. Null data gives an empty list. With a limit of 3 and 5
         * items, only the first 3 are kept, and a negative limit keeps none.
         */
        public void setData(List<FeedPanel> data) {
            _panels.clear();
            if(data != null) {
                if(_limit == 0) {
                    _panels.addAll(data);
                } else {
                    for (int i=0; (i<data.size()) && (i<_limit); i++) {
                        _panels.add(data.get(i));
                    }
                }
            }
            // Must follow the change so the pager reads getCount again and does not index past the
            // new list.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            FeedPanel panel = _panels.get(position);
            return XmlPanelFragment.newInstance(panel, _featureTitle);
        }

        @Override
        public int getCount() {
            return _panels.size();
        }

    }

}
