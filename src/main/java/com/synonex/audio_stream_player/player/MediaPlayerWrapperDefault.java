/*
 * Plays a stream with Android's MediaPlayer behind the same public methods as MediaPlayerWrapper;
 * PlayerController picks it for m3u8 URLs. It overrides every public method and keeps its own
 * listener, url and state fields, so these overrides do not build the parent's ExoPlayer. play
 * calls createPlayer, which reports LOADING, resets or builds a MediaPlayer and prepares it
 * asynchronously. onPrepared starts playback and begins a watchdog that samples the playback
 * position every 200 ms on a Handler. The watchdog, not a MediaPlayer callback, reports PLAYING,
 * and it reports LOADING when the position stalls; pause and errors report PAUSED.
 */
package com.synonex.audio_stream_player.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedMetaData;
import android.media.TimedText;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

import java.io.IOException;

public class MediaPlayerWrapperDefault extends MediaPlayerWrapper {

    /**
     * Uses the parent's class name, so both wrappers log under one tag.
     */
    private static final String TAG = MediaPlayerWrapper.class.getSimpleName();

    /**
     * Own copies of the parent's fields; the overrides below read only these.
     */
    private final MediaPlayerWrapperListener listener;

    private final Context context;

    private MediaPlayer mediaPlayer;

    private String url;

    private PlayerState state = PlayerState.PAUSED;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs this wrapper. The
     * watchdog runs on that thread, which therefore needs a Looper.
     */
    private final Handler handler = new Handler();

    /**
     * Kept even without a player and applied to each player that createPlayer sets up, so
     * getVolume reports 1 until it is changed.
     */
    private float volume = 1f;

    /**
     * Counts consecutive watchdog samples in which the position rose, while the next counter
     * counts samples in which it did not. Each sample resets the opposite counter.
     */
    private int playerIncreasingPositionCounter = 0;

    private int playerNotIncreasingPositionCounter = 0;

    private int previousCurrentPosition = 0;

    public MediaPlayerWrapperDefault(Context context, MediaPlayerWrapperListener listener){
        super(context, listener);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getAudioSessionId(){
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void setVolume(float volume){
        this.volume = volume;
        if (mediaPlayer != null){
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public float getVolume(){
        return volume;
    }

    @Override
    public PlayerState getState(){
        return state;
    }

    /**
     * A false sample reports LOADING while MediaPlayer still says it is playing, as with a stalled
     * stream, and PAUSED otherwise. The state changes, and the listener is told, only when the new
     * state differs and a listener exists.
     */
    private void watchdogCallback(boolean isPlaying){
        Log.w(TAG, "[PLAYER WATCHDOG] callback: " + (isPlaying ? "PLAYING" : "NOT PLAYING"));

        PlayerState newState;
        if (isPlaying) {
            newState = PlayerState.PLAYING;
        } else {
            newState = mediaPlayer.isPlaying() ? PlayerState.LOADING : PlayerState.PAUSED;
        }

        if (listener != null && state != newState) {
            state = newState;
            listener.onPlayerStateChanged(state);
        }
    }

    private final Runnable playerWatchdog = new Runnable() {
        @Override
        public void run() {
            try {
                // Once MediaPlayer stops playing, the watchdog ends without reposting itself;
                // startPollingMediaPlayer is needed to restart it.
                if (!mediaPlayer.isPlaying()) {
                    handler.removeCallbacks(playerWatchdog);
                    return;
                } else {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    Log.d(TAG, "[PLAYER WATCHDOG] player.getCurrentPosition: " + currentPosition
                            + ", previous: " + previousCurrentPosition
                            + ", inc counter: " + playerIncreasingPositionCounter
                            + ", not inc counter: " + playerNotIncreasingPositionCounter);

                    if (currentPosition > previousCurrentPosition) {

                        playerNotIncreasingPositionCounter = 0;

                        // Post-increment means the test sees 0, 1, 2, 3, 4, so PLAYING is reported
                        // on the fifth rising sample in a row, about one second at 200 ms, and the
                        // count then starts over.
                        if (playerIncreasingPositionCounter++ > 3) {
                            playerIncreasingPositionCounter = 0;
                            watchdogCallback(true);
                        }

                    } else {

                        playerIncreasingPositionCounter = 0;

                        // The same five-sample rule applies to a stalled or falling position,
                        // which reports LOADING about one second after progress stops.
                        if (playerNotIncreasingPositionCounter++ > 3) {
                            playerNotIncreasingPositionCounter = 0;
                            watchdogCallback(false);
                        }

                    }

                    previousCurrentPosition = currentPosition;

                }

                // Reached only while playing; an exception skips it, which also ends the polling.
                handler.postDelayed(this, 200);

            } catch (Exception e) {
                Log.w(TAG, "[PLAYER WATCHDOG] error", e);
            }
        }
    };

    private void startPollingMediaPlayer() {
        handler.post(playerWatchdog);
    }

    /**
     * Removes a pending sample so the watchdog stops touching the player; called before reset and
     * release.
     */
    private void stopPollingMediaPlayer() {
        handler.removeCallbacks(playerWatchdog);
    }

    /**
     * LOADING is reported first and stays until the watchdog sees progress.
     */
    private void createPlayer(String url) {

        state = PlayerState.LOADING;
        if (listener != null){
            listener.onPlayerStateChanged(state);
        }

        // An existing player is paused and reset to the idle state so it can take a new data
        // source. Only the first play, or the first after release, builds a new one.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.reset();
        } else {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
        }

        // Applies the volume cached by setVolume, which may have been set before any player
        // existed.
        mediaPlayer.setVolume(volume, volume);

        // Registered before preparing, so that a stream failing to prepare is reported too.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Errors reach the listener only as a PAUSED state through pause. Returning false
                // lets MediaPlayer also call the completion listener if one has been set.
                pause();
                return false;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The buffering, timed metadata, timed text, info and completion listeners set
                // here only log.
                mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        Log.d(TAG, "onBufferingUpdate");
                    }
                });

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mp.setOnTimedMetaDataAvailableListener(new MediaPlayer.OnTimedMetaDataAvailableListener() {
                        @Override
                        public void onTimedMetaDataAvailable(MediaPlayer mp, TimedMetaData data) {
                            Log.d(TAG, "onTimedMetaDataAvailable");
                        }
                    });
                }

                mp.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text) {
                        Log.d(TAG, "onTimedText");
                    }
                });

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        Log.d(TAG, "onInfo");
                        return false;
                    }
                });

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Log.d(TAG, "onCompletion");
                    }
                });

                // Playback starts here because prepareAsync returns before the stream is ready;
                // polling begins at the same time.
                mp.start();
                startPollingMediaPlayer();
            }
        });

        try {
            mediaPlayer.setDataSource(url);
            // Preparation continues in the background and ends in onPrepared or the error
            // listener.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // pause resets the player and reports PAUSED before the listener gets the exception.
            pause();
            if (listener != null) {
                listener.onPlayerError(e);
            }
        }

        // Sent even when preparation failed; PlayerController rebuilds its equalizer on this
        // session.
        if (listener != null) {
            listener.onAudioSessionId(mediaPlayer.getAudioSessionId());
        }
    }

    @Override
    public void setMediaUrl(String url){
        this.url = url;
    }

    @Override
    public void play(){
        if (getCurrentUrl() == null){
            return;
        }
        createPlayer(url);
    }

    @Override
    public void pause(){

        if (!isPlaying()) {
            Log.d(TAG, "Attempt to pause playback while not playing");
        } else {
            try {
                // reset, unlike stop, also ends a preparation that is still under way.
                mediaPlayer.reset();
                stopPollingMediaPlayer();
            } catch (Exception e) {
                Log.e(TAG, "Exception while pausing", e);
            }
        }

        // PAUSED is reported on every call, including the case where nothing was playing.
        state = PlayerState.PAUSED;
        if (listener != null){
            listener.onPlayerStateChanged(state);
        }
    }

    @Override
    public boolean isPlaying(){
        // Preparing counts as playing, as loading does for ExoPlayer, so that a pause reaches it.
        return mediaPlayer != null && (mediaPlayer.isPlaying() || state == PlayerState.LOADING);
    }

    @Override
    public String getCurrentUrl(){
        return url;
    }

    @Override
    public void release(){
        // Polling stops first so no sample runs against a released player. The field is nulled so
        // the next play builds a new MediaPlayer.
        if (mediaPlayer != null){
            stopPollingMediaPlayer();
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * This class builds no ExoPlayer, so nothing here delivers these ExoPlayer callbacks; they map
     * states the same way as the parent.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        Log.d(TAG, "onPlayerStateChanged: playWhenReady=" + (playWhenReady ? "true" : "false")
                + ", playbackState=" + playbackState);

        switch (playbackState) {
            case Player.STATE_ENDED:
            case Player.STATE_IDLE:
            default: {
                state = PlayerState.PAUSED;
                break;
            }
            case Player.STATE_BUFFERING:
                state = PlayerState.LOADING;
                break;
            case Player.STATE_READY:
                // The player is able to immediately play from its current position.
                state = playWhenReady ? PlayerState.PLAYING : PlayerState.PAUSED;
                break;
        }

        if (listener != null){
            listener.onPlayerStateChanged(state);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Unlike the parent, this only logs and does not forward to the listener.
        Log.d(TAG, "onPlayerError: " + error.toString());
    }

    @Override
    public void onMetadata(Metadata metadata) {
        int metaDataCount = metadata.length();

        for (int i = 0; i < metaDataCount; ++i) {
            Metadata.Entry metaData = metadata.get(i);
            String songMetadata = null;
            if (metaData instanceof TextInformationFrame) {
                TextInformationFrame textInformationFrame = (TextInformationFrame) metaData;
                if (textInformationFrame.id.equals("TIT2")) {
                    songMetadata = textInformationFrame.value;
                }
            }
            else if (metaData instanceof IcyInfo) {
                songMetadata = ((IcyInfo) metaData).title;

            }

            if (!TextUtils.isEmpty(songMetadata)) {
                String[] metaArray = songMetadata.split("[ ]\\-[ ]");

                if (listener != null) {
                    if (metaArray.length > 1) {
                        listener.onPlayerMetadataReceived(metaArray[1], metaArray[0]);
                    } else {
                        listener.onPlayerMetadataReceived(songMetadata, null);
                    }
                }
            }
        }
    }
}
