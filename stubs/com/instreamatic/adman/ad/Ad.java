// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman.ad;

import java.util.List;
import java.util.Map;

/** An ad as the ad server gives it. */
public class Ad {
    public final String id;
    public final Map<String, Extension> extensions;
    public final VideoClicks videoClicks;
    public final List<CompanionAd> companions;

    public Ad(String id, Map<String, Extension> extensions, VideoClicks videoClicks, List<CompanionAd> companions) {
        this.id = id;
        this.extensions = extensions;
        this.videoClicks = videoClicks;
        this.companions = companions;
    }

    public static class Extension {
        public final String value;

        public Extension(String value) {
            this.value = value;
        }
    }

    public static class VideoClicks {
        public final String clickThrough;
        public final List<String> clickTracking;

        public VideoClicks(String clickThrough, List<String> clickTracking) {
            this.clickThrough = clickThrough;
            this.clickTracking = clickTracking;
        }
    }

    public static class CompanionAd {
        public final int width;
        public final int height;
        public final String url;
        public final String clickThrough;

        public CompanionAd(int width, int height, String url, String clickThrough) {
            this.width = width;
            this.height = height;
            this.url = url;
            this.clickThrough = clickThrough;
        }
    }
}
