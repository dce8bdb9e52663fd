// Stand-in for the Flutter embedding (not served): an Activity that runs its own FlutterEngine and
// shows the splash over a plain view that stands for Flutter's surface.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(new View(this));
        SplashScreen splashScreen = provideSplashScreen();
        if (splashScreen != null) {
            View splashView = splashScreen.createSplashView(this, savedInstanceState);
            root.addView(splashView);
            // Flutter's surface is up once the layout has run: the splash may then hand over.
            root.post(() -> splashScreen.transitionToFlutter(() -> root.removeView(splashView)));
        }
        setContentView(root);
    }

    public SplashScreen provideSplashScreen() {
        // Always null here; real Flutter can build a splash from manifest metadata.
        return null;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        flutterEngine.destroy();
    }
}
