/*
 * Runs audio playback as an Android service that owns a PlayerController and mirrors its state
 * into a MediaSessionCompat and a notification. Clients bind through PlayerServiceBinder and call
 * the public controls. Media buttons reach the session through onStartCommand, and the session
 * callbacks handle them. The start, resume, pause and stop paths share the wake lock, the
 * becoming-noisy receiver, the audio-focus flag and currentPlayerState. Each change of state runs
 * through setCurrentPlayerState, which decides whether the service stays in the foreground.
 * Controller events go through one internal listener, which passes them on to every registered
 * listener and maps them to session playback states.
 */
package com.synonex.audio_stream_player.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import com.synonex.audio_stream_player.FlutterBackgroundExecutor;
import com.synonex.audio_stream_player.player.PlayerController;
import com.synonex.audio_stream_player.player.PlayerState;
import com.synonex.audio_stream_player.util.NotificationUtility;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Everything the public methods use (player, mediaSession, wakeLock, audioManager) is created in
 * onCreate, so no control may be called before the service is created.
 */
public final class PlayerService extends Service {

    private static final String TAG = PlayerService.class.getSimpleName();
    /**
     * Volume used while ducking. Ducking only ever lowers the volume: 0.8 becomes 0.2, while 0.1
     * stays as it is.
     */
    private static final float DUCK_VOLUME_LEVEL = 0.2f;

    /**
     * One id serves both startForeground and the paused notify call, so the paused notification
     * replaces the foreground one instead of adding a second.
     */
    private final int NOTIFICATION_ID = 404;
    /**
     * The channel is created in onCreate only on API 26+. getNotification always passes this same
     * id.
     */
    private final String NOTIFICATION_DEFAULT_CHANNEL_ID = "radio_playback_channel";

    /**
     * Static, so it is shared across the process: it becomes true in onCreate and false in
     * onDestroy.
     */
    private static boolean isServiceRunning = false;

    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;
    private PlayerController player;

    private MediaSessionCompat mediaSession;
    private PowerManager.WakeLock wakeLock;

    private BroadcastReceiver becomingNoisyReceiver;
    /**
     * When true, the next startPlayer ends in the paused state instead of calling play, then
     * clears the flag.
     */
    private boolean pauseImmediatelyAfterPlay;

    private FlutterBackgroundExecutor flutterBackgroundExecutor;
    private final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    /**
     * A single builder is reused for every setPlaybackState call, so the action mask is set once
     * and each call changes only the state, position and speed.
     */
    private final PlaybackStateCompat.Builder stateBuilder = initPlaybackStateBuilder();
    private final MediaSessionCompat.Callback mediaSessionCallback = initMediaSessionCallback();
    /**
     * Field initializers run before onCreate, so this listener already exists when onCreate builds
     * audioFocusRequest around it.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = initOnAudioFocusChangeListener();

    /**
     * Set by minimizeVolume and cleared back to 0 by restoreVolumeIfNeeded.
     */
    private float savedVolumeLevel;
    /**
     * Stays true from a focus request until stopPlayer or a denial. The session's onPlay also
     * reads it to choose between resuming and a full start.
     */
    private boolean audioFocusRequested = false;
    /**
     * The last PlaybackStateCompat value applied. It starts at STATE_NONE, which is the state the
     * first onStartCommand notification is built from.
     */
    private int currentPlayerState = PlaybackStateCompat.STATE_NONE;
    /**
     * Decides whether regaining audio focus resumes playback. It starts true, so a focus gain
     * before any play does nothing.
     */
    private boolean isStoppedByUser = true;

    /**
     * Plain list with no duplicate check: a listener added twice gets every event twice. The
     * notify loops iterate it with for-each, so callbacks must not add or remove listeners while
     * it runs.
     */
    private final List<PlayerController.PlayerControllerListener> listeners = new ArrayList<>();

    /**
     * Read each time a notification is built. Both setters below rebuild the notification at once.
     */
    private boolean playNextActionEnabled = false;
    private boolean playPreviousActionEnabled = false;

    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // Notification channels and AudioFocusRequest both need API 26. Below that,
        // audioFocusRequest stays null and the legacy focus calls are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtility.createNotificationChannel(this, NOTIFICATION_DEFAULT_CHANNEL_ID, "com.synonex.audio_stream_player");
            audioFocusRequest = initAudioFocusRequest();
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mediaSession = new MediaSessionCompat(this, "PlayerService");
        mediaSession.setCallback(mediaSessionCallback);

        // Button broadcasts go to the androidx MediaButtonReceiver. When such an intent starts
        // this service, onStartCommand hands it to the session.
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null, getApplicationContext(), MediaButtonReceiver.class);
        PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(),
                0,
                mediaButtonIntent,
                PendingIntent.FLAG_IMMUTABLE
        );
        mediaSession.setMediaButtonReceiver(mediaButtonPendingIntent);

        // When the launcher class cannot be loaded this is null, and the session gets no activity.
        Class<FlutterActivity> mainActivityClass = getLauncherActivityClass();
        if (mainActivityClass != null) {
            Intent launchIntent = new Intent(getApplicationContext(), mainActivityClass);
            PendingIntent launchPendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    0,
                    launchIntent,
                    PendingIntent.FLAG_IMMUTABLE
            );
            mediaSession.setSessionActivity(launchPendingIntent);
        }

        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is acquired with a
        // timeout in startPlayer and resumePlayer.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "audiostreamplayer:playerservice:wakelock");

        // Created last, so that controller callbacks run against a session and wake lock that
        // already exist.
        player = new PlayerController(this, initPlayerControllerListener());

        isServiceRunning = true;
        flutterBackgroundExecutor = new FlutterBackgroundExecutor(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Each start command, including the one startPlayer triggers through startService, posts
        // the foreground notification built from currentPlayerState.
        startForeground(NOTIFICATION_ID, getNotification(currentPlayerState));
        Log.d(TAG, "startForeground");

        // Intents started by startPlayer carry no media-button action, so only button broadcasts
        // reach the session here. handleIntent also tolerates a null intent on a sticky restart.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        // The default Service result is START_STICKY.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same instance.
        return new PlayerServiceBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first, so isServiceRunning already reports false while teardown runs.
        isServiceRunning = false;
        // stopPlayer releases the wake lock, the receiver and audio focus before the session goes.
        stopPlayer();
        if (mediaSession != null) {
            mediaSession.release();
        }

        // The player is released after the session.
        player.release();
    }

    // region Audio Player Controls

    public void setUrl(String url) {
        player.setUrl(url);
    }

    public void play() {
        startPlayer();
        // Set after startPlayer so that regained focus resumes playback, even when startPlayer has
        // taken its early return on a focus denial.
        isStoppedByUser = false;
    }

    public void pause() {
        pausePlayer();
        // Marks the pause as the user's, so a later AUDIOFOCUS_GAIN does not resume.
        isStoppedByUser = true;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Pushes the current title, artist and state to every listener, for example to bring a newly
     * attached listener up to date.
     */
    public void notifyPluginAboutCurrentStateAndMetadata() {
        notifyPlayerMetadataReceived(player.getCurrentSongTitle(), player.getCurrentSongArtist());
        notifyPlayerStateChanged(player.getPlayerState());
    }

    // region Equalizer controls

    public Map<String, Object> getEQParams() {
        return player.getEQParams();
    }

    public void setEQBandValues(ArrayList<Double> values) {
        player.setEQBandValues(values);
    }

    public void setEQEnabled(boolean isEnabled) {
        player.setEQEnabled(isEnabled);
    }

    public void setPlayNextActionEnabled(boolean enabled) {
        this.playNextActionEnabled = enabled;
        // The refresh reposts the notification only in PLAYING, BUFFERING, CONNECTING or PAUSED.
        // In STOPPED or NONE the new flag shows from the next state change onward.
        refreshNotificationAndForegroundStatus(currentPlayerState);
    }

    public void setPlayPreviousActionEnabled(boolean enabled) {
        this.playPreviousActionEnabled = enabled;
        refreshNotificationAndForegroundStatus(currentPlayerState);
    }

    public boolean getEQEnabled() {
        return player.getEQEnabled();
    }

    // endregion

    // region Inner Methods

    private void startPlayer() {
        // Wake lock, focus, session activation and receiver are set up only when the player is not
        // playing. The BUFFERING state and the play call below run on every call, playing or not.
        if (!player.isPlaying()) {
            // The 600000 ms timeout lets the lock lapse by itself if no pause or stop releases it.
            wakeLock.acquire(10 * 60 * 1000L); /*10 minutes*/

            try {
                // Makes the bound service a started one, so it outlives unbinding and receives
                // onStartCommand. A failure to start, such as a background-start restriction, is
                // only logged.
                startService(new Intent(getApplicationContext(), PlayerService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Focus is requested only once until stopPlayer abandons it or it is denied, so repeated
            // play calls do not stack requests.
            if (!audioFocusRequested) {
                audioFocusRequested = true;

                final int audioFocusResult;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
                } else {
                    audioFocusResult = audioManager.requestAudioFocus(
                            audioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN
                    );
                }

                // When focus is denied the method returns before activating the session or setting
                // BUFFERING; the wake lock goes and the next play asks for focus again.
                if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusRequested = false;
                    wakeLock.release();
                    return;
                }
            }

            // The session is activated only after focus is granted or was already held.
            mediaSession.setActive(true);

            // The null check keeps repeated starts from registering twice. pausePlayer and
            // stopPlayer unregister it and reset the field to null.
            if (becomingNoisyReceiver == null) {
                becomingNoisyReceiver = initBroadcastReceiver();
                registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }
        }

        // Buffering is set with speed 1. The controller's later onPlaybackStateChanged replaces it
        // with PLAYING or PAUSED.
        mediaSession.setPlaybackState(stateBuilder.setState(
                        PlaybackStateCompat.STATE_BUFFERING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .build());
        setCurrentPlayerState(PlaybackStateCompat.STATE_BUFFERING);

        if (pauseImmediatelyAfterPlay) {
            pauseImmediatelyAfterPlay = false;
            pausePlayer();
        } else {
            player.play();
            isStoppedByUser = false;
        }
    }

    private void resumePlayer() {
        // Skips the focus request and session activation, relying on what an earlier startPlayer
        // set up. While already playing it does nothing at all, unlike startPlayer.
        if (!player.isPlaying()) {
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            player.play();

            if (becomingNoisyReceiver == null) {
                becomingNoisyReceiver = initBroadcastReceiver();
                registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            }
            mediaSession.setPlaybackState(stateBuilder.setState(
                            PlaybackStateCompat.STATE_BUFFERING,
                            PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                    .build());
            setCurrentPlayerState(PlaybackStateCompat.STATE_BUFFERING);
        }
    }

    private void pausePlayer() {
        // Wake lock and receiver are released only while playing, but PAUSED is published in every
        // case. Focus is kept, so the session's next onPlay takes the resume path.
        if (player.isPlaying()) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            player.pause();

            if (becomingNoisyReceiver != null) {
                try {
                    // Unregistering a receiver that is not registered throws; the exception is
                    // swallowed, and finally still clears the field so the next start registers
                    // again.
                    unregisterReceiver(becomingNoisyReceiver);
                } catch (Exception e) {

                } finally {
                    becomingNoisyReceiver = null;
                }
            }
        }
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                .build());
        setCurrentPlayerState(PlaybackStateCompat.STATE_PAUSED);
    }

    private void stopPlayer() {
        if (player.isPlaying()) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            player.pause();

            if (becomingNoisyReceiver != null) {
                try {
                    unregisterReceiver(becomingNoisyReceiver);
                } catch (Exception e) {

                } finally {
                    becomingNoisyReceiver = null;
                }
            }
        }

        // Audio focus is abandoned here only, not on pause, which is what lets a paused player be
        // resumed without asking for focus again.
        if (audioFocusRequested) {
            audioFocusRequested = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            } else {
                audioManager.abandonAudioFocus(audioFocusChangeListener);
            }
        }

        mediaSession.setActive(false);
        mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0).build());
        // STOPPED sends refreshNotificationAndForegroundStatus to its default branch, which
        // removes the notification.
        setCurrentPlayerState(PlaybackStateCompat.STATE_STOPPED);

        // Ends the started state; the service stays alive while any client remains bound.
        stopSelf();
    }

    private void playNext() {
        this.player.playNext();
    }

    private void playPrevious() {
        this.player.playPrevious();
    }

    private void minimizeVolume() {
        if (player.getVolume() > DUCK_VOLUME_LEVEL) {
            // Remembers the undamped volume, for example 0.8, before dropping to 0.2.
            savedVolumeLevel = player.getVolume();
            player.setVolume(DUCK_VOLUME_LEVEL);
        }
    }

    private void restoreVolumeIfNeeded() {
        // 0 means no volume was saved by ducking
        if (savedVolumeLevel > 0.0f && savedVolumeLevel != player.getVolume()) {
            // With 0.8 saved and 0.2 current, this sets 0.8 and clears the saved value. If the
            // volume already equals the saved value, the saved value is kept.
            player.setVolume(savedVolumeLevel);
            savedVolumeLevel = 0.0f;
        }
    }

    // endregion

    public PlayerState getPlayerState() {
        return player.getPlayerState();
    }

    private void setCurrentPlayerState(int state) {
        // Only a real change rebuilds the notification: two BUFFERING states in a row refresh it
        // once.
        if (currentPlayerState != state) {
            currentPlayerState = state;
            refreshNotificationAndForegroundStatus(state);
        }
    }

    // endregion

    public void updateMetadata(String album, String artist, String title, Bitmap bitmap) {
        // A null argument leaves the previous value in the reused builder. A new title with a null
        // bitmap therefore keeps the old art.
        if (album != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, album);
        }
        if (artist != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artist);
        }
        if (title != null) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        }
        if (bitmap != null) {
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, bitmap);
            metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap);
        }
        mediaSession.setMetadata(metadataBuilder.build());
        // Rebuilt so the notification shows the new metadata in its current state.
        refreshNotificationAndForegroundStatus(currentPlayerState);
    }

    public void addListener(PlayerController.PlayerControllerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlayerController.PlayerControllerListener listener) {
        listeners.remove(listener);
    }

    private void notifyPlayerMetadataReceived(String songTitle, String songArtist) {
        for (PlayerController.PlayerControllerListener listener : listeners) {
            listener.onPlayerMetadataReceived(songTitle, songArtist);
        }
    }

    private void notifyPlayerStateChanged(PlayerState state) {
        for (PlayerController.PlayerControllerListener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void notifyOnPlayNext() {
        for (PlayerController.PlayerControllerListener listener : listeners) {
            listener.onPlayNext();
        }
    }

    private void notifyOnPlayPrev() {
        for (PlayerController.PlayerControllerListener listener : listeners) {
            listener.onPlayPrevious();
        }
    }

    // region Methods to Initialize

    private PlayerController.PlayerControllerListener initPlayerControllerListener() {
        // Bridges controller events to the service's listeners. State changes are also mirrored
        // into the session.
        return new PlayerController.PlayerControllerListener() {
            @Override
            public void onPlayerMetadataReceived(String songTitle, String songArtist) {
                notifyPlayerMetadataReceived(songTitle, songArtist);
            }

            @Override
            public void onPlayNext() {
                notifyOnPlayNext();
            }

            @Override
            public void onPlayPrevious() {
                notifyOnPlayPrev();
            }

            @Override
            public void onPlaybackStateChanged(PlayerState state) {
                Log.d(TAG, "PlayerController.onPlaybackStateChanged state:" + state);

                notifyPlayerStateChanged(state);

                if (mediaSession != null) {
                    // LOADING maps to BUFFERING, PLAYING maps to PLAYING, and every other
                    // PlayerState maps to PAUSED. All three are published with speed 1.
                    int playbackState = PlaybackStateCompat.STATE_PAUSED;
                    if (state == PlayerState.LOADING) {
                        playbackState = PlaybackStateCompat.STATE_BUFFERING;
                    } else if (state == PlayerState.PLAYING) {
                        playbackState = PlaybackStateCompat.STATE_PLAYING;
                    }
                    mediaSession.setPlaybackState(stateBuilder.setState(playbackState,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                            .build());
                    // A PAUSED state from the controller ends foreground status but keeps the
                    // notification.
                    setCurrentPlayerState(playbackState);
                }
            }

            @Override
            public void onPlayerError(Exception e) {
                // Errors go only to the listeners; the session state is left as it is.
                for (PlayerController.PlayerControllerListener listener : listeners) {
                    listener.onPlayerError(e);
                }
            }
        };
    }

    private MediaSessionCompat.Callback initMediaSessionCallback() {
        return new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // Session play resumes while audio focus is held; after a stop or a denied request
                // it starts over, asking for focus and activating the session.
                if (audioFocusRequested) {
                    resumePlayer();
                } else {
                    startPlayer();
                }
                isStoppedByUser = false;
            }

            @Override
            public void onPause() {
                // The same pause path as the public pause(), and it also counts as a user stop.
                pausePlayer();
                isStoppedByUser = true;
            }

            @Override
            public void onStop() {
                // A full stop gives up focus, so a later onPlay goes through startPlayer again.
                stopPlayer();
                isStoppedByUser = true;
            }

            @Override
            public void onSkipToNext() {
                playNext();
                // Counts as active playback, so regained focus resumes after a skip.
                isStoppedByUser = false;
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious();
                isStoppedByUser = false;
            }
        };
    }

    private BroadcastReceiver initBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This broadcast comes, for example, when headphones are unplugged. The pause
                // counts as the user's, so regaining focus does not resume.
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                    pausePlayer();
                    isStoppedByUser = true;
                }
            }
        };
    }

    private AudioFocusRequest initAudioFocusRequest() {
        // Delayed focus gain is off, so requestAudioFocus returns granted or failed at once, which
        // is the only case startPlayer checks for.
        return new AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(false)
                .setAudioAttributes(initAudioAttributes())
                .build();
    }

    private AudioAttributes initAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    private PlaybackStateCompat.Builder initPlaybackStateBuilder() {
        // Every state built from this builder advertises all six actions, whatever the current
        // state.
        return new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_STOP |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_PAUSE);
    }

    private AudioManager.OnAudioFocusChangeListener initOnAudioFocusChangeListener() {
        // GAIN restores the volume and resumes only when the user has not stopped playback. LOSS
        // stops fully and abandons focus. Ducking lowers the volume. Any other change, such as a
        // transient loss, pauses without setting isStoppedByUser, so a later GAIN resumes.
        return focusChange -> {
            Log.d(TAG, "AudioManager.OnAudioFocusChange focus:" + focusChange);

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    restoreVolumeIfNeeded();
                    if (!isStoppedByUser) {
                        resumePlayer();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    stopPlayer();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    minimizeVolume();
                    break;
                default:
                    pausePlayer();
                    break;
            }
        };
    }

    private void refreshNotificationAndForegroundStatus(int playbackState) {
        // PLAYING, BUFFERING and CONNECTING keep the service in the foreground. PAUSED keeps the
        // notification but drops foreground status. Every other state removes both.
        switch (playbackState) {
            case PlaybackStateCompat.STATE_PLAYING:
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING: {
                startForeground(NOTIFICATION_ID, getNotification(playbackState));
                Log.d(TAG, "startForeground");
                break;
            }
            case PlaybackStateCompat.STATE_PAUSED: {
                // Posted before stopForeground(false), so the paused content replaces the
                // foreground notification under the same id and stays on screen.
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, getNotification(playbackState));
                stopForeground(false);
                Log.d(TAG, "stopForeground removeNotification:false");
                break;
            }
            default: {
                stopForeground(true);
                Log.d(TAG, "stopForeground removeNotification:true");
                break;
            }
        }
    }

    private Notification getNotification(int playbackState) {
        // The next and previous flags are read at the moment the notification is built.
        return NotificationUtility.createNotification(this, mediaSession, playbackState, NOTIFICATION_DEFAULT_CHANNEL_ID, this.playNextActionEnabled, this.playPreviousActionEnabled);
    }

    // endregion

    @SuppressWarnings("unchecked")
    private Class<FlutterActivity> getLauncherActivityClass() {
        // Looks up the launcher activity from the package manager and loads it by class name. The
        // cast is unchecked, and a ClassNotFoundException leads to a null return.
        try {
            String packageName = getPackageName();
            PackageManager packageManager = getPackageManager();
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
            ComponentName componentName = launchIntent.getComponent();
            String className = componentName.getClassName();

            return (Class<FlutterActivity>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    // endregion

    public class PlayerServiceBinder extends Binder {
        public PlayerService getPlayerService() {
            return PlayerService.this;
        }
    }
}
