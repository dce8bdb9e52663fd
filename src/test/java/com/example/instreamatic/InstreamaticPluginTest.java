/*
 * Robolectric tests that drive InstreamaticPlugin over its method channel through AppHarness and
 * check the results on both sides. setUp pulls the plugin's private Adman out of the running
 * engine. Tests can then read the request the calls build, feed ads with receiveAd and dispatch
 * events directly. State changes come back as admanStateDidChange calls to Dart and are read
 * through newStates. newStates clears the channel's recorded calls, so each assertion sees only
 * what the steps since the previous one produced.
 */
package com.example.instreamatic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.pelsavia.app.AppHarness.args;
import static ru.pelsavia.app.AppHarness.idle;

import android.content.Context;

import com.instreamatic.adman.Adman;
import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.Region;
import com.instreamatic.adman.Slot;
import com.instreamatic.adman.Type;
import com.instreamatic.adman.ad.Ad;
import com.instreamatic.adman.event.AdmanEvent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.pelsavia.app.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class InstreamaticPluginTest {
    private static final String CHANNEL = "instreamatic";

    private AppHarness app;
    private Adman adman;

    @Before
    public void setUp() {
        app = AppHarness.start();
        // The plugin instance is the one registered on the activity's engine; its adman field is
        // private, hence reflection.
        adman = ReflectionHelpers.getField(
                app.activity.getFlutterEngine().getPlugins().get(InstreamaticPlugin.class), "adman");
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        return app.call(CHANNEL, method, arguments);
    }

    /** The states Dart has received since the last look. */
    private List<Object> newStates() {
        List<Object> states = new ArrayList<>();
        for (Object arguments : app.received(CHANNEL, "admanStateDidChange")) {
            // Each admanStateDidChange argument is a map with the code under "state".
            states.add(((Map<?, ?>) arguments).get("state"));
        }
        // Clears every recorded call on the channel, not only state changes.
        app.dart.callsToDart(CHANNEL).clear();
        return states;
    }

    /**
     * An ad with id ad-1, one click URL with two tracking URLs, and one 300x250 companion. The
     * isClickable extension is left out when the argument is null.
     */
    private static Ad ad(String isClickable) {
        Map<String, Ad.Extension> extensions = new HashMap<>();
        if (isClickable != null) {
            extensions.put("isClickable", new Ad.Extension(isClickable));
        }
        return new Ad("ad-1", extensions,
                new Ad.VideoClicks("https://example.com/click", Arrays.asList("https://example.com/track1", "https://example.com/track2")),
                Collections.singletonList(new Ad.CompanionAd(300, 250, "https://example.com/banner.png", "https://example.com/banner")));
    }

    @Test
    public void requestSetupBuildsOneRequest() {
        // Each setup call answers true and fills the same request. Region 2 is read back as
        // GLOBAL, admanType 6 as AUDIO_PLUS, slotName 1 as MIDROLL and preview 7 as 7.
        assertEquals(true, call("initAdman", args("region", 2, "siteId", 1249)).result);
        assertEquals(true, call("setAdSlot", args("slotName", 1)).result);
        assertEquals(true, call("setPreview", args("admanDebugMode", 7)).result);
        assertEquals(true, call("prepareWithType", args("admanType", 6)).result);
        assertEquals(true, call("setSiteVariables", args("genre", "rock")).result);

        AdmanRequest request = adman.getRequest();
        assertEquals(Region.GLOBAL, request.region);
        assertEquals(Integer.valueOf(1249), request.siteId);
        assertEquals(Type.AUDIO_PLUS, request.type);
        assertEquals(Slot.MIDROLL, request.slot);
        assertEquals(Integer.valueOf(7), request.preview);
        assertEquals(args("genre", "rock"), adman.getVariables().values);

        // initAdman without a region answers with error code "error".
        assertEquals("error", call("initAdman", args("siteId", 1)).errorCode);

        // Registering again through the Registrar path on the same messenger leaves the channel
        // answering initAdman.
        InstreamaticPlugin.registerWith(new PluginRegistry.Registrar() {
            public BinaryMessenger messenger() {
                return app.dart;
            }
            public Context context() {
                return app.activity;
            }
        });
        assertEquals(true, call("initAdman", args("region", 2, "siteId", 1249)).result);
    }

    @Test
    public void regionTypeAndSlotCodesMapToTheirValues() {
        // Unlisted codes fall back: region 5 and slot 9 both give DEFAULT.
        Object[][] regions = {{0, Region.EUROPE}, {3, Region.DEMO}, {6, Region.INDIA}, {5, Region.DEFAULT}};
        for (Object[] region : regions) {
            call("initAdman", args("region", region[0], "siteId", 1));
            assertEquals(region[1], adman.getRequest().region);
        }
        Object[][] types = {{7, Type.AUDIO_ONLY}, {12, Type.VOICE}, {1, Type.ANY}};
        for (Object[] type : types) {
            call("prepareWithType", args("admanType", type[0]));
            assertEquals(type[1], adman.getRequest().type);
        }
        Object[][] slots = {{0, Slot.PREROLL}, {2, Slot.POSTROLL}, {9, Slot.DEFAULT}};
        for (Object[] slot : slots) {
            call("setAdSlot", args("slotName", slot[0]));
            assertEquals(slot[1], adman.getRequest().slot);
        }
    }

    @Test
    public void playbackEventsReachDartAsStates() {
        call("prepareWithType", args("admanType", 6));
        // Before any ad is received, prepare yields codes 13 then 16; with an ad it yields 13 then
        // 2.
        assertEquals(Arrays.asList(13, 16), newStates());

        adman.receiveAd(ad("true"));
        call("prepareWithType", args("admanType", 6));
        assertEquals(Arrays.asList(13, 2), newStates());
        call("play", null);
        assertEquals(Arrays.asList(4), newStates());
        call("sendCanShow", null);
        // sendCanShow adds no state, so pausing afterwards yields only 5.
        call("pause", null);
        assertEquals(Arrays.asList(5), newStates());
        call("resume", null);
        assertEquals(Arrays.asList(4), newStates());

        for (AdmanEvent.Type type : new AdmanEvent.Type[]{
                AdmanEvent.Type.COMPLETED, AdmanEvent.Type.FAILED, AdmanEvent.Type.STARTED, AdmanEvent.Type.ALMOST_COMPLETE}) {
            adman.getDispatcher().dispatch(AdmanEvent.TYPE, new AdmanEvent(type));
        }
        // The four dispatched events produce only two codes, and only after the main looper has
        // run.
        idle();
        assertEquals(Arrays.asList(6, 11), newStates());

        call("stop", null);
        // stop yields 5 then 7 and clears the current ad.
        assertEquals(Arrays.asList(5, 7), newStates());
        assertNull(adman.getCurrentAd());
    }

    @Test
    public void currentAdIsSentAsAMapOrNull() {
        // With no ad the result is null rather than an empty map.
        assertNull(call("getCurrentAd", null).result);

        adman.receiveAd(ad("TRUE"));
        // "TRUE" counts as clickable just as "true" does. clickTracking holds only the first of
        // the two tracking URLs, and companions are keyed by width x height.
        Map<?, ?> ad = (Map<?, ?>) call("getCurrentAd", null).result;
        assertEquals("ad-1", ad.get("adId"));
        assertEquals(true, ad.get("isClickable"));
        assertEquals("https://example.com/track1", ad.get("clickTracking"));
        assertEquals("https://example.com/click", ad.get("urlToNavigateOnClick"));
        assertEquals(args("300x250", args("staticResource", "https://example.com/banner.png",
                "urlToNavigateOnClick", "https://example.com/banner")), ad.get("companionAds"));

        assertTrue(call("skip", null).notImplemented);

        // "1" counts as clickable, while "yes" and a missing extension do not.
        String[][] clickableCases = {{"1", "true"}, {"yes", "false"}, {null, "false"}};
        for (String[] clickable : clickableCases) {
            adman.receiveAd(ad(clickable[0]));
            assertEquals(Boolean.valueOf(clickable[1]), ((Map<?, ?>) call("getCurrentAd", null).result).get("isClickable"));
        }
    }
}
