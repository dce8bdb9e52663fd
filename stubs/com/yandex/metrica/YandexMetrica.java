// Stand-in for the AppMetrica SDK (not served), with only the members that the app calls.
// No events are sent anywhere: activation keeps the config that the app activated with.
package com.yandex.metrica;

import android.content.Context;

public final class YandexMetrica {
    private static YandexMetricaConfig activatedConfig;

    private YandexMetrica() {
    }

    public static void activate(Context context, YandexMetricaConfig config) {
        activatedConfig = config;
    }

    public static YandexMetricaConfig getActivatedConfig() {
        return activatedConfig;
    }
}
