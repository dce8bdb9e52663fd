// Stand-in for ExoPlayer 2 (not served), with only the members that the player wrappers call.
// It decodes no audio, but it loads for real: prepare() reads the source's body on a background
// thread and reports states, ICY stream titles and errors to its listeners on the main looper.
// As in ExoPlayer 2, the audio session id is unset (0) until the audio track exists, here at the
// first data; audio listeners are then told the id.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

public class SimpleExoPlayer implements Player {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");
    /** An ICY metadata block is at most 255 * 16 bytes, so a title never spans more than this. */
    private static final int MAX_METADATA_LENGTH = 255 * 16;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<MetadataOutput> metadataOutputs = new CopyOnWriteArrayList<>();
    private final List<AudioListener> audioListeners = new CopyOnWriteArrayList<>();
    private final int trackAudioSessionId;
    private int audioSessionId;
    private float volume = 1f;
    private boolean playWhenReady;
    private volatile boolean loading;
    private Call call;

    private SimpleExoPlayer(Context context) {
        trackAudioSessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addAudioListener(AudioListener listener) {
        audioListeners.add(listener);
    }

    public void addMetadataOutput(MetadataOutput output) {
        metadataOutputs.add(output);
    }

    public void prepare(ProgressiveMediaSource mediaSource) {
        cancelLoading();
        Call loadCall = mediaSource.getDataSourceFactory().newCall(mediaSource.getUri());
        call = loadCall;
        loading = true;
        post(loadCall, () -> notifyState(STATE_BUFFERING));
        new Thread(() -> load(loadCall), "SimpleExoPlayer:Loader").start();
    }

    private void load(Call loadCall) {
        try (Response response = loadCall.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Response code: " + response.code());
            }
            InputStream body = response.body().byteStream();
            byte[] buffer = new byte[8192];
            StringBuilder pending = new StringBuilder();
            boolean ready = false;
            int read;
            while ((read = body.read(buffer)) != -1) {
                if (!ready) {
                    ready = true;
                    post(loadCall, this::onAudioTrackReady);
                }
                pending.append(new String(buffer, 0, read, StandardCharsets.ISO_8859_1));
                Matcher matcher = STREAM_TITLE.matcher(pending);
                int consumed = 0;
                while (matcher.find()) {
                    String title = new String(matcher.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    post(loadCall, () -> notifyMetadata(new Metadata(new IcyInfo(title))));
                    consumed = matcher.end();
                }
                pending.delete(0, Math.max(consumed, pending.length() - MAX_METADATA_LENGTH));
            }
            post(loadCall, () -> {
                loading = false;
                notifyState(STATE_ENDED);
            });
        } catch (IOException e) {
            post(loadCall, () -> {
                loading = false;
                notifyState(STATE_IDLE);
                ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            });
        }
    }

    /** Runs on the main looper, unless the load was stopped or replaced in the meantime. */
    private void post(Call loadCall, Runnable runnable) {
        mainHandler.post(() -> {
            if (call == loadCall) {
                runnable.run();
            }
        });
    }

    private void onAudioTrackReady() {
        if (audioSessionId == 0) {
            audioSessionId = trackAudioSessionId;
            for (AudioListener listener : audioListeners) {
                listener.onAudioSessionId(audioSessionId);
            }
        }
        notifyState(STATE_READY);
    }

    private void notifyState(int playbackState) {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void notifyMetadata(Metadata metadata) {
        for (MetadataOutput output : metadataOutputs) {
            output.onMetadata(metadata);
        }
    }

    private void cancelLoading() {
        if (call != null) {
            call.cancel();
            call = null;
        }
        loading = false;
    }

    /**
     * In ExoPlayer 2, a change of playWhenReady is reported to listeners through
     * onPlayerStateChanged; this stub only stores the flag, and listeners see it with the next
     * state report.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isLoading() {
        return loading;
    }

    public void stop() {
        cancelLoading();
        notifyState(STATE_IDLE);
    }

    public void release() {
        cancelLoading();
        listeners.clear();
        metadataOutputs.clear();
        audioListeners.clear();
    }

    /**
     * ExoPlayer 2 constrains the volume to between 0 and 1; this stub stores any value as given,
     * and getVolume returns it unchanged.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer(context);
        }
    }
}
