// Stand-in for the Flutter embedding (not served): there is no Dart VM, so this messenger is the
// Dart side of the channels. callFromDart hands a call to the handler set on the channel and gives
// back its reply; what the platform side invokes is kept in order for the Dart side to read.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> callsToDart = new HashMap<>();
    private DartCallback executedCallback;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        List<MethodCall> calls = callsToDart.get(channel);
        if (calls == null) {
            calls = new ArrayList<>();
            callsToDart.put(channel, calls);
        }
        calls.add(call);
    }

    /** A call from Dart; with no handler on the channel it is answered not implemented. */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return reply;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            Log.e("DartExecutor", "Failed to handle method call", e);
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
        return reply;
    }

    /** What the platform side invoked on the channel, oldest first. */
    public List<MethodCall> callsToDart(String channel) {
        List<MethodCall> calls = callsToDart.get(channel);
        return calls == null ? new ArrayList<>() : calls;
    }

    public void executeDartCallback(DartCallback dartCallback) {
        // Only kept for reading back; the real executor runs the callback.
        executedCallback = dartCallback;
    }

    public DartCallback getExecutedCallback() {
        return executedCallback;
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle,
                FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }
    }

    /** The reply that Dart receives: a success value, an error, or not implemented. */
    public static class Reply implements MethodChannel.Result {
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        @Override
        public void success(Object result) {
            // A second reply overwrites here; real Flutter throws on it.
            this.result = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            this.notImplemented = true;
        }
    }
}
