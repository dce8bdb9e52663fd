// Stand-in for the AppMetrica Push SDK (not served), with only the members that the app calls.
package com.yandex.metrica.push;

import android.content.Context;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.push.common.core.PushServiceController;
import com.yandex.metrica.push.common.core.PushServiceControllerProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public final class YandexMetricaPush {
    private static final Map<PushServiceController, Boolean> registrations = new LinkedHashMap<>();

    private YandexMetricaPush() {
    }

    /** Registers each provider's push service; push is reported through AppMetrica, so it must be active. */
    public static void init(Context context, PushServiceControllerProvider... providers) {
        if (YandexMetrica.getActivatedConfig() == null) {
            throw new IllegalStateException("AppMetrica must be activated before AppMetrica Push");
        }
        registrations.clear();
        for (PushServiceControllerProvider provider : providers) {
            PushServiceController controller = provider.getPushServiceController();
            registrations.put(controller, controller.register());
        }
    }

    /** Each controller started by init, with what its register() answered. */
    public static Map<PushServiceController, Boolean> getRegistrations() {
        return registrations;
    }
}
