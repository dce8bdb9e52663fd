// Stand-in for the AppMetrica Push SDK (not served), with only the members that the app calls.
package com.yandex.metrica.push.common.utils;

import android.util.Log;

public final class PublicLogger {
    private static final String TAG = "AppMetricaPush";

    private PublicLogger() {
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, args.length == 0 ? message : String.format(message, args));
    }
}
