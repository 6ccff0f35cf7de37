/*
 * Shows an RSS feature's items one per page in a swipeable pager, starting at a given position.
 * newInstance puts the feature, the start position and the favourites flag into the arguments.
 * onAttach reads them and loads either the feature's favourites or its cached list into _items,
 * and the pager adapter reads its count and its pages from that list. Each page is an ItemFragment
 * built from the feature and one item. It fills in the text fields and the image that the
 * feature's tags allow, and its share, favourite and watch buttons call the host activity,
 * FavoriteManager or a VideoActivity.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pages through the items of an RSS feature, or through its favourites, starting at the item that
 * was tapped. The items are the feed's cached list (or the stored favourites), which is the list
 * RssFeedFragment showed.
 */
public class RssFeedContainerFragment extends Fragment {
    /**
     * Argument keys used by both fragments; ItemFragment reuses ARG_FEATURE and adds ARG_ITEM.
     */
    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_POSITION = "com.quavaren.wallaby.POSITION";
    private static final String ARG_FAVORITES_ONLY = "com.quavaren.wallaby.FAVORITES_ONLY";
    private static final String ARG_ITEM = "com.quavaren.wallaby.ITEM";

    /**
     * The position is clamped only when the pager is first shown, so an index past the end of the
     * list is accepted here.
     */
    public static RssFeedContainerFragment newInstance(RssFeed feature, int position, boolean favoritesOnly) {
        RssFeedContainerFragment fragment = new RssFeedContainerFragment();
        Bundle args = new Bundle(3);
        args.putParcelable(ARG_FEATURE, feature);
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARG_FAVORITES_ONLY, favoritesOnly);
        fragment.setArguments(args);
        return fragment;
    }

    private RssFeed _feature;
    /**
     * Never null after onAttach; the adapter takes both its page count and its pages from this one
     * list, and an empty list gives a pager with no pages.
     */
    private List<FeedItem> _items;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        _feature = args.getParcelable(ARG_FEATURE);
        // The favourites flag picks the source: the favourites stored under this feature's id, or
        // the feature's cached feed list.
        List<FeedItem> items = args.getBoolean(ARG_FAVORITES_ONLY)
                ? FavoriteManager.getInstance(context, _feature.getId()).getFavorites()
                : _feature.getCachedList(false);
        // A missing list becomes an empty one, so getCount returns 0 instead of failing.
        _items = items != null ? items : new ArrayList<FeedItem>(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_rss_feed_container, container, false);
        root.setBackgroundColor(_feature.getBackgroundColor());

        ViewPager pager = (ViewPager) root.findViewById(R.id.rssFeedContainerPager);
        // The child fragment manager is used because the pages are nested inside this fragment and
        // go away with it.
        pager.setAdapter(new ItemPagerAdapter(getChildFragmentManager()));
        // Runs only on first creation; after a restore the pager keeps the page it saved.
        if (savedInstanceState == null) {
            // Clamps the start page into 0..size-1. With 5 items and position 9 it opens page 4;
            // with no items size-1 is -1, and max lifts it to 0.
            pager.setCurrentItem(Math.max(0, Math.min(getArguments().getInt(ARG_POSITION), _items.size() - 1)), false);
        }
        return root;
    }

    private class ItemPagerAdapter extends FragmentStatePagerAdapter {
        ItemPagerAdapter(FragmentManager fragmentManager) {
            // Only the visible page is resumed; neighbouring pages that the adapter keeps alive
            // stay started, and pages further away are destroyed with their state saved.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // A new page fragment is built each time the pager needs one, and it carries the
            // feature and this item in its arguments.
            return ItemFragment.newInstance(_feature, _items.get(position));
        }

        @Override
        public int getCount() {
            return _items.size();
        }
    }

    /**
     * One item's page: what the feed's tags put in content, and the share, favourite and watch
     * buttons the feature allows.
     */
    public static class ItemFragment extends Fragment implements View.OnClickListener {
        private RssFeed _feature;
        private FeedItem _item;
        private ShareProvider _shareProvider;
        private VolleyProvider _volleyProvider;
        private FavoriteManager _favoriteManager;

        static ItemFragment newInstance(RssFeed feature, FeedItem item) {
            ItemFragment fragment = new ItemFragment();
            Bundle args = new Bundle(2);
            args.putParcelable(ARG_FEATURE, feature);
            args.putParcelable(ARG_ITEM, item);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host activity must implement both interfaces; otherwise these casts throw
            // ClassCastException on attach.
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _feature = getArguments().getParcelable(ARG_FEATURE);
            _item = getArguments().getParcelable(ARG_ITEM);
            // The favourites store is looked up by the feature id, as the container does when it
            // loads the favourites list.
            _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_rss_feed_item, container, false);
            int foreground = _feature.getForegroundColor();

            setText(root, R.id.rssFeedItemTitle, _feature.getTitleTag(), _item.getTitle(), foreground);
            setText(root, R.id.rssFeedItemAuthor, _feature.getAuthorTag(), _item.getAuthor(), foreground);
            setText(root, R.id.rssFeedItemSubtitle, _feature.getSubtitleTag(), _item.getSubtitle(), foreground);
            // The content view is kept so that links inside its HTML can be made tappable.
            TextView content = setText(root, R.id.rssFeedItemContent, _feature.getContentTag(), _item.getContent(), foreground);
            content.setMovementMethod(LinkMovementMethod.getInstance());

            XmlTagSettings dateTag = _feature.getDateTag();
            // A feature without a date tag passes null, which setText hides; otherwise the item's
            // date is formatted with the tag's pattern in the device locale.
            setText(root, R.id.rssFeedItemDate, dateTag, dateTag == null ? null
                    : _item.getDateString(new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault())), foreground);

            NetworkImageView image = (NetworkImageView) root.findViewById(R.id.rssFeedItemImage);
            // Items without their own image fall back to the feature's default image.
            String imageLink = TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink();
            // The image shows only when the image tag is set to appear in content and a link
            // remains after the fallback.
            if (_feature.getImageTag() != null && _feature.getImageTag().isInContent && !TextUtils.isEmpty(imageLink)) {
                // Fill crops the image so it covers the view; otherwise the whole image is fitted
                // inside the view.
                image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                image.setImageUrl(imageLink, _volleyProvider.getImageLoader());
            } else {
                image.setVisibility(View.GONE);
            }

            ColorableImageButton share = (ColorableImageButton) root.findViewById(R.id.rssFeedItemShareButton);
            if (_feature.hasShare()) {
                share.setColors(_feature.getColors());
                share.setOnClickListener(this);
            } else {
                share.setVisibility(View.GONE);
            }

            ColorableImageButton favorite = (ColorableImageButton) root.findViewById(R.id.rssFeedItemFavoriteButton);
            if (_feature.hasFavorite()) {
                favorite.setColors(_feature.getColors());
                // The button's selected state stands for whether this item is a favourite, and
                // onClick depends on it.
                favorite.setSelected(_favoriteManager.isFavorite(_item));
                favorite.setOnClickListener(this);
            } else {
                favorite.setVisibility(View.GONE);
            }

            Button watch = (Button) root.findViewById(R.id.rssFeedItemWatchButton);
            // The watch button needs both a non-zero media type on the feature and a media link on
            // the item.
            if (_feature.getMediaType() != 0 && !TextUtils.isEmpty(_item.getMediaLink())) {
                String watchName = _feature.getMediaWatchName();
                // A blank custom label falls back to the app's default watch text.
                watch.setText(TextUtils.isEmpty(watchName) ? getString(R.string.feature_feed_watch) : watchName);
                watch.setOnClickListener(this);
            } else {
                watch.setVisibility(View.GONE);
            }
            return root;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.rssFeedItemShareButton) {
                _shareProvider.shareItem(_item);
            } else if (id == R.id.rssFeedItemFavoriteButton) {
                // The state is read before it is flipped: a selected button removes the favourite,
                // and an unselected one adds it.
                if (view.isSelected()) {
                    _favoriteManager.removeFavorite(_item);
                } else {
                    _favoriteManager.addFavorite(_item);
                }
                // Flipped after the store call, so the next click takes the opposite branch.
                view.setSelected(!view.isSelected());
            } else if (id == R.id.rssFeedItemWatchButton) {
                // Plays this item's media through VideoActivity's media-mode intent.
                startActivity(VideoActivity.createMediaModeIntent(getActivity(), _feature, _item));
            }
        }

        /**
         * Shows the value when its tag is shown in content, as HTML when the tag says so.
         */
        private static TextView setText(View root, int viewId, XmlTagSettings tag, String value, int color) {
            TextView view = (TextView) root.findViewById(viewId);
            // A null tag, a tag not shown in content, or a null or empty value each hide the view.
            if (tag != null && tag.isInContent && !TextUtils.isEmpty(value)) {
                // HTML tags turn the markup into styled text; plain tags show the raw string.
                view.setText(tag.isHtml ? Html.fromHtml(value) : value);
                view.setTextColor(color);
            } else {
                view.setVisibility(View.GONE);
            }
            // The view is returned even when it is hidden, so callers can keep working with it.
            return view;
        }
    }
}
