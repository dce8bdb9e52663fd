/*
 * Plays a scripted session and prints it rather than checking it. The only way it fails is an
 * exception or a waitFor timeout. Each call prints its channel, method, arguments and reply.
 * printReceived then prints the calls Dart got since the last print and empties that list. The
 * session runs in order: splash, then the audio player against a local MockWebServer that serves a
 * stream title followed by silence, then instreamatic.
 */
package ru.pelsavia.app;

import static org.robolectric.Shadows.shadowOf;
import static ru.pelsavia.app.AppHarness.args;

import android.os.Looper;
import android.view.ViewGroup;

import com.example.instreamatic.InstreamaticPlugin;
import com.synonex.audio_stream_player.AudioStreamPlayerPlugin;
import com.synonex.flutterplugin.splashscreen.splash_screen.SplashScreenPlugin;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, under Robolectric, and plays a short Dart-side session over its
 * channels, printing what Dart receives. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSession {

    private static void print(String line) {
        System.out.println("[session] " + line);
    }

    private static String describe(DartExecutor.Reply reply) {
        // notImplemented is checked first; otherwise a set errorCode means an error, and anything
        // else is a success with its result.
        if (reply.notImplemented) {
            return "not implemented";
        }
        return reply.errorCode != null ? "error " + reply.errorCode + ": " + reply.errorMessage : "success " + reply.result;
    }

    private static void call(AppHarness app, String channel, String method, Object arguments) {
        print(channel + "." + method + "(" + arguments + ") -> " + describe(app.call(channel, method, arguments)));
    }

    private static void printReceived(AppHarness app, String channel) {
        for (MethodCall call : app.dart.callsToDart(channel)) {
            print("  Dart received " + channel + "." + call.method + "(" + call.arguments + ")");
        }
        // Clearing the executor's recorded list means the next print shows only calls made after
        // this one.
        app.dart.callsToDart(channel).clear();
    }

    @Test
    public void run() throws Exception {
        AppHarness app = AppHarness.start();
        ViewGroup root = (ViewGroup) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        // The root holds Flutter's view at index 0 and the splash above it, so one fewer than the
        // child count counts the views over Flutter.
        print("MainActivity started; views over Flutter's surface: " + (root.getChildCount() - 1) + " (the splash)");
        PluginRegistry plugins = app.activity.getFlutterEngine().getPlugins();
        print("engine plugins: " + plugins.get(AudioStreamPlayerPlugin.class) + ", "
                + plugins.get(InstreamaticPlugin.class) + ", " + plugins.get(SplashScreenPlugin.class));

        call(app, "splash_screen", "reveal", null);
        // Advances the main looper clock by a second so that delayed work posted by reveal runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Prints true while the splash view is still attached.
        print("splash shown after reveal: " + (root.getChildCount() > 1));
        // An unknown method shows how the channel answers a call it does not handle.
        call(app, "splash_screen", "unknown", null);

        MockWebServer server = new MockWebServer();
        // The body starts with one ICY-style StreamTitle block, which the player's loader matches,
        // and then 128 KiB of zero bytes.
        Buffer stream = new Buffer().writeUtf8("StreamTitle='Some Artist - Some Title';").write(new byte[128 * 1024]);
        // Throttled to 4096 bytes every 50 ms, the 131,072 zero bytes alone take 32 chunks, about
        // 1.6 seconds. The stream is therefore still arriving while the later calls run.
        server.enqueue(new MockResponse().setBody(stream).throttleBody(4096, 50, TimeUnit.MILLISECONDS));
        server.start();
        try {
            // Play is called before the service exists and before any URL is set, to show the
            // reply in that state.
            call(app, "audio_stream_player", "play", null);
            // Must come before bindToService, or the bind would find no service binder.
            AppHarness.createPlayerService();
            call(app, "audio_stream_player", "bindToService", null);
            printReceived(app, "audio_stream_player");
            // A second bindToService shows the reply when already bound.
            call(app, "audio_stream_player", "bindToService", null);
            String url = server.url("/radio").toString();
            call(app, "audio_stream_player", "setUrl", args("url", url));
            call(app, "audio_stream_player", "play", null);
            // The metadata comes from the loader thread through the main looper, so it is polled
            // for instead of being read after a single idle.
            AppHarness.waitFor(() -> app.received("audio_stream_player", "onPlayerMetadataReceived").size() > 0);
            printReceived(app, "audio_stream_player");
            call(app, "audio_stream_player", "getPlayerState", null);
            call(app, "audio_stream_player", "isPlaying", null);
            call(app, "audio_stream_player", "pause", null);
            printReceived(app, "audio_stream_player");
        } finally {
            // The server is shut down even when a call in the block throws.
            server.shutdown();
        }

        call(app, "instreamatic", "initAdman", args("region", 2, "siteId", 1249));
        call(app, "instreamatic", "prepareWithType", args("admanType", 6));
        printReceived(app, "instreamatic");
        call(app, "instreamatic", "getCurrentAd", null);
    }
}
