// Stand-in for ExoPlayer 2 (not served), with only the members that the player wrappers call.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import okhttp3.Call;
import okhttp3.Request;

/** Opens media URIs through an OkHttp client, asking for ICY metadata. */
public final class OkHttpDataSourceFactory {
    private final Call.Factory callFactory;
    private final String userAgent;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    public Call newCall(Uri uri) {
        Request.Builder request = new Request.Builder().url(uri.toString()).header("Icy-MetaData", "1");
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        return callFactory.newCall(request.build());
    }
}
