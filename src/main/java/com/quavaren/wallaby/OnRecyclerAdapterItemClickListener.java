package com.quavaren.wallaby;

import android.view.View;

/**
 * Click callback for RecyclerView adapters, which have no item click listener of their own.
 */
public interface OnRecyclerAdapterItemClickListener {
    /**
     * position is the item's place in the adapter; the listener gets the clicked item view with
     * it.
     */
    void onItemClick(View view, int position, long id);
}
