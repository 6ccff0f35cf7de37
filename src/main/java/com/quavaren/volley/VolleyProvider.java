package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Implemented by the application and the activities: the shared request queue and image loader.
 */
public interface VolleyProvider {
    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
