// Stand-in for AppMetrica Push's Firebase provider (not served). Firebase is a service this host
// lacks, so its controller does not register and has no token.
package com.yandex.appmetrica.push.firebase;

import android.content.Context;

import com.yandex.metrica.push.common.core.PushServiceController;
import com.yandex.metrica.push.common.core.PushServiceControllerProvider;

public class FirebasePushServiceControllerProvider implements PushServiceControllerProvider {
    private final PushServiceController controller = new PushServiceController() {
        @Override
        public String getTitle() {
            return "firebase";
        }

        @Override
        public String getToken() {
            return null;
        }

        @Override
        public boolean register() {
            return false;
        }
    };

    public FirebasePushServiceControllerProvider(Context context) {
    }

    @Override
    public PushServiceController getPushServiceController() {
        return controller;
    }
}
