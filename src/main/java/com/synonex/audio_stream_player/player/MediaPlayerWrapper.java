/*
 * Plays one stream URL through ExoPlayer, loading it over HTTP with a single shared OkHttp client.
 * It turns ExoPlayer's playback, audio-session and metadata callbacks into calls on a small
 * listener that uses a three-valued PlayerState. A caller stores the URL with setMediaUrl and then
 * calls play, which builds and prepares a fresh player each time, releasing any earlier one first.
 * pause stops rather than pauses, so playing again goes back through play and reconnects. The
 * state field is set to LOADING when a player is built and afterwards follows
 * onPlayerStateChanged, and every change is forwarded to the listener.
 */
package com.synonex.audio_stream_player.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import okhttp3.OkHttpClient;

public class MediaPlayerWrapper implements Player.EventListener, AudioListener, MetadataOutput{

    private static final String TAG = MediaPlayerWrapper.class.getSimpleName();

    /** One client for every stream, so that its connection pool is shared. */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final MediaPlayerWrapperListener listener;

    private final Context context;

    /**
     * Null before the first play and after release; each play replaces it with a new instance.
     */
    private SimpleExoPlayer exoPlayer;

    private String url;

    private PlayerState state = PlayerState.PAUSED;

    public MediaPlayerWrapper(Context context, MediaPlayerWrapperListener listener){
        this.context = context;
        this.listener = listener;
    }

    /**
     * Needs a player to exist, so play must have run and release must not have run since.
     */
    public int getAudioSessionId(){
        return exoPlayer.getAudioSessionId();
    }

    public void setVolume(float volume){
        if (exoPlayer != null){
            exoPlayer.setVolume(volume);
        }
    }

    public float getVolume(){
        if (exoPlayer != null){
            return exoPlayer.getVolume();
        }
        // Without a player this reports 0, and a value passed to setVolume before play is not kept
        // for the next player.
        return 0;
    }

    public PlayerState getState(){
        return state;
    }

    /**
     * Called only from play; any previous player is released first so only one exists at a time.
     */
    private void createPlayer(String url){

        if (exoPlayer != null){
            release();
        }

        // LOADING is announced before the player is built, so the listener sees it even before
        // ExoPlayer reports buffering.
        state = PlayerState.LOADING;
        if (listener != null){
            listener.onPlayerStateChanged(state);
        }

        // Initialize ExoPlayer
        exoPlayer = new SimpleExoPlayer.Builder(context).build();

        // This object receives all three kinds of callback, which drive state, the listener's
        // audio-session handling and song metadata.
        exoPlayer.addListener(this);
        exoPlayer.addAudioListener(this);
        exoPlayer.addMetadataOutput(this);

        // Produces DataSource instances through which media data is loaded
        OkHttpDataSourceFactory dataSourceFactory = new OkHttpDataSourceFactory(HTTP_CLIENT, "ExoPlayer");

        // This is the MediaSource representing the media to be played
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(url));

        // Prepare the player with the source

        exoPlayer.prepare(mediaSource);

        // Reported right after prepare so the listener can attach effects such as
        // PlayerController's equalizer to this session; onAudioSessionId may report it again
        // later.
        if (listener != null) {
            listener.onAudioSessionId(exoPlayer.getAudioSessionId());
        }
    }

    public void setMediaUrl(String url){
        this.url = url;
    }

    public void play(){
        if (getCurrentUrl() == null){
            return;
        }

        // Each play builds a new player, so resuming after pause reconnects to the URL instead of
        // continuing from a buffer.
        createPlayer(url);
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause(){

        if (!isPlaying()) {
            Log.d(TAG, "Attempt to pause playback while not playing");
        } else {
            try {
                // stop moves ExoPlayer to STATE_IDLE, which onPlayerStateChanged turns into
                // PAUSED; the player stays allocated until release.
                exoPlayer.stop();
            } catch (Exception e) {
                Log.e(TAG, "Exception while pausing", e);
            }
        }
    }

    public boolean isPlaying(){
        // Loading counts as playing while playWhenReady is set, so pause also reaches a stream
        // that is still buffering after play.
        return exoPlayer != null && (exoPlayer.isLoading() || state == PlayerState.PLAYING) && exoPlayer.getPlayWhenReady();
    }

    public String getCurrentUrl(){
        return url;
    }

    public void release(){
        if (exoPlayer != null){
            pause();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        Log.d(TAG, "onPlayerStateChanged: playWhenReady=" + (playWhenReady ? "true" : "false")
                + ", playbackState=" + playbackState);

        // ENDED, IDLE and any unknown value share the default branch and become PAUSED. READY
        // becomes PLAYING only when playWhenReady is set, so READY with false gives PAUSED.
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

        // The listener hears every callback, even when the mapped state is the same as before.
        if (listener != null){
            listener.onPlayerStateChanged(state);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Log.d(TAG, "onPlayerError: " + error.toString());

        if (listener != null){
            listener.onPlayerError(error);
        }
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        if (listener != null) {
            listener.onAudioSessionId(audioSessionId);
        }
    }

    @Override
    public void onMetadata(Metadata metadata) {
        int metaDataCount = metadata.length();

        for (int i = 0; i < metaDataCount; ++i) {
            Metadata.Entry metaData = metadata.get(i);
            String songMetadata = null;
            if (metaData instanceof TextInformationFrame) {
                TextInformationFrame textInformationFrame = (TextInformationFrame) metaData;
                // Only the ID3 title frame is read; other ID3 frames leave songMetadata null and
                // are skipped.
                if (textInformationFrame.id.equals("TIT2")) {
                    songMetadata = textInformationFrame.value;
                }
            }
            else if (metaData instanceof IcyInfo) {
                songMetadata = ((IcyInfo) metaData).title;

            }

            if (!TextUtils.isEmpty(songMetadata)) {
                // Splits on a hyphen with one space on each side. "Artist - Song" gives title
                // "Song" and artist "Artist", while "A - B - C" gives title B and artist A and
                // drops C. Text with no such separator goes out whole as the title with a null
                // artist.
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

    public interface MediaPlayerWrapperListener {

        public void onPlayerError(Exception error);

        public void onPlayerStateChanged(PlayerState state);

        public void onPlayerMetadataReceived(String songTitle, String songArtist);

        public void onAudioSessionId(int audioSessionId);
    }
}
