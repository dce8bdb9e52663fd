/*
 * Drives the app from the Dart side of its Flutter channels. start() launches MainActivity, and
 * call() sends a method call through the engine's DartExecutor and then runs the main looper so
 * the reply is complete. received() and methodsReceived() read back the calls the app made to Dart
 * on a channel. Static helpers create PlayerService so that bindService finds it, build argument
 * maps, and run the main looper, either once or until a condition holds.
 */
package ru.pelsavia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.synonex.audio_stream_player.service.PlayerService;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The app as Robolectric starts it, seen from the Dart side of its channels. */
public final class AppHarness {
    public final MainActivity activity;
    public final DartExecutor dart;

    private AppHarness(MainActivity activity) {
        this.activity = activity;
        // Every channel call goes through this executor of the activity's own engine.
        this.dart = activity.getFlutterEngine().getDartExecutor();
    }

    /** Starts MainActivity; PlayerService's running flag outlives a test, so it is cleared first. */
    public static AppHarness start() {
        ReflectionHelpers.setStaticField(PlayerService.class, "isServiceRunning", false);
        return new AppHarness(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    public DartExecutor.Reply call(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = dart.callFromDart(channel, method, arguments);
        // Running the main looper before returning lets handlers that answer through posted work
        // fill in the reply and record their calls to Dart.
        idle();
        return reply;
    }

    public List<Object> received(String channel, String method) {
        List<Object> arguments = new ArrayList<>();
        // Calls are kept in the order the app made them; AppSession clears this same list after
        // printing it.
        for (MethodCall call : dart.callsToDart(channel)) {
            if (call.method.equals(method)) {
                arguments.add(call.arguments);
            }
        }
        return arguments;
    }

    public List<String> methodsReceived(String channel) {
        List<String> methods = new ArrayList<>();
        for (MethodCall call : dart.callsToDart(channel)) {
            methods.add(call.method);
        }
        return methods;
    }

    /** Creates PlayerService and hands its binder to bindService, as Android does for a bind. */
    public static ServiceController<PlayerService> createPlayerService() {
        Application application = RuntimeEnvironment.getApplication();
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class);
        // Registers the binder for PlayerService's component, so a later bindService for it
        // connects to this instance. It must run before the app binds. The binder is taken before
        // create(), and create() then runs onCreate on the same service object.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayerService.class), controller.get().onBind(new Intent()));
        return controller.create();
    }

    public static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Keys sit at even positions and values at the following odd ones. For example,
        // args("url", u) gives {url=u}. An odd count throws on the last key's missing value, and a
        // key that is not a String fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static void idle() {
        // Runs the tasks due at the current looper time; delayed tasks need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that comes from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time, since the awaited work runs on real
        // threads, not on the looper clock.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws an AssertionError, which ends the loop.
                fail("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
