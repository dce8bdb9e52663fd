package io.flutter.plugins;

import com.example.instreamatic.InstreamaticPlugin;
import com.synonex.audio_stream_player.AudioStreamPlayerPlugin;
import com.synonex.flutterplugin.splashscreen.splash_screen.SplashScreenPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with an engine; the engine calls it for the UI engine and for each
 * background engine.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Each call adds fresh plugin instances, so every engine gets its own.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new AudioStreamPlayerPlugin());
        flutterEngine.getPlugins().add(new InstreamaticPlugin());
        flutterEngine.getPlugins().add(new SplashScreenPlugin());
    }
}
