/*
 * Stands between the app and a player wrapper. setUrl picks the MediaPlayer-based wrapper for URLs
 * containing m3u8 and the ExoPlayer one otherwise, and transport calls go to whichever is current.
 * It also owns an Equalizer that is recreated on every audio session the wrapper reports, carrying
 * its settings across, and re-enabled when playback reaches PLAYING if the caller asked for it.
 * Wrapper callbacks are relayed to the controller's own listener, and the latest title and artist
 * are cached until the next play.
 */
package com.synonex.audio_stream_player.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerController implements MediaPlayerWrapper.MediaPlayerWrapperListener {

    private Context context;

    private PlayerControllerListener listener;

    private MediaPlayerWrapper player;

    private Equalizer eq;

    /**
     * The enabled flag last requested, kept because a replacement Equalizer does not carry it
     * over.
     */
    private boolean eqEnabled;

    private String currentSongTitle;

    private String currentSongArtist;

    public PlayerController(Context context, PlayerControllerListener listener){

        this.context = context;
        this.listener = listener;

        // On Lollipop and later, a placeholder Equalizer is bound to a newly generated session so
        // its parameters can be read before anything plays. If creation fails, eq stays null and
        // the EQ methods fall back to their null case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            try {
                eq = new Equalizer(0, am.generateAudioSessionId());
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public Map<String, Object> getEQParams(){

        if (eq == null){
            return null;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("numberOfBands", eq.getNumberOfBands());
        // Band levels come in millibels and are divided by 100 into decibels, so a range of -1500
        // to 1500 is reported as -15.0 and 15.0.
        params.put("lowestBandGain", (double)eq.getBandLevelRange()[0] / 100);
        params.put("highestBandGain", (double)eq.getBandLevelRange()[1] / 100);

        List<Integer> bands = new ArrayList<>();
        for(short i=0; i<eq.getNumberOfBands(); i++) {
            // Centre frequencies come in milliHertz; integer division by 1000 gives whole Hertz,
            // so 60000 becomes 60.
            bands.add(eq.getCenterFreq(i) / 1000);
        }

        params.put("bands", bands);
        return params;
    }

    public void setEQBandValues(ArrayList<Double> bands){

        if (eq == null){
            return;
        }

        // Values are decibels, turned back into millibels and truncated by the cast, so 3.5
        // becomes 350 and -2.25 becomes -225. Element i sets band i.
        for(short i=0; i<bands.size(); i++) {
            eq.setBandLevel(i, (short)(bands.get(i) * 100));
        }
    }

    public void setEQEnabled(boolean enabled){
        if (eq == null){
            return;
        }

        eqEnabled = enabled;
        eq.setEnabled(enabled);
    }

    public boolean getEQEnabled(){

        if (eq == null){
            return false;
        }

        return eq.getEnabled();
    }

    public int getAudioSessionId(){
        return player.getAudioSessionId();
    }

    public String getCurrentSongArtist() {
        return currentSongArtist;
    }

    public String getCurrentSongTitle(){
        return currentSongTitle;
    }

    public PlayerState getPlayerState(){
        if (player != null){
            return player.getState();
        }
        return PlayerState.PAUSED;
    }

    public void setVolume(float volume){
        if (player != null){
            player.setVolume(volume);
        }
    }

    public float getVolume(){
        if (player != null){
            return player.getVolume();
        }
        return 0;
    }

    /**
     * The old wrapper is released before the new one is made, and the new one only stores the URL
     * without starting. The match ignores case and is a substring test, so ".../live.M3U8?x=1"
     * picks MediaPlayerWrapperDefault. url must not be null.
     */
    public void setUrl(String url){

        if (player != null){
            player.release();
            player = null;
        }

        if (url.toLowerCase().contains("m3u8")) {
            player = new MediaPlayerWrapperDefault(context, this);
        }
        else {
            player = new MediaPlayerWrapper(context, this);
        }

        player.setMediaUrl(url);
    }

    public void play(){
        if (player != null){
            player.play();
        }
        // Clears the cached title and artist even when no wrapper exists yet.
        onPlay();
    }

    public void pause(){
        if (player != null){
            player.pause();
        }
    }

    public void playNext(){
        if (listener != null){
            listener.onPlayNext();
        }
    }

    public void playPrevious(){
        if (listener != null){
            listener.onPlayPrevious();
        }
    }

    public boolean isPlaying(){
        return player != null && player.isPlaying();
    }

    public void release(){
        if (player != null){
            player.release();
        }
        if (eq != null){
            eq.release();
            eq = null;
        }
    }

    private void onPlay(){
        currentSongTitle = null;
        currentSongArtist = null;
    }

    @Override
    public void onPlayerError(Exception error) {
        if (listener != null){
            listener.onPlayerError(error);
        }
    }

    @Override
    public void onPlayerStateChanged(PlayerState state) {

        Log.d("PLAYER", state.name());

        if (state == PlayerState.PLAYING) {
            // A newly created Equalizer starts disabled, so the requested flag is re-applied here
            // once audio is playing.
            if (eq != null && eqEnabled && !getEQEnabled()) {
                eq.setEnabled(true);
            }
        }

        if (listener != null){
            listener.onPlaybackStateChanged(state);
        }
    }

    @Override
    public void onPlayerMetadataReceived(String songTitle, String artistName) {
        if (listener != null){
            listener.onPlayerMetadataReceived(songTitle, artistName);
        }
        // Cached after forwarding, so the getters still return the previous values while the
        // listener runs.
        currentSongTitle = songTitle;
        currentSongArtist = artistName;
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        Log.d("PLAYER", "onAudioSessionId: " + audioSessionId);

        // Copies the old equalizer's settings, releases it and builds a new one on the reported
        // session with those settings. A failure in either step is printed and does not stop the
        // other.
        Equalizer.Settings settings = null;

        try {
            if (eq != null) {
                settings = eq.getProperties();
                eq.release();
                eq = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            eq = new Equalizer(0, audioSessionId);
            if (settings != null) {
                eq.setProperties(settings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PlayerControllerListener {
        public void onPlayNext();
        public void onPlayPrevious();
        public void onPlaybackStateChanged(PlayerState state);
        public void onPlayerError(Exception error);
        public void onPlayerMetadataReceived(String title, String artist);
    }
}
