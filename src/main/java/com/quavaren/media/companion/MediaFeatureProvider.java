package com.quavaren.media.companion;

import com.squareup.picasso.Picasso;

import okhttp3.OkHttpClient;

/**
 * Implemented by an Application that hands MediaService its own HTTP client, user agent and
 * Picasso. Each method may return null to keep MediaService's default.
 */
public interface MediaFeatureProvider {
    OkHttpClient provideOkHttpClient();

    String provideUserAgent();

    Picasso providePicasso();
}
