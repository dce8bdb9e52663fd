/*
 * Three playback states that both wrappers report and the controller relays.
 */
package com.synonex.audio_stream_player.player;

public enum PlayerState {
    PAUSED, LOADING, PLAYING
}
