/*
 * Creates a new PlaylistHttpDataSource for each request; all of them share one OkHttp client, one
 * user agent and one inner factory.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

/**
 * Makes {@link PlaylistHttpDataSource}s that open a playlist's first stream through the inner factory.
 */
public class PlaylistHttpDataSourceFactory implements DataSource.Factory {
    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    /**
     * Makes the source that plays the stream URL found in each playlist.
     */
    private final DataSource.Factory _innerFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, DataSource.Factory innerFactory) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _innerFactory = innerFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new PlaylistHttpDataSource(_okHttpClient, _userAgent, _innerFactory);
    }
}
