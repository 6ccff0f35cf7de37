/*
 * Shows feed items as a horizontal row of cards, each with a title and a network image, with
 * previous and next buttons that jump the row two positions at a time. Items arrive through
 * onItemsChanged and the selection through onSelectedItemChanged, and item taps are passed on to
 * the player fragment. The adapter needs the VolleyProvider host, the colours, the items and a
 * bound RecyclerView, so initializeAdapter is called from onAttach, onCreateView and
 * onItemsChanged. It builds the adapter only when all of them are present. View fields are bound
 * in inject and cleared in reset when the view is destroyed.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the item click listener so that taps reported by the inner adapter reach onItemClick
 * here.
 */
public class AudioFeedScrollerFragment extends Fragment implements OnRecyclerAdapterItemClickListener {

    RecyclerView _recyclerView;
    ColorableImageButton _previousButton;
    ColorableImageButton _nextButton;
    /**
     * Latest list from onItemsChanged; scrollToItem also reads its size to clamp targets.
     */
    private ArrayList<FeedItem> _items;
    /**
     * Kept outside the adapter so the selection can be applied again when an existing adapter is
     * attached to a recreated view.
     */
    private int _selectedIndex = 0;
    private FeatureColors _colors;
    private LinearLayoutManager _layoutManager;
    private AudioFeedRecyclerAdapter _adapter;
    private AudioFeedPlayerFragment _playerFragment;
    private VolleyProvider _volleyProvider;
    /**
     * Takes its alpha from the overlay colour resource and its RGB from the feature background.
     */
    private int _selectedItemColorOverlay;
    /**
     * Pixel width forced onto each item view; stays 0 when onAttach finds no activity.
     */
    private int _viewWidth = 0;

    /**
     * onAttach reads the colours back from these arguments, so the fragment must be created
     * through this factory.
     */
    public static AudioFeedScrollerFragment newInstance(FeatureColors colors) {
        final AudioFeedScrollerFragment fragment = new AudioFeedScrollerFragment();
        final Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.Colors", colors);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host must supply the Volley image loader that the adapter uses for item images.
            _volleyProvider = (VolleyProvider)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + VolleyProvider.class.getSimpleName());
        }
        _colors = getArguments().getParcelable("com.quavaren.wallaby.Colors");
        final int overlayColor = ContextCompat.getColor(context, R.color.overlay_color);
        final int backgroundColor = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);
        // For example, an overlay alpha of 128 and a white background give a half-transparent
        // white tint for the selected item.
        _selectedItemColorOverlay = Color.argb(Color.alpha(overlayColor), Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
        final Activity activity = getActivity();
        if (activity != null) {
            final DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // On a 1080 px wide display this gives (1080 - 152) / 2 = 464 px per item.
            _viewWidth = (metrics.widthPixels - 152) / 2;
        }
        // The view is not bound yet at attach time, so this only stores nothing new; creation
        // normally happens later in onCreateView or onItemsChanged.
        initializeAdapter();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_audio_feed_scroller, container, false);

        // Consume all touches on the root view so they don't reach views behind it
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Reporting a click on release keeps the view's click behaviour, which
                // accessibility services rely on, while all touches are still consumed.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // Must run before the button colouring below, because it assigns the button and
        // RecyclerView fields.
        inject(this, v);

        final int backgroundColor = FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);
        _previousButton.setColors(_colors);
        // MULTIPLY tints the button's background drawable with the feature background colour.
        _previousButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
        _nextButton.setColors(_colors);
        _nextButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);

        _recyclerView.setHasFixedSize(true);
        // Horizontal and not reversed, so position 0 sits at the left edge.
        _layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        _recyclerView.setLayoutManager(_layoutManager);
        // After the view is recreated, this attaches the kept adapter to the new RecyclerView, or
        // creates it if items arrived earlier.
        initializeAdapter();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the view references are dropped; the adapter and the selection survive until the
        // next onCreateView.
        reset(this);
    }

    @Override
    public void onItemClick(final View view, final int position, final long id) {
        // Taps are ignored until setPlayerFragment has been called.
        if (_playerFragment != null) {
            _playerFragment.setSelectedItem(position);
        }
    }

    public void onPreviousClick() {
        // If item 5 is the first fully visible one, this targets 3; negative targets snap to the
        // start in scrollToItem.
        scrollToItem(_layoutManager.findFirstCompletelyVisibleItemPosition() - 2);
    }

    public void onNextClick() {
        // If no item is fully visible, the layout manager returns -1, so this targets 1.
        scrollToItem(_layoutManager.findFirstCompletelyVisibleItemPosition() + 2);
    }

    public void setPlayerFragment(final AudioFeedPlayerFragment playerFragment) {
        _playerFragment = playerFragment;
    }

    public void onItemsChanged(final ArrayList<FeedItem> items) {
        _items = items;
        // The first list builds the adapter; later lists replace the adapter's contents.
        if (_adapter == null) {
            initializeAdapter();
        } else {
            _adapter.setData(items);
        }
    }

    public void onSelectedItemChanged(final int position) {
        // Stored even without an adapter, so initializeAdapter can apply it later.
        _selectedIndex = position;
        if (_adapter != null) {
            _adapter.selectItem(position);
            // Scrolls one past the selection, so selecting 3 moves the row to position 4.
            scrollToItem(position + 1);
        }
    }

    /**
     * Clamps the target so the row never scrolls past either end. A position at or below 0 snaps
     * to the start, and one at or past the last index is pulled back to size - 2, so the final two
     * items stay in view. With 10 items, a request for 9 becomes 8. Before any items arrive it
     * snaps to the start.
     */
    private void scrollToItem(final int position) {
        if (position <= 0 || _items == null) {
            _layoutManager.scrollToPositionWithOffset(0, 0);
        } else if (position >= _items.size() - 1) {
            // With a single item, a request for 1 becomes -1, and the nested call snaps to the
            // start.
            scrollToItem(_items.size() - 2);
        } else {
            // The target item is placed 76 px from the row's left edge.
            _layoutManager.scrollToPositionWithOffset(position, 76);
        }
    }

    private void initializeAdapter() {
        // Builds the adapter only once. Later item lists go through setData. After a view
        // recreation the existing adapter is attached to the new RecyclerView.
        if (_adapter != null && _recyclerView != null) {
            _recyclerView.setAdapter(_adapter);
            // Restores the highlight and scroll position on the newly attached view.
            onSelectedItemChanged(_selectedIndex);
        } else if (_adapter == null && _volleyProvider != null && _recyclerView != null && _colors != null && _items != null) {
            _adapter = new AudioFeedRecyclerAdapter(_items, _colors, _selectedItemColorOverlay, _viewWidth, _volleyProvider.getImageLoader());
            _adapter.setOnRecyclerAdapterItemClickListener(this);
            _recyclerView.setAdapter(_adapter);
            onSelectedItemChanged(_selectedIndex);
        }
    }

    /**
     * Binds the three views of the fragment layout and routes the two buttons to onPreviousClick
     * and onNextClick; each description names the field involved in a missing-view error.
     */
    public static void inject(final AudioFeedScrollerFragment target, final Object source) {
        final ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._recyclerView = (RecyclerView) finder.findRequiredView(source, R.id.audioFullScroller, "field '_recyclerView'");
        final View previousView = finder.findRequiredView(source, R.id.audioFeedScrollerPreviousButton, "field '_previousButton' and method 'onPreviousClick'");
        target._previousButton = (ColorableImageButton) previousView;
        previousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                target.onPreviousClick();
            }
        });
        final View nextView = finder.findRequiredView(source, R.id.audioFeedScrollerNextButton, "field '_nextButton' and method 'onNextClick'");
        target._nextButton = (ColorableImageButton) nextView;
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                target.onNextClick();
            }
        });
    }

    /**
     * Called from onDestroyView so the fragment keeps no references to a destroyed view.
     */
    public static void reset(final AudioFeedScrollerFragment target) {
        target._recyclerView = null;
        target._previousButton = null;
        target._nextButton = null;
    }

    private static class AudioFeedRecyclerAdapter extends RecyclerView.Adapter<ViewHolder> implements OnRecyclerAdapterItemClickListener {

        private final List<FeedItem> _items;
        private final FeatureColors _colors;
        private final int _selectedItemOverlayColor;
        private OnRecyclerAdapterItemClickListener _listener;
        /**
         * -1 means no item is highlighted yet.
         */
        private int _selectedIndex = -1;
        private final ImageLoader _imageLoader;
        private final int _viewWidth;

        public AudioFeedRecyclerAdapter(final List<FeedItem> items, final FeatureColors colors, final int selectedItemOverlayColor, final int viewWidth, final ImageLoader imageLoader) {
            // A null list becomes an empty one; otherwise the given list is held as is and later
            // emptied and refilled by setData.
            _items = items == null? new ArrayList<FeedItem>() : items;
            _colors = colors;
            _selectedItemOverlayColor = selectedItemOverlayColor;
            _viewWidth = viewWidth;
            _imageLoader = imageLoader;
        }

        public void setOnRecyclerAdapterItemClickListener(final OnRecyclerAdapterItemClickListener listener) {
            _listener = listener;
        }

        public void setData(final List<FeedItem> items) {
            _items.clear();
            if (items != null) {
                _items.addAll(items);
            }
            // A full refresh, because the whole contents may have changed.
            notifyDataSetChanged();
        }

        public void selectItem(final int position) {
            // Both the old and the new row are rebound: selecting 5 while 2 is selected redraws
            // rows 2 and 5, which clears the tint from 2.
            if (_selectedIndex >= 0) {
                notifyItemChanged(_selectedIndex);
            }
            _selectedIndex = position;
            notifyItemChanged(position);
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final FeedItem audioItem = _items.get(position);
            holder.title.setText(audioItem.getTitle());
            holder.image.setImageUrl(audioItem.getImageLink(), _imageLoader);
            if (position == _selectedIndex) {
                holder.image.setColorFilter(_selectedItemOverlayColor);
            } else {
                // Recycled holders may still carry the selected tint, so unselected rows reset it
                // to transparent.
                holder.image.setColorFilter(Color.TRANSPARENT);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.audio_rss_full_item, parent, false);
            // Overrides the layout's width with the width derived from the display in onAttach.
            v.getLayoutParams().width = _viewWidth;
            // The adapter registers itself, so taps go through its onItemClick to the listener the
            // fragment set.
            return new ViewHolder(v, _colors, this);
        }

        @Override
        public void onItemClick(final View view, final int position, final long id) {
            if (_listener != null) {
                // Without a registered listener, taps are dropped.
                _listener.onItemClick(view, position, id);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        NetworkImageView image;

        public ViewHolder(final View v, final FeatureColors colors, final OnRecyclerAdapterItemClickListener listener) {
            super(v);
            inject(this, v);
            // The title takes the feature foreground colour.
            title.setTextColor(colors.getForeground());

            if (listener != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Uses the holder's current adapter position, which can be -1 while a
                        // change is waiting for layout; the id is the adapter's default, as it
                        // defines no stable ids.
                        listener.onItemClick(v, getAdapterPosition(), getItemId());
                    }
                });
            }
        }

        /**
         * Binds the title and image views of one item layout.
         */
        public static void inject(final ViewHolder holder, final Object source) {
            final ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            holder.title = (TextView) finder.findRequiredView(source, R.id.audioFullItemTitle, "field 'title'");
            holder.image = (NetworkImageView) finder.findRequiredView(source, R.id.audioFullItemImage, "field 'image'");
        }
    }
}
