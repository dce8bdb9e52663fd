/*
 * Hosts the Flutter app and gives the embedding a CustomSplashScreen built from the background and
 * overlay launch drawables.
 */
package ru.pelsavia.app

import com.example.app.R
import com.synonex.flutterplugin.splashscreen.splash_screen.CustomSplashScreen
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.SplashScreen

class MainActivity : FlutterActivity() {
    /**
     * Only delegates to the superclass and adds no behaviour.
     */
    override fun onStart() {
        super.onStart()
    }

    override fun provideSplashScreen(): SplashScreen {
        return CustomSplashScreen.create(
            resources.getDrawable(R.drawable.launch_screen_background),
            resources.getDrawable(R.drawable.launch_screen_overlay)
        )
    }
}
