// Stand-in for ExoPlayer 2 (not served), with only the members that the player wrappers call.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;

public final class ProgressiveMediaSource {
    private final Uri uri;
    private final OkHttpDataSourceFactory dataSourceFactory;

    private ProgressiveMediaSource(Uri uri, OkHttpDataSourceFactory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * ExoPlayer 2's ProgressiveMediaSource has no getUri or getDataSourceFactory; the player here
     * reads both through them.
     */
    public Uri getUri() {
        return uri;
    }

    public OkHttpDataSourceFactory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public static final class Factory {
        private final OkHttpDataSourceFactory dataSourceFactory;

        public Factory(OkHttpDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri, dataSourceFactory);
        }
    }
}
