/*
 * Saves a Dart callback handle in private shared preferences and uses it to run that callback in a
 * separate FlutterEngine. The plugin stores the handle through
 * setBackgroundServiceCallbackRawHandle. Constructing an executor reads the handle back and, if
 * one was saved, starts the background engine immediately; if none was saved, no engine is
 * created.
 */
package com.synonex.audio_stream_player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.FlutterCallbackInformation;

public class FlutterBackgroundExecutor {
  private static final String SHARED_PREFERENCES_KEY = "AudioStreamPlayerPlugin";
  private static final String CALLBACK_HANDLE_KEY = "callback_handle";
  private static final String TAG = "FlutterBackground";

  /**
   * Stays null until startBackgroundIsolate runs; once set, it blocks any second start on this
   * instance.
   */
  private FlutterEngine backgroundFlutterEngine;
  private Context context;

  public FlutterBackgroundExecutor(Context context) {
    this.context = context;
    Long backgroundServiceCallbackRawHandle = FlutterBackgroundExecutor.getBackgroundServiceCallbackRawHandle(context);
    if (backgroundServiceCallbackRawHandle != null) {
      startBackgroundIsolate(context, backgroundServiceCallbackRawHandle);
    }
  }

  public static Long getBackgroundServiceCallbackRawHandle(Context context) {
    SharedPreferences pref = context.getApplicationContext()
            .getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    long rawHandle = pref.getLong(CALLBACK_HANDLE_KEY, -1);
    Log.i(TAG, "getBackgroundServiceCallbackRawHandle :" + rawHandle);
    // -1 is the marker for "nothing saved", so a stored handle of -1 also comes back as null.
    return rawHandle != -1 ? rawHandle : null;
  }

  public static void setBackgroundServiceCallbackRawHandle(Context context,
          long callbackRawHandle) {
    SharedPreferences pref = context.getApplicationContext()
            .getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    // apply() writes asynchronously, so the stored value may not yet be on disk when this method
    // returns.
    pref.edit()
            .putLong(CALLBACK_HANDLE_KEY, callbackRawHandle)
            .apply();
  }


  private void startBackgroundIsolate(Context context, long callbackHandle) {
    if (backgroundFlutterEngine != null) {
      Log.e(TAG, "Background isolate already started");
      return;
    }
    Log.i(TAG, "Starting engine...");
    String appBundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath();
    AssetManager assets = context.getAssets();
    backgroundFlutterEngine = new FlutterEngine(context);
    // Turns the stored handle back into callback information, which executeDartCallback then runs
    // together with the app bundle path and assets.
    FlutterCallbackInformation callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
    backgroundFlutterEngine.getDartExecutor().executeDartCallback(
            new DartExecutor.DartCallback(assets, appBundlePath, callbackInfo)
    );
  }
}
