// Stand-in for ExoPlayer 2 (not served), with only the members that the player wrappers call.
package com.google.android.exoplayer2.audio;

public interface AudioListener {
    default void onAudioSessionId(int audioSessionId) {
    }
}
