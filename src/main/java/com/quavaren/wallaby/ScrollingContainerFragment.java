/*
 * Builds one screen out of several child features taken from the fragment arguments. Banner
 * fragments go into FrameLayouts created in the main LinearLayout, with top banners placed above
 * the other children and bottom banners appended. List features are added as fragments without a
 * view, and their adapter rows are inflated straight into the LinearLayout inside the ScrollView.
 * Rows of the INLINE_BY_DATE lists are merged newest first. The flow runs onCreateView, then the
 * first global layout, then addContentFeatures and one child transaction, then onListFeatureReady,
 * and after that ListFeatureObserver callbacks. All of these share the per-wrapper row counts that
 * give each feature's offset in the scrolling container.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.jacobsmedia.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Container fragment that lays out its content features in banners and a single scrolling view.
 */
public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {

    /**
     * Argument keys for the container feature and its content list, which are read back in
     * onCreateView and addContentFeatures.
     */
    private static final String FEAT_KEY = "com.quavaren.wallaby.FEATURE";
    private static final String CONTENTS_KEY = "com.quavaren.wallaby.CONTENTS";

    /**
     * Holds, in order, the rows of top content, then the merged date rows, then the
     * inline-by-position and bottom content rows; fragments that are not lists also place their
     * views here.
     */
    LinearLayout _scrollContents;
    ScrollView _scroller;

    private ScrollingContainer _feature;
    /**
     * Stays null until addContentFeatures has added the child fragments, and its being non-null
     * keeps that from happening twice. Its order is top content, then inline by position, then
     * bottom content.
     */
    private List<FeatureWrapper> _scrollingFeatures;
    /**
     * Next insert index for top banners in _mainContents, so they stack in order above the other
     * children; onCreateView sets it back to 0 before rebuilding.
     */
    private int _bannerIndex = 0;
    /**
     * Index in _scrollingFeatures at which the date rows begin, equal to the number of top content
     * features; with two top features, the date rows follow the rows of wrappers 0 and 1.
     */
    private int _mainScrollWrapperIndex = 0;
    /**
     * Number of merged date rows now in _scrollContents, added into every offset walk when it
     * passes _mainScrollWrapperIndex.
     */
    private int _dateItemSize = 0;
    private LinearLayout _mainContents;
    /**
     * Maps a banner feature id to its container view id. Insertion order is kept, so onCreateView
     * recreates the containers in their original order.
     */
    private LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;
    private List<FeatureWrapper> _dateFeatures;
    /**
     * One observer for each date feature that has reported ready; onListFeatureWillReload removes
     * the observer while that feature reloads.
     */
    private List<ListFeatureObserver> _dateObservers;
    /**
     * Bound to the looper of the thread that creates the fragment, and used to defer the date
     * merge.
     */
    private final Handler _handler = new Handler();
    /**
     * Merges only when every date feature has a ready observer, so no merge runs while a list is
     * missing or reloading.
     */
    private final Runnable loadFromDateAdaptersRunnable = new Runnable() {
        @Override
        public void run() {
            if (_dateObservers.size() == _dateFeatures.size()) {
                Log.d("ScrollingContainer", "all observers added");
                loadFromDateAdapters();
            }
        }
    };

    public static ScrollingContainerFragment newInstance(ScrollingContainer feature, ArrayList<Feature> contents) {
        ScrollingContainerFragment frag = new ScrollingContainerFragment();
        Bundle b = new Bundle(2);
        b.putParcelable(FEAT_KEY, feature);
        b.putParcelableArrayList(CONTENTS_KEY, contents);
        frag.setArguments(b);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept across view recreation, so the arguments are read only the first time.
        if (_feature == null) {
            _feature = getArguments().getParcelable(FEAT_KEY);
        }
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onCreateView " + (savedInstanceState == null ? "no state" : "yes state") + " - " + _feature.getName());
        /* Inflate the layout for this fragment */
        View v = inflater.inflate(R.layout.fragment_scrolling_container, container, false);
        v.setBackgroundColor(_feature.getColors().getBackground());
        _mainContents = v.findViewById(R.id.scrollingContainerItems);
        // Consumes every touch that reaches the container itself, and reports a click on release.
        _mainContents.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            return true;
        });

        // Must run before the layout listener below, which uses _scroller.
        inject(this, v);

        // Listen for measurements so we can post our view creation until fragments are given a chance to create theirs.
        _scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // reset in onDestroyView clears _scroller, so a layout pass that arrives after the
                // view is gone does nothing.
                if (_scroller == null) {
                    return;
                }
                // Unregister listener
                _scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Add the content features once the layout pass is done, if still resumed
                _scroller.post(() -> {
                    // The posted work can run after the fragment has paused, and then the features
                    // are not added.
                    if (isResumed()) {
                        addContentFeatures();
                    }
                });
            }
        });

        // On a recreated view, the banner containers are rebuilt with the same ids so that
        // restored banner fragments find them again; addContentFeatures does not add banners a
        // second time.
        if (_bannerContainerViews != null) {
            _bannerIndex = 0;
            for (BannerViewTracker bvt : _bannerContainerViews.values()) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                FrameLayout layout = new FrameLayout(getActivity());
                layout.setId(bvt.viewId);
                if (bvt.isTopBanner) {
                    _mainContents.addView(layout, _bannerIndex++, params);
                } else {
                    _mainContents.addView(layout, params);
                }
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onDestroyView " + (_feature != null ? _feature.getName() : "no name"));
        super.onDestroyView();
        // The rows go with the view: a merge still waiting is dropped, and the lists count from no
        // rows again until their features report ready in the next view.
        _handler.removeCallbacks(loadFromDateAdaptersRunnable);
        // The new view starts with an empty scroll container, so no date rows are counted.
        _dateItemSize = 0;
        if (_scrollingFeatures != null) {
            for (FeatureWrapper wrapper : _scrollingFeatures) {
                if (wrapper.observer != null) {
                    wrapper.observer._adapter.unregisterDataSetObserver(wrapper.observer);
                    wrapper.observer = null;
                    // Size 0 keeps offsets from counting rows that are gone, and the null observer
                    // lets onListFeatureReady insert the rows again.
                    wrapper.size = 0;
                }
            }
        }
        reset(this);
    }

    /**
     * Sends the request through the parent fragment when there is one, so the result comes back
     * through the parent's onActivityResult.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Fragment frag = getParentFragment();
        if (frag != null) {
            frag.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes each result to every child fragment, whatever the request code.
        for (Fragment frag : getChildFragmentManager().getFragments()) {
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType) {
        int containerId = R.id.scrollingContainerMain;
        Feature.DetailDisplayType currentDisplay = peekDisplayType();

        // Once the display type at the top is FULLSCREEN, every later detail also goes to the
        // full-screen container.
        if (currentDisplay == Feature.DetailDisplayType.FULLSCREEN || displayType == Feature.DetailDisplayType.FULLSCREEN) {
            pushDisplayType(Feature.DetailDisplayType.FULLSCREEN);
            containerId = R.id.scrollingContainerFull;
        } else {
            pushDisplayType(Feature.DetailDisplayType.NORMAL);
        }

        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        // Put on the back stack so that a back press removes the detail and shows the previous
        // content.
        trans.addToBackStack(null);
        trans.replace(containerId, fragment);
        if (fragment instanceof FeatureContainerFragment) {
            // A nested container becomes the primary navigation fragment, so back navigation
            // reaches its own child back stack first.
            trans.setPrimaryNavigationFragment(fragment);
        }
        trans.commit();
    }

    @Override
    public int getContentAreaHeight() {
        // Returns 0 when there is no view.
        return (_scroller == null ? 0 : _scroller.getHeight());
    }

    @Override
    public void onListFeatureWillReload(final ListFeatureInterface fragment, final Feature feat, final Adapter adapterIface) {
        // Only date lists are tracked here. Dropping the reloading feature's observer makes the
        // merge runnable's count check fail until that feature reports ready again.
        if (feat.getDisplayType() != Feature.DisplayType.INLINE_BY_DATE || !(adapterIface instanceof DateAdapterInterface)) {
            return;
        }

        FeatureWrapper fw = null;
        for (FeatureWrapper wrapper : _dateFeatures) {
            if (feat.getId() == wrapper.feature.getId()) {
                fw = wrapper;
                break;
            }
        }
        if (fw == null) {
            return;
        }

        Log.d("ScrollingContainer", "onListFeatureWillReload: " + feat.getName());
        Iterator<ListFeatureObserver> it = _dateObservers.iterator();
        while (it.hasNext()) {
            ListFeatureObserver observer = it.next();
            if (observer.getFeatureWrapper() == fw) {
                it.remove();
                observer._adapter.unregisterDataSetObserver(observer);
                break;
            }
        }
    }

    // Callback from ListFeatureInterface after loading its data.  Here is where we add the fragment's views to our layout.
    @Override
    public void onListFeatureReady(final ListFeatureInterface fragment, final Feature feat, final Adapter adapterIface) {
        // For date lists, any earlier observer for the same wrapper is replaced. Removing and then
        // posting the runnable lets several ready calls in one pass lead to a single merge.
        if (feat.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE && adapterIface instanceof DateAdapterInterface) {
            FeatureWrapper fw = null;
            for (FeatureWrapper wrapper : _dateFeatures) {
                if (feat.getId() == wrapper.feature.getId()) {
                    fw = wrapper;
                    break;
                }
            }
            if (fw == null) {
                return;
            }

            Iterator<ListFeatureObserver> it = _dateObservers.iterator();
            while (it.hasNext()) {
                ListFeatureObserver observer = it.next();
                if (observer.getFeatureWrapper() == fw) {
                    it.remove();
                    observer._adapter.unregisterDataSetObserver(observer);
                    break;
                }
            }
            _dateObservers.add(new ListFeatureObserver(adapterIface, fw, fragment));
            Log.d("ScrollingContainer", "onListFeatureReady posting load runnable");
            _handler.removeCallbacks(loadFromDateAdaptersRunnable);
            _handler.post(loadFromDateAdaptersRunnable);
            return;
        }

        // The row offset is the sum of the sizes of the wrappers before this one, plus
        // _dateItemSize once the walk reaches _mainScrollWrapperIndex. With A of size 2 and B of
        // size 3, index 1 and 4 date rows, C is inserted at 2 + 4 + 3 = 9.
        final int listSize = adapterIface.getCount();
        FeatureWrapper found = null;
        int insertAt = 0;

        for (int i = 0; i < _scrollingFeatures.size(); ++i) {
            if (i == _mainScrollWrapperIndex) {
                insertAt += _dateItemSize;
            }
            FeatureWrapper wrapper = _scrollingFeatures.get(i);
            if (feat.getId() == wrapper.feature.getId()) {
                found = wrapper;
                found.size = listSize;
                break;
            } else {
                insertAt += wrapper.size;
            }
        }
        if (found == null) {
            // No wrapper for the feature
            return;
        }
        // The size was already updated above before this return.
        if (found.observer != null) {
            // Its rows are already listed, and its observer keeps them in step with the adapter
            return;
        }

        // The feature's background color, with white passed as the default.
        @ColorInt int dividerColor = FeatureColors.getColorOrDefault(feat.getColors().getBackground(), Color.WHITE);

        /* Pull views out of adapter and add to layout */
        for (int i = 0; i < listSize; ++i, ++insertAt) {
            // No convertView is given, so each row is a view newly returned by the adapter.
            View v = adapterIface.getView(i, null, _scrollContents);
            v.setBackgroundColor(dividerColor);
            final int position = i;
            // The item id is looked up at click time, from the adapter's current data.
            v.setOnClickListener(view -> fragment.onListItemClick(null, view, position, adapterIface.getItemId(position)));
            _scrollContents.addView(v, insertAt);
        }

        // Listen for changes and update the layout as needed
        found.observer = new ListFeatureObserver(adapterIface, found, fragment);
    }

    /* Code to actually build the content of the scrolling view */
    private void addContentFeatures() {
        // The child fragments outlive the view and come back with the next one, so they are added
        // only once.
        if (_scrollingFeatures != null) {
            return;
        }

        // With no content list nothing is added, and _scrollingFeatures stays null, so the next
        // view creation tries again.
        final ArrayList<Feature> contents = getArguments().getParcelableArrayList(CONTENTS_KEY);
        if (contents == null) {
            return;
        }

        final int vCapacity = contents.size();
        List<Feature> topBanners = new ArrayList<>(vCapacity);
        List<FeatureWrapper> topItems = new ArrayList<>(vCapacity);
        List<FeatureWrapper> bottomItems = new ArrayList<>(vCapacity);
        _dateFeatures = new ArrayList<>(vCapacity);
        List<FeatureWrapper> scrollingItems = new ArrayList<>(vCapacity);

        // Both banner kinds are collected together, and addBannerFeature separates them; display
        // types not listed here are ignored.
        for (Feature f : contents) {
            switch (f.getDisplayType()) {
                case TOP_BANNER:
                case BOTTOM_BANNER:
                    topBanners.add(f);
                    break;
                case TOP_CONTENT:
                    topItems.add(new FeatureWrapper(f));
                    break;
                case BOTTOM_CONTENT:
                    bottomItems.add(new FeatureWrapper(f));
                    break;
                case INLINE_BY_DATE:
                    _dateFeatures.add(new FeatureWrapper(f));
                    break;
                case INLINE_BY_POSITION:
                    scrollingItems.add(new FeatureWrapper(f));
                    break;
            }
        }
        // FeatureWrapper sorts by its Feature's own order, so each group keeps that order.
        Collections.sort(topBanners);
        Collections.sort(topItems);
        Collections.sort(bottomItems);
        Collections.sort(scrollingItems);
        _mainScrollWrapperIndex = topItems.size();
        _scrollingFeatures = new ArrayList<>(_mainScrollWrapperIndex + bottomItems.size() + scrollingItems.size());
        _scrollingFeatures.addAll(topItems);
        _scrollingFeatures.addAll(scrollingItems);
        _scrollingFeatures.addAll(bottomItems);
        _dateObservers = new ArrayList<>(_dateFeatures.size());

        // True when no banner map exists yet; addBannerFeature then creates a new container for
        // every banner.
        boolean firstLoad = false;
        if (_bannerContainerViews == null) {
            firstLoad = true;
            _bannerContainerViews = new LinkedHashMap<>(topBanners.size());
        }

        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction trans = fm.beginTransaction();

        for (Feature item : topBanners) {
            addBannerFeature(trans, item, firstLoad);
        }

        // A single top, position or bottom feature with no date features fills the main content
        // slot as an ordinary fragment instead of being split into rows.
        if (_scrollingFeatures.size() == 1 && _dateFeatures.size() == 0) {
            addScrollingFeature(trans, _scrollingFeatures.get(0), true);
        } else {
            for (FeatureWrapper wrapper : _scrollingFeatures) {
                addScrollingFeature(trans, wrapper, false);
            }
            for (FeatureWrapper wrapper : _dateFeatures) {
                addDateFeature(trans, wrapper);
            }
        }

        // Now that the fragments are ready, apply the transaction
        trans.commit();
    }

    private void addBannerFeature(FragmentTransaction trans, Feature item, boolean firstLoad) {
        Integer id = item.getId();
        int vid;
        // Banners are added on the first load only (see addContentFeatures). Each gets a new
        // container, whose id is kept so onCreateView rebuilds it for the restored banner fragment.
        if (!firstLoad && _bannerContainerViews.containsKey(id)) {
            vid = _bannerContainerViews.get(id).viewId;
        } else {
            vid = ViewUtils.generateViewId();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout layout = new FrameLayout(getActivity());
            layout.setId(vid);
            // Top banners are inserted at _bannerIndex, so they stay above the scroll area in
            // sorted order; bottom banners are appended after it.
            if (item.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
                _mainContents.addView(layout, _bannerIndex++, params);
                _bannerContainerViews.put(id, new BannerViewTracker(vid, true));
            } else {
                _mainContents.addView(layout, params);
                _bannerContainerViews.put(id, new BannerViewTracker(vid, false));
            }
        }
        // The hosting activity must implement FeatureSupportInterface, or this cast throws
        // ClassCastException.
        Fragment bannerFragment = item.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
        trans.add(vid, bannerFragment);
    }

    private void addScrollingFeature(final FragmentTransaction trans, final FeatureWrapper wrapper, final boolean contentSlot) {
        if (contentSlot) {
            Fragment content = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
            trans.add(R.id.scrollingContainerMain, content);
        } else {
            // List features are added without a view; their rows are inserted once the list is ready
            Fragment frag = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
            if (frag instanceof ListFeatureInterface) {
                // Counts no rows until its list reports ready, so later offsets skip it for now.
                wrapper.size = 0;
                ((ListFeatureInterface) frag).setOnListFeatureReadyListener(this);
                trans.add(frag, null);
            } else {
                // A fragment that is not a list puts its view in the scroll container, and its
                // wrapper keeps the starting size of 1.
                trans.add(R.id.scrollingContainerScrollContainer, frag);
            }
        }
    }

    /**
     * Only list fragments are added for date features.
     */
    private void addDateFeature(FragmentTransaction trans, final FeatureWrapper wrapper) {
        Fragment frag = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
        if (frag instanceof ListFeatureInterface) {
            wrapper.size = 0;
            ((ListFeatureInterface) frag).setOnListFeatureReadyListener(this);
            trans.add(frag, null);
        }
    }

    /**
     * Replaces the block of date rows with a fresh merge of all ready date adapters, newest first.
     * Each pass takes, among the adapters' current items, the one with the latest date. For A
     * dated 10 and 5 and B dated 8, the rows come out 10 from A, 8 from B, then 5 from A.
     */
    private void loadFromDateAdapters() {
        final int oldSize = _dateItemSize;
        int newSize = 0;
        HashMap<ListFeatureObserver, Integer> iterators = new HashMap<>(_dateObservers.size());

        // Find the total number of items to be added and initialize our iterators
        for (ListFeatureObserver observer : _dateObservers) {
            newSize += observer._adapter.getCount();
            iterators.put(observer, 0);
        }

        Log.d("ScrollingContainer", "loadFromDateAdapters oldSize = " + oldSize + ", newSize = " + newSize + ", num adapters = " + iterators.size());

        // Find the position at which to insert the date features
        int pos = 0;
        // The date block starts after the rows of the top content wrappers.
        for (int i = 0; i < _mainScrollWrapperIndex; ++i) {
            pos += _scrollingFeatures.get(i).size;
        }
        _dateItemSize = newSize;

        // Clear out any previously-loaded objects
        if (_scrollContents.getChildCount() > 0) {
            _scrollContents.removeViews(pos, oldSize);
        }

        // Maps each observer to the index of its next unused item; an adapter that runs out leaves
        // the map, and the loop ends once the map is empty.
        while (iterators.size() > 0) {
            final Iterator<ListFeatureObserver> it = iterators.keySet().iterator();
            ListFeatureObserver fo = null;
            Date itemDate = null;
            while (it.hasNext()) {
                final ListFeatureObserver observer = it.next();
                int currentItem = iterators.get(observer);
                if (currentItem >= observer._adapter.getCount()) {
                    it.remove();
                } else {
                    if (fo == null) {
                        itemDate = ((DateAdapterInterface)observer._adapter).getDateForItem(currentItem);
                        fo = observer;
                    } else {
                        Date nextDate = ((DateAdapterInterface)observer._adapter).getDateForItem(currentItem);
                        // A strictly later date is needed to win, so ties go to whichever adapter
                        // the HashMap yields first, and that order is not fixed.
                        if (nextDate.after(itemDate)) {
                            itemDate = nextDate;
                            fo = observer;
                        }
                    }
                }
            }
            if (fo == null) {
                break; // We're done
            }

            final int position = iterators.get(fo);
            // Unlike the other list rows, the id is taken now, when the row is built.
            final long id = fo._adapter.getItemId(position);
            final ListFeatureInterface fragment = fo._fragment;
            // Moves on this adapter's cursor, so its next item competes in the next pass.
            iterators.put(fo, position + 1);
            @ColorInt int dividerColor = FeatureColors.getColorOrDefault(fo._wrapper.feature.getColors().getBackground(), Color.WHITE);

            View v = fo._adapter.getView(position, null, _scrollContents);
            v.setBackgroundColor(dividerColor);
            v.setOnClickListener(view -> fragment.onListItemClick(null, view, position, id));
            _scrollContents.addView(v, pos);
            pos++;
        }
    }

    /**
     * Tracks how many children of _scrollContents belong to one feature. The count starts at 1 for
     * a fragment view and is set to 0 for a list until ready. A non-null observer marks rows that
     * are already inserted.
     */
    private static class FeatureWrapper implements Comparable<FeatureWrapper> {
        public final Feature feature;
        public int size;
        public ListFeatureObserver observer;

        FeatureWrapper(Feature f) {
            feature = f;
            size = 1;
        }

        @Override
        public int compareTo(@NonNull FeatureWrapper another) {
            return feature.compareTo(another.feature);
        }
    }

    /**
     * Records a banner container's view id and whether it sits above the scroll area, so
     * onCreateView can rebuild it.
     */
    private static class BannerViewTracker {
        final int viewId;
        final boolean isTopBanner;

        BannerViewTracker(int id, boolean top) {
            viewId = id;
            isTopBanner = top;
        }
    }

    /**
     * Keeps one feature's rows in _scrollContents in step with its adapter, and registers itself
     * when it is built. Views removed from rows are cached by view type and handed back to getView
     * as convertView. _viewTypeMap records the type last built at each position.
     */
    private class ListFeatureObserver extends DataSetObserver {
        private FeatureWrapper _wrapper;
        private Adapter _adapter;
        private ListFeatureInterface _fragment;
        private SparseArray<Deque<View>> _viewCaches;
        private SparseIntArray _viewTypeMap;

        ListFeatureObserver(Adapter adapter, FeatureWrapper wrapper, ListFeatureInterface lfi) {
            _wrapper = wrapper;
            _adapter = adapter;
            _fragment = lfi;
            adapter.registerDataSetObserver(this);

            _viewCaches = new SparseArray<>(adapter.getViewTypeCount());
            _viewTypeMap = new SparseIntArray();
        }

        FeatureWrapper getFeatureWrapper() {
            return _wrapper;
        }

        @Override
        public void onChanged() {
            // For a date feature, any change re-merges the rows of every date adapter.
            if (_wrapper.feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE) {
                Log.d("ScrollingContainer", "onChanged from " + _wrapper.feature.getName());
                loadFromDateAdapters();
                return;
            }

            // Finds the feature's offset in the same way as onListFeatureReady, and stores the new
            // size before rebuilding.
            final int oldSize = _wrapper.size;
            final int newSize = _adapter.getCount();
            int pos = 0;

            for (int i = 0; i < _scrollingFeatures.size(); ++i) {
                if (i == _mainScrollWrapperIndex) {
                    pos += _dateItemSize;
                }
                FeatureWrapper scrollFeature = _scrollingFeatures.get(i);
                if (_wrapper == scrollFeature) {
                    _wrapper.size = newSize;
                    break;
                }
                pos += scrollFeature.size;
            }

            /* cache or remove any views for deleted rows */
            if (oldSize > newSize) {
                for (int i = newSize; i < oldSize; ++i) {
                    // Each removal shifts the following rows down, so the next deleted row is always at pos + newSize
                    View v = _scrollContents.getChildAt(pos + newSize);
                    // Skips a row whose child is absent, when the container holds fewer children
                    // than the sizes claim.
                    if (v == null) {
                        continue;
                    }
                    _scrollContents.removeViewAt(pos + newSize);
                    // Integer.MIN_VALUE means no type was recorded for that position.
                    int viewType = _viewTypeMap.get(i, Integer.MIN_VALUE);
                    if (viewType > Integer.MIN_VALUE) {
                        Deque<View> cache = _viewCaches.get(viewType);
                        if (cache == null) {
                            cache = new ArrayDeque<>();
                            _viewCaches.put(viewType, cache);
                        }
                        Log.d("ScrollingContainer", "view added to cache for type " + viewType);
                        cache.add(v);
                    }
                }
            }

            int dividerColor = FeatureColors.getColorOrDefault(_wrapper.feature.getColors().getBackground(), Color.WHITE);

            // Each of the first min(oldSize, newSize) rows is removed and re-added at the same
            // index, and the rows beyond oldSize are inserted fresh. For oldSize 2 and newSize 4
            // at pos 10, children 10 and 11 are rebuilt and 12 and 13 are added.
            for (int i = 0; i < newSize; ++i, ++pos) {
                View convertView = null;
                if (i < oldSize) {
                    convertView = _scrollContents.getChildAt(pos);
                    _scrollContents.removeViewAt(pos);
                }
                int prevViewType = _viewTypeMap.get(i, Integer.MIN_VALUE);
                int nextViewType = _adapter.getItemViewType(i);
                _viewTypeMap.put(i, nextViewType);
                // When the type at a position changes, the old view is cached under its old type,
                // and a cached view of the new type is looked for instead.
                if (convertView != null && prevViewType != nextViewType) {
                    if (prevViewType > Integer.MIN_VALUE) {
                        Deque<View> cache = _viewCaches.get(prevViewType);
                        if (cache == null) {
                            cache = new ArrayDeque<>();
                            _viewCaches.put(prevViewType, cache);
                        }
                        Log.d("ScrollingContainer", "view added to cache for type " + prevViewType);
                        cache.add(convertView);
                    }
                    convertView = null;
                }
                if (convertView == null) {
                    Deque<View> cache = _viewCaches.get(nextViewType);
                    if (cache != null) {
                        convertView = cache.poll();
                    }
                    if (convertView != null) {
                        Log.d("ScrollingContainer", "view retrieved from cache for type " + nextViewType);
                    } else {
                        Log.d("ScrollingContainer", "no view in cache for type " + nextViewType);
                    }
                }
                // The adapter may reuse convertView or return a new view, and either one is placed
                // back at pos.
                View view = _adapter.getView(i, convertView, _scrollContents);
                view.setBackgroundColor(dividerColor);
                final int position = i;
                view.setOnClickListener(clicked -> _fragment.onListItemClick(null, clicked, position, _adapter.getItemId(position)));
                _scrollContents.addView(view, pos);
            }
        }
    }

    /**
     * Binds the scroller and its contents from the inflated view; findRequiredView fails if either
     * view is missing.
     */
    public static void inject(ScrollingContainerFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._scroller = (ScrollView) finder.findRequiredView(source, R.id.scrollingContainerScroller, "field '_scroller'");
        target._scrollContents = (LinearLayout) finder.findRequiredView(source, R.id.scrollingContainerScrollContainer, "field '_scrollContents'");
    }

    /**
     * Clears the view references so that callbacks arriving after onDestroyView see null, as
     * onGlobalLayout and getContentAreaHeight check.
     */
    public static void reset(ScrollingContainerFragment target) {
        target._scroller = null;
        target._scrollContents = null;
    }
}
