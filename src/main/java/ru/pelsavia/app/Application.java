/*
 * Sets up the Flutter application process: after the framework's own startup, it activates Yandex
 * AppMetrica analytics and then starts AppMetrica push delivery through Firebase.
 */
package ru.pelsavia.app;

import com.yandex.appmetrica.push.firebase.FirebasePushServiceControllerProvider;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

import io.flutter.app.FlutterApplication;

public class Application extends FlutterApplication {

    @Override
    public void onCreate() {
        // Android requires the base onCreate to run, and calling it first finishes Flutter's setup
        // before either SDK starts.
        super.onCreate();

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        YandexMetrica.activate(getApplicationContext(), config);

        YandexMetricaPush.init(getApplicationContext(), new FirebasePushServiceControllerProvider(this));
    }

}
