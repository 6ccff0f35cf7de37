package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;

/**
 * Host side of sharing: screens hand an item to the activity, which opens the share chooser.
 */
public interface ShareProvider {
    /**
     * Takes any Shareable, so screens other than the feed can share through the same host.
     */
    void shareItem(Shareable item);

    String getStoreUrl();
}
