// Stand-in for ExoPlayer 2 (not served), with only the members that the player wrappers call.
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

/** An ID3 text frame, such as TIT2 (the title). */
public final class TextInformationFrame implements Metadata.Entry {
    public final String id;
    public final String value;

    /**
     * This has no description field, unlike ExoPlayer's frame.
     */
    public TextInformationFrame(String id, String value) {
        this.id = id;
        this.value = value;
    }
}
