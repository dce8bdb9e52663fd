/*
 * Checks what happens when the app starts. The application's onCreate activates AppMetrica and
 * then registers exactly one push controller, a Firebase one. MainActivity puts a splash over
 * Flutter's view and registers the three plugins. The splash channel's reveal removes the splash
 * after its fade. A reveal that comes before the transition lets the transition finish at once.
 */
package ru.pelsavia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.example.instreamatic.InstreamaticPlugin;
import com.synonex.audio_stream_player.AudioStreamPlayerPlugin;
import com.synonex.flutterplugin.splashscreen.splash_screen.CustomSplashScreen;
import com.synonex.flutterplugin.splashscreen.splash_screen.SplashScreenPlugin;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.push.YandexMetricaPush;
import com.yandex.metrica.push.common.core.PushServiceController;

import io.flutter.embedding.android.SplashScreen;
import io.flutter.embedding.engine.plugins.PluginRegistry;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationActivatesAppMetricaBeforeStartingPushWithFirebase() {
        // Application here is the app's own class in this package, not android.app.Application.
        Application application = (Application) RuntimeEnvironment.getApplication();
        // Push refuses to start before AppMetrica is active, so a swapped order fails here.
        ReflectionHelpers.setStaticField(YandexMetrica.class, "activatedConfig", null);
        // onCreate is called directly, after the config was cleared, so the activation checked
        // below comes from this call alone.
        application.onCreate();

        assertEquals("YOUR_APPMETRICA_API_KEY", YandexMetrica.getActivatedConfig().apiKey);
        Map<PushServiceController, Boolean> registrations = YandexMetricaPush.getRegistrations();
        // Exactly one push controller is registered, and the next lines expect it to be the
        // Firebase one.
        assertEquals(1, registrations.size());
        PushServiceController controller = registrations.keySet().iterator().next();
        assertEquals("firebase", controller.getTitle());
        assertFalse(registrations.get(controller));
    }

    @Test
    public void mainActivityShowsTheSplashOverFlutterWithThePluginsRegistered() {
        AppHarness app = AppHarness.start();

        ViewGroup root = (ViewGroup) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);
        // Index 0 is Flutter's view and index 1 is the splash laid over it.
        assertEquals(2, root.getChildCount());
        FrameLayout splash = (FrameLayout) root.getChildAt(1);
        assertTrue(splash.getBackground() instanceof BitmapDrawable);
        ImageView overlay = (ImageView) splash.getChildAt(0);
        assertNotNull(overlay.getDrawable());
        // The splash has a bitmap background and an image centred in a child ImageView.
        assertEquals(android.view.Gravity.CENTER, ((FrameLayout.LayoutParams) overlay.getLayoutParams()).gravity);

        PluginRegistry plugins = app.activity.getFlutterEngine().getPlugins();
        assertNotNull(plugins.get(AudioStreamPlayerPlugin.class));
        assertNotNull(plugins.get(InstreamaticPlugin.class));
        assertNotNull(plugins.get(SplashScreenPlugin.class));

        // Without "reveal" the splash stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Five seconds of looper time pass with the splash still in place, so only reveal removes
        // it.
        assertEquals(2, root.getChildCount());
    }

    @Test
    public void revealRemovesTheSplashAndAnswersTrue() {
        AppHarness app = AppHarness.start();
        ViewGroup root = (ViewGroup) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(true, app.call("splash_screen", "reveal", null).result);
        // Idling for the fade duration plus a 100 ms margin lets the removal at the end of the
        // fade run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CustomSplashScreen.FADE_DURATION_MS + 100));
        assertEquals(1, root.getChildCount());

        // hide is not a method the splash channel handles.
        assertTrue(app.call("splash_screen", "hide", null).notImplemented);
    }

    @Test
    public void revealBeforeTheTransitionLetsItFinishAtOnce() {
        SplashScreen splash = CustomSplashScreen.create(new BitmapDrawable(), new BitmapDrawable());
        // reveal is static and is called before transitionToFlutter, so the transition must
        // complete at once.
        CustomSplashScreen.reveal();
        boolean[] completed = new boolean[1];
        splash.transitionToFlutter(() -> completed[0] = true);
        // No looper is run between the two calls, so the callback must have run inside
        // transitionToFlutter.
        assertTrue(completed[0]);
    }
}
