/*
 * Robolectric tests that drive AudioStreamPlayerPlugin over its method channel against a
 * PlayerService created through AppHarness. A MockWebServer serves the stream. A test binds, sets
 * a URL and plays, then checks what the plugin sent back to Dart: states, metadata, errors, and
 * next or previous taps. Alongside this, tests read service internals by reflection: the media
 * session, the player controller and its equalizer, the foreground notification and the background
 * engine. Playback checks use waitFor or idle the main looper, because loading and focus changes
 * complete asynchronously.
 */
package com.synonex.audio_stream_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelsavia.app.AppHarness.args;
import static ru.pelsavia.app.AppHarness.idle;
import static ru.pelsavia.app.AppHarness.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.synonex.audio_stream_player.player.MediaPlayerWrapper;
import com.synonex.audio_stream_player.player.MediaPlayerWrapperDefault;
import com.synonex.audio_stream_player.player.PlayerController;
import com.synonex.audio_stream_player.service.PlayerService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ru.pelsavia.app.AppHarness;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionServiceShadows.Session.class, MediaSessionServiceShadows.Controller.class})
public class AudioStreamPlayerPluginTest {
    private static final String CHANNEL = "audio_stream_player";

    // JUnit makes a new instance per test, so each test gets its own server, started in setUp and
    // shut down afterwards.
    private final MockWebServer server = new MockWebServer();
    private AppHarness app;
    private PlayerService service;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only /radio serves audio; any other path gets 404, which the error test relies
                // on.
                if (!request.getPath().equals("/radio")) {
                    return new MockResponse().setResponseCode(404);
                }
                // An ICY stream: a title, then audio bytes for a few seconds.
                Buffer body = new Buffer().writeUtf8("StreamTitle='Artist - Title';").write(new byte[256 * 1024]);
                // 256 KiB sent 4096 bytes every 50 ms takes 64 chunks, about 3.2 seconds, so the
                // stream is still arriving while a test asserts.
                return new MockResponse().setBody(body).throttleBody(4096, 50, TimeUnit.MILLISECONDS);
            }
        });
        server.start();
        app = AppHarness.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        return app.call(CHANNEL, method, arguments);
    }

    private void bind() {
        // The service must exist before bindToService. The bind answer is ignored, since even then
        // the first bind answers false.
        service = AppHarness.createPlayerService().get();
        call("bindToService", null);
    }

    private List<Object> states() {
        return app.received(CHANNEL, "onPlayerStateChanged");
    }

    private void playStream() {
        bind();
        call("setUrl", args("url", server.url("/radio").toString()));
        call("play", null);
        // Returns only once Dart has been told PLAYING, so callers start from a playing stream.
        waitFor(() -> states().contains("PLAYING"));
    }

    private Object lastState() {
        return states().get(states().size() - 1);
    }

    private int sessionState() {
        // The service's session is private; its playback state code is read through the session's
        // own controller.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        return session.getController().getPlaybackState().getState();
    }

    private Notification postedNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its media notification under id 404.
        return shadowOf(manager).getNotification(404);
    }

    @Test
    public void bindToServiceAnswersFalseThenConnectsAndAnswersTrueOnceBound() {
        // Before binding, play errors with SERVICE_NOT_BINDED, getPlayerState still answers
        // PAUSED, and seek is not implemented.
        assertEquals("SERVICE_NOT_BINDED", call("play", null).errorCode);
        assertEquals("PAUSED", call("getPlayerState", null).result);
        assertTrue(call("seek", null).notImplemented);

        PlayerService created = AppHarness.createPlayerService().get();
        // With the service already created, the first bind answers false. Dart then receives
        // onServiceConnected, the current metadata and the state PAUSED, in that order; only a
        // later bind answers true.
        assertEquals(false, call("bindToService", null).result);

        assertEquals(Arrays.asList("onServiceConnected", "onPlayerMetadataReceived", "onPlayerStateChanged"),
                app.methodsReceived(CHANNEL));
        assertEquals(Arrays.asList("PAUSED"), states());
        assertEquals(true, call("bindToService", null).result);
        // Destroying the service clears isServiceRunning.
        created.onDestroy();
        assertFalse(PlayerService.isServiceRunning());
    }

    @Test
    public void playAndPauseReportTheirStatesWithAForegroundMediaNotification() {
        playStream();

        // LinkedHashSet drops repeated states but keeps first-seen order, so repeats during
        // loading still compare equal.
        assertEquals(Arrays.asList("PAUSED", "LOADING", "PLAYING"), new ArrayList<>(new LinkedHashSet<>(states())));
        assertEquals(true, call("isPlaying", null).result);
        assertEquals("PLAYING", call("getPlayerState", null).result);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
        // While playing, the service stays in the foreground. With next and previous off by
        // default, its notification's first action is Pause.
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals("Pause", shadowOf(service).getLastForegroundNotification().actions[0].title);

        call("pause", null);
        assertEquals("PAUSED", lastState());
        assertEquals(false, call("isPlaying", null).result);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void streamTitleReachesDartAsTitleAndArtist() {
        playStream();
        // Entry 0 is the metadata sent on binding; the stream title arrives as the second entry.
        waitFor(() -> app.received(CHANNEL, "onPlayerMetadataReceived").size() > 1);

        Object metadata = app.received(CHANNEL, "onPlayerMetadataReceived").get(1);
        // "Artist - Title" is split at the dash into artist and title.
        assertEquals(args("title", "Title", "artist", "Artist"), metadata);

        // A later binding is told the current title in the same order.
        service.notifyPluginAboutCurrentStateAndMetadata();
        List<Object> received = app.received(CHANNEL, "onPlayerMetadataReceived");
        assertEquals(metadata, received.get(received.size() - 1));
    }

    @Test
    public void id3TitleFramesAndTitlesWithoutArtistReachDart() {
        bind();
        // A fresh MediaPlayerWrapper around the service's player gets the metadata directly, with
        // no stream loaded.
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper(app.activity, ReflectionHelpers.getField(service, "player"));
        wrapper.onMetadata(new Metadata(new TextInformationFrame("TPE1", "Ignored"),
                new TextInformationFrame("TIT2", "Artist - Title"), new IcyInfo("Only A Title")));

        List<Object> received = app.received(CHANNEL, "onPlayerMetadataReceived");
        // Three entries: the one from binding, then one from the TIT2 frame and one from the ICY
        // info; the TPE1 frame adds nothing.
        assertEquals(3, received.size());
        assertEquals(args("title", "Title", "artist", "Artist"), received.get(1));
        // A title with no dash gives the whole text as the title and a null artist.
        assertEquals(args("title", "Only A Title", "artist", null), received.get(2));
    }

    @Test
    public void failingStreamReachesDartAsPlayerError() {
        bind();
        call("setUrl", args("url", server.url("/missing").toString()));
        call("play", null);

        waitFor(() -> !app.received(CHANNEL, "onPlayerError").isEmpty());
        // The server's 404 reaches Dart in the error text, and the state falls back to PAUSED.
        assertTrue(((String) app.received(CHANNEL, "onPlayerError").get(0)).contains("404"));
        assertEquals("PAUSED", lastState());
    }

    @Test
    public void m3u8UrlPlaysThroughMediaPlayer() {
        String url = "http://localhost/live/playlist.m3u8";
        // The m3u8 URL plays through the platform MediaPlayer. Robolectric's shadow only prepares
        // it for a registered data source, here 60 seconds long with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 100));
        bind();
        call("setUrl", args("url", url));
        call("play", null);
        call("pause", null);
        // Three seconds of main-looper time lets the 100 ms preparation finish; the pause sent
        // before it leaves the player stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(false, call("isPlaying", null).result);

        call("play", null);
        // PlayerController's player field holds the wrapper in use, and that wrapper's mediaPlayer
        // is the shadowed platform player.
        Object wrapper = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "player"), "player");
        shadowOf((MediaPlayer) ReflectionHelpers.getField(wrapper, "mediaPlayer")).invokeErrorListener(1, -1004);
        // A player error is reported to Dart as PAUSED.
        assertEquals("PAUSED", lastState());

        call("play", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The wrapper in use is MediaPlayerWrapperDefault, and playing again after the error
        // brings the state back to PLAYING.
        assertTrue(wrapper instanceof MediaPlayerWrapperDefault);
        assertEquals("PLAYING", lastState());
        assertEquals(true, call("isPlaying", null).result);
        assertEquals(0, server.getRequestCount());
    }

    /** Brings the session to PAUSED, so that its notification is posted, without loading a stream. */
    private void bindPaused() {
        bind();
        call("setUrl", args("url", "http://localhost/radio"));
        call("pause", null);
    }

    @Test
    public void systemMediaMetadataGoesIntoTheSessionAndTheNotification() {
        bindPaused();
        // A 4x4 bitmap compressed to PNG becomes the coverBytes that end up as the session's art
        // bitmap.
        Bitmap cover = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream coverBytes = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, coverBytes);

        assertEquals(true, call("setSystemMediaMetadata",
                args("album", "Album", "artist", "Artist", "title", "Title", "coverBytes", coverBytes.toByteArray())).result);

        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        MediaMetadataCompat metadata = session.getController().getMetadata();
        assertEquals("Album", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals("Artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Title", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertNotNull(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART));
        Notification notification = postedNotification();
        // The notification's title and text come from the session metadata's description, here its
        // title and artist.
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void nextAndPreviousAddTheirActionsAndReachDart() throws Exception {
        bindPaused();
        // By default the paused notification has a single action.
        assertEquals(1, postedNotification().actions.length);

        call("setPlayNextActionEnabled", args("enabled", true));
        call("setPlayPreviousActionEnabled", args("enabled", true));
        Notification notification = postedNotification();
        // Each enable call rebuilds the notification, with actions in add order: previous, play,
        // next.
        assertEquals(Arrays.asList("Previous", "Play", "Next"), Arrays.asList(
                notification.actions[0].title.toString(), notification.actions[1].title.toString(),
                notification.actions[2].title.toString()));

        // The actions go, as media buttons, through MediaButtonReceiver to the service's session.
        tap(notification.actions[2]);
        tap(notification.actions[0]);
        assertEquals(1, app.received(CHANNEL, "onPlayNext").size());
        assertEquals(1, app.received(CHANNEL, "onPlayPrevious").size());
    }

    private void tap(Notification.Action action) throws Exception {
        // Sending the pending intent makes MediaButtonReceiver start the service with the key.
        // Robolectric only records started services, so the last one is delivered to
        // onStartCommand by hand.
        action.actionIntent.send();
        idle();
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent forwarded = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, forwarded.getAction());
        service.onStartCommand(forwarded, 0, 1);
        idle();
    }

    @Test
    public void equalizerParamsBandValuesAndEnabling() {
        bind();
        Map<?, ?> params = (Map<?, ?>) call("getEQParams", null).result;
        // numberOfBands arrives as a short, the type the platform Equalizer uses for band counts.
        assertEquals((short) 5, params.get("numberOfBands"));
        assertEquals(5, ((List<?>) params.get("bands")).size());
        assertTrue(params.containsKey("lowestBandGain") && params.containsKey("highestBandGain"));

        // Values are given in decibels and stored as millibels: 1.5 becomes 150 and -2.0 becomes
        // -200. Only the first two bands are given.
        call("setEQBandValues", args("bandValues", new ArrayList<>(Arrays.asList(1.5, -2.0))));
        Equalizer equalizer = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "player"), "eq");
        assertEquals(150, equalizer.getBandLevel((short) 0));
        assertEquals(-200, equalizer.getBandLevel((short) 1));

        // The equalizer starts disabled after binding.
        assertEquals(false, call("isEQEnabled", null).result);
        call("setEQEnabled", args("enabled", true));
        assertEquals(true, call("isEQEnabled", null).result);
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE));
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // The listener of the service's most recent focus request, so each call sees the current
        // one.
        return audio().getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    }

    @Test
    public void deniedAudioFocusIsAskedForAgain() {
        bind();
        call("setUrl", args("url", server.url("/radio").toString()));
        // Focus is denied, so neither of the two plays starts playback.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        call("play", null);
        call("play", null);
        assertEquals(false, call("isPlaying", null).result);
    }

    @Test
    public void audioFocusChangesPauseDuckResumeAndStop() {
        playStream();
        PlayerController player = ReflectionHelpers.getField(service, "player");

        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.2, and regaining focus restores 1.0.
        assertEquals(0.2f, player.getVolume(), 0.001f);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0.001f);

        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss pauses, and regaining focus resumes playback without a play call.
        assertEquals("PAUSED", lastState());
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> "PLAYING".equals(lastState()));

        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss stops playback, sets the session to STOPPED and makes the service stop
        // itself.
        assertEquals(false, call("isPlaying", null).result);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void becomingNoisyPausesAndMediaButtonsReachTheSession() {
        playStream();
        // The becoming-noisy broadcast, sent when audio output is about to switch to the speaker,
        // pauses playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals("PAUSED", lastState());
        assertEquals(false, call("isPlaying", null).result);

        for (int keyCode : new int[]{KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY}) {
            // Media keys go through onStartCommand to the session; after stop then play, the
            // session is still active.
            service.onStartCommand(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)), 0, 1);
            idle();
        }
        assertTrue(((MediaSessionCompat) ReflectionHelpers.getField(service, "mediaSession")).isActive());
    }

    @Test
    public void storedBackgroundCallbackRunsInABackgroundEngineWhenTheServiceStarts() {
        // The callback handle is stored before any service exists. Binding starts the service,
        // whose background executor runs an engine on that handle.
        assertEquals(true, call("setAndroidBackgroundServiceCallback", 1234L).result);
        bind();

        FlutterEngine engine = ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "flutterBackgroundExecutor"), "backgroundFlutterEngine");
        assertEquals(1234L, engine.getDartExecutor().getExecutedCallback().callbackHandle.handle);
    }
}
