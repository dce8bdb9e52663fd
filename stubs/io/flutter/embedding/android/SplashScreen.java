// Stand-in for the Flutter embedding (not served): the splash that a FlutterActivity shows while
// Flutter's first frame is not yet drawn.
package io.flutter.embedding.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public interface SplashScreen {
    View createSplashView(Context context, Bundle savedInstanceState);

    void transitionToFlutter(Runnable onTransitionComplete);
}
