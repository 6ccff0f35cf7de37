/*
 * Shows either a progress area or the list inside a layout the caller supplies, and switches
 * between them with or without a fade. The list starts hidden behind the progress area until an
 * adapter arrives, and setting the first adapter reveals it without animation. The public
 * setListShown calls all go through one private method, which tracks the visible state in
 * _listShown. Empty text set before the view exists is stored and applied once the view is
 * created.
 */
package com.jacobsmedia.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.quavaren.wallaby.R;

/**
 * A ListFragment over its own layout. The layout holds android:id/list and android:id/empty, and
 * may hold a progress area (R.id.progressContainer) and a list area (R.id.listContainer, else the
 * list itself), which setListShown swaps. Until an adapter is set the progress area shows.
 */
public class ListWithProgressFragment extends ListFragment {
    private final int _layoutResId;
    private CharSequence _emptyText;
    /**
     * Which area is visible; showList returns early when asked for the state it already holds, so
     * this must match the views.
     */
    private boolean _listShown;

    public ListWithProgressFragment(int layoutResId) {
        _layoutResId = layoutResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(_layoutResId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (_emptyText != null) {
            setEmptyText(_emptyText);
        }
        // Set to the opposite of the wanted state on purpose, so the following showList call does
        // not return early. With no adapter, _listShown becomes true and showList(false) reveals
        // the progress area.
        _listShown = getListAdapter() == null;
        showList(getListAdapter() != null, false);
    }

    @Override
    public void onDestroyView() {
        // Cleared along with the view; onViewCreated sets it again for the next view.
        _listShown = false;
        super.onDestroyView();
    }

    @Override
    public void setListAdapter(ListAdapter adapter) {
        boolean hadAdapter = getListAdapter() != null;
        super.setListAdapter(adapter);
        // Only the first adapter on a live view reveals the list, and it does so without a fade.
        // Replacing an adapter changes nothing on screen, and an adapter set before the view
        // exists is handled by onViewCreated.
        if (getView() != null && !_listShown && !hadAdapter) {
            showList(true, false);
        }
    }

    /**
     * Works without a view too (in a scroller): the text is then kept for the view to come.
     */
    @Override
    public void setEmptyText(CharSequence text) {
        _emptyText = text;
        View root = getView();
        View empty = root != null ? root.findViewById(android.R.id.empty) : null;
        if (empty instanceof TextView) {
            ((TextView) empty).setText(text);
        }
    }

    @Override
    public void setListShown(boolean shown) {
        showList(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        showList(shown, false);
    }

    private void showList(boolean shown, boolean animate) {
        View root = getView();
        // With no view there is nothing to change; onViewCreated applies the state later.
        if (root == null || _listShown == shown) {
            return;
        }
        _listShown = shown;

        View progress = root.findViewById(R.id.progressContainer);
        View list = root.findViewById(R.id.listContainer);
        // Layouts without a separate list container swap the ListView itself.
        if (list == null) {
            list = root.findViewById(android.R.id.list);
        }

        View showing = shown ? list : progress;
        View hiding = shown ? progress : list;
        if (hiding != null) {
            if (animate) {
                hiding.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
            } else {
                // Stops any fade still running from an earlier animated call.
                hiding.clearAnimation();
            }
            hiding.setVisibility(View.GONE);
        }
        if (showing != null) {
            if (animate) {
                showing.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            } else {
                showing.clearAnimation();
            }
            showing.setVisibility(View.VISIBLE);
        }
    }
}
