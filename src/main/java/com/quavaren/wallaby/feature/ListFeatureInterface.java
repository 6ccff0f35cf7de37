package com.quavaren.wallaby.feature;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A feature's list screen that can hand its adapter to a scrolling container instead of showing
 * its own list.
 */
public interface ListFeatureInterface {

    /**
     * Receives taps from whatever ListView shows this feature's adapter, including one inside a
     * scrolling container.
     */
    void onListItemClick(ListView l, View v, int position, long id);

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    interface OnListFeatureReadyListener {
        /**
         * Gives the container the adapter together with its feature, so it can show the rows in
         * place of the feature's own list.
         */
        void onListFeatureReady(ListFeatureInterface fragment, Feature feature, Adapter adapter);

        /**
         * Paired with onListFeatureReady and sent for the same adapter when its data is about to
         * be reloaded.
         */
        void onListFeatureWillReload(ListFeatureInterface fragment, Feature feature, Adapter adapter);
    }
}
