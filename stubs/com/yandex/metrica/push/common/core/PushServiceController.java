// Stand-in for the AppMetrica Push SDK (not served), with only the members that the app calls.
package com.yandex.metrica.push.common.core;

/** A push service (Firebase, HMS, ...) that push messages can come through. */
public interface PushServiceController {
    String getTitle();

    String getToken();

    boolean register();
}
