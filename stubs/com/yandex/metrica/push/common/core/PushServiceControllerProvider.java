// Stand-in for the AppMetrica Push SDK (not served), with only the members that the app calls.
package com.yandex.metrica.push.common.core;

public interface PushServiceControllerProvider {
    PushServiceController getPushServiceController();
}
