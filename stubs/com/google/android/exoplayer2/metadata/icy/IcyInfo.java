// Stand-in for ExoPlayer 2 (not served), with only the members that the player wrappers call.
package com.google.android.exoplayer2.metadata.icy;

import com.google.android.exoplayer2.metadata.Metadata;

/** The StreamTitle of an ICY metadata block. */
public final class IcyInfo implements Metadata.Entry {
    public final String title;

    /**
     * This holds only the title, whereas ExoPlayer's IcyInfo also carries the stream URL.
     */
    public IcyInfo(String title) {
        this.title = title;
    }
}
