/*
 * Answers the Dart method "reveal" on the "splash_screen" channel by calling
 * CustomSplashScreen.reveal() and replying true, and replies notImplemented to any other method
 * name. The channel is set up either when the engine attaches or through the static registerWith
 * path.
 */
package com.synonex.flutterplugin.splashscreen.splash_screen

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

class SplashScreenPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel : MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "splash_screen")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "reveal") {
            CustomSplashScreen.reveal()
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    /**
     * This uses the lateinit channel set in onAttachedToEngine, so reading it before attach
     * throws.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    companion object {
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            // The registrar path builds its own local channel and a new handler instance, separate
            // from the field.
            val channel = MethodChannel(registrar.messenger(), "splash_screen")
            channel.setMethodCallHandler(SplashScreenPlugin())
        }
    }
}
