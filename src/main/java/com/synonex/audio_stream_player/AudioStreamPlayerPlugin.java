/*
 * Connects a Flutter method channel named "audio_stream_player" to a bound PlayerService, so Dart
 * code can drive playback and hear about playback events. Calls from Dart arrive in onMethodCall;
 * most player commands need the binder stored by onServiceConnected, and fail with
 * SERVICE_NOT_BINDED until it exists. Binding starts on attach if the service is already running,
 * or later when Dart calls bindToService. Once connected, the plugin registers itself as a
 * listener and relays state changes, errors, stream metadata and next/previous actions back to
 * Dart through channel.invokeMethod. Detaching unregisters the listener and unbinds.
 */
package com.synonex.audio_stream_player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.synonex.audio_stream_player.player.PlayerController;
import com.synonex.audio_stream_player.player.PlayerState;
import com.synonex.audio_stream_player.service.PlayerService;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AudioStreamPlayerPlugin
        implements FlutterPlugin, MethodChannel.MethodCallHandler, ServiceConnection, PlayerController.PlayerControllerListener {
    private static final String TAG = "AudioStreamPlayerPlugin";
    /**
     * Created in onAttachedToEngine and used by every listener callback to push events to Dart.
     */
    private MethodChannel channel;
    /**
     * Kept so later binds and the callback-handle call can reach the application context; set to
     * null on detach, which makes bindToPlayerService do nothing.
     */
    private FlutterPluginBinding flutterPluginBinding;
    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or detach; every
     * service command is gated on it.
     */
    private PlayerService.PlayerServiceBinder playerServiceBinder;

    public AudioStreamPlayerPlugin() {
        Log.i(TAG, "AudioStreamPlayerPlugin create");
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        Log.i(TAG, "AudioStreamPlayerPlugin onAttachedToEngine");
        this.flutterPluginBinding = flutterPluginBinding;
        // Binds automatically only to a service that is already running. Otherwise nothing is
        // bound until Dart calls bindToService, because BIND_AUTO_CREATE would create the service.
        if (PlayerService.isServiceRunning()) {
            Log.i(TAG, "PlayerService running");
            bindToPlayerService();
        } else {
            Log.i(TAG, "PlayerService not running");
        }
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "audio_stream_player");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        Log.i(TAG, "AudioStreamPlayerPlugin onDetachedFromEngine");
        channel.setMethodCallHandler(null);
        if (playerServiceBinder != null) {
            // Unregisters from the service so it stops sending events to a detached channel, and
            // unbinds from it.
            playerServiceBinder.getPlayerService().removeListener(this);
            binding.getApplicationContext().unbindService(this);
            playerServiceBinder = null;
        }
        this.flutterPluginBinding = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.i(TAG, "AudioStreamPlayerPlugin onMethodCall: " + call.method);
        switch (call.method) {
            case "bindToService":
                if (playerServiceBinder == null) {
                    bindToPlayerService();
                    // Replies false right away because binding is asynchronous: this call only
                    // starts the bind, and Dart learns it succeeded from the later
                    // "onServiceConnected" callback.
                    result.success(false);
                } else {
                    result.success(true);
                }
                break;
            case "getPlayerState":
                // Falls back to PAUSED whenever the service is not running or not yet bound, so
                // Dart always gets a state name and never an error.
                if (PlayerService.isServiceRunning() && playerServiceBinder != null
                        && playerServiceBinder.getPlayerService() != null) {
                    result.success(playerServiceBinder.getPlayerService().getPlayerState().name());
                } else {
                    result.success(PlayerState.PAUSED.name());
                }
                break;
            case "setAndroidBackgroundServiceCallback":
                // The handle must be a non-null integer, because it is unboxed to long when
                // stored. FlutterBackgroundExecutor reads it back from shared preferences to start
                // its background engine.
                Long callbackHandle = call.arguments();
                Context context = flutterPluginBinding.getApplicationContext();
                FlutterBackgroundExecutor.setBackgroundServiceCallbackRawHandle(context, callbackHandle);
                result.success(true);
                break;
            case "play":
            case "pause":
            case "setUrl":
            case "setSystemMediaMetadata":
            case "getEQParams":
            case "setEQEnabled":
            case "isEQEnabled":
            case "setEQBandValues":
            case "isPlaying":
            case "setPlayNextActionEnabled":
            case "setPlayPreviousActionEnabled":
                // The outer switch groups every command that needs the bound service, so the
                // SERVICE_NOT_BINDED check is written once; the inner switch then dispatches on
                // the same method name.
                if (playerServiceBinder != null && playerServiceBinder.getPlayerService() != null) {
                    PlayerService playerService = playerServiceBinder.getPlayerService();
                    switch (call.method) {
                        case "play":
                            playerService.play();
                            result.success(true);
                            break;
                        case "pause":
                            playerService.pause();
                            result.success(true);
                            break;
                        case "setUrl":
                            String url = call.argument("url");
                            playerService.setUrl(url);
                            result.success(true);
                            break;
                        case "setSystemMediaMetadata":
                            // Metadata is applied only while the service is running, but the call
                            // still reports success either way.
                            if (PlayerService.isServiceRunning()) {
                                String album = call.argument("album");
                                String artist = call.argument("artist");
                                String title = call.argument("title");

                                byte[] coverBytes = call.argument("coverBytes");
                                Bitmap coverBitmap = null;
                                // Cover art is optional. decodeByteArray returns null for bytes it
                                // cannot decode, so the service may receive a null bitmap even
                                // when bytes were sent.
                                if (coverBytes != null) {
                                    coverBitmap = BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length);
                                }
                                playerService.updateMetadata(album, artist, title, coverBitmap);
                            }
                            result.success(true);
                            break;
                        case "getEQParams":
                            result.success(playerService.getEQParams());
                            break;
                        case "setEQBandValues":
                            // One value per equalizer band, passed to the service unchanged.
                            ArrayList<Double> bandValues = call.argument("bandValues");
                            playerService.setEQBandValues(bandValues);
                            result.success(true);
                            break;
                        // The braces give each case its own scope, so three cases can each declare
                        // a local named enabled.
                        case "setEQEnabled": {
                            Boolean enabled = call.argument("enabled");
                            playerService.setEQEnabled(enabled);
                            result.success(true);
                            break;
                        }
                        case "isEQEnabled":
                            result.success(playerService.getEQEnabled());
                            break;
                        case "isPlaying":
                            result.success(playerService.isPlaying());
                            break;
                        case "setPlayNextActionEnabled": {
                            Boolean enabled = call.argument("enabled");
                            playerService.setPlayNextActionEnabled(enabled);
                            result.success(true);
                            break;
                        }
                        case "setPlayPreviousActionEnabled": {
                            Boolean enabled = call.argument("enabled");
                            playerService.setPlayPreviousActionEnabled(enabled);
                            result.success(true);
                            break;
                        }
                    }
                } else {
                    result.error(
                            "SERVICE_NOT_BINDED",
                            "Player service not connected",
                            "Call 'bindToService' method first");
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Does nothing if a binder is already held or if the plugin is detached. The binder itself
     * arrives later in onServiceConnected.
     */
    public void bindToPlayerService() {
        if (playerServiceBinder != null) {
            Log.i(TAG, "already binded to service");
            return;
        }
        Log.i(TAG, "binding to service");
        if (this.flutterPluginBinding != null) {
            Context context = this.flutterPluginBinding.getApplicationContext();
            Intent serviceIntent = new Intent(context, PlayerService.class);
            context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }


    /* PlayerControllerListener methods */
    @Override
    public void onPlaybackStateChanged(PlayerState state) {
        // Sends the enum name as a string, which is the same form getPlayerState returns.
        channel.invokeMethod("onPlayerStateChanged", state.name());
    }

    @Override
    public void onPlayerError(Exception error) {
        // Only the exception's toString text crosses the channel.
        channel.invokeMethod("onPlayerError", error.toString());
    }

    @Override
    public void onPlayerMetadataReceived(String songTitle, String songArtist) {
        // The map keys "artist" and "title" are what the Dart side receives.
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("artist", songArtist);
        metadata.put("title", songTitle);
        channel.invokeMethod("onPlayerMetadataReceived", metadata);
    }

    @Override
    public void onPlayNext() {
        channel.invokeMethod("onPlayNext", null);
    }

    @Override
    public void onPlayPrevious() {
        channel.invokeMethod("onPlayPrevious", null);
    }

    /* ServiceConnection methods */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "AudioStreamPlayerPlugin onServiceConnected");
        // The cast works only if the service returns its own PlayerServiceBinder, as it does for a
        // bind within the same process.
        playerServiceBinder = (PlayerService.PlayerServiceBinder) service;
        channel.invokeMethod("onServiceConnected", null);
        // The listener is registered before the current state and metadata notification is
        // requested.
        playerServiceBinder.getPlayerService().addListener(this);
        playerServiceBinder.getPlayerService().notifyPluginAboutCurrentStateAndMetadata();


    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "AudioStreamPlayerPlugin onServiceDisconnected");
        // Clearing the binder makes later commands fail with SERVICE_NOT_BINDED and lets
        // bindToService start a new bind.
        channel.invokeMethod("onServiceDisconnected", null);
        playerServiceBinder = null;
    }
}
