package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * The app's ImageLoader over a memory cache shared by all loaders (QuavaRenVolley.getSharedImageCache).
 */
public class CacheImageLoader extends ImageLoader {
    /**
     * Passing getSharedImageCache lets every loader find the same bitmaps in memory.
     */
    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
