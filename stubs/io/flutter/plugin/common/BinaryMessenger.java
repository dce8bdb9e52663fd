// Stand-in for the Flutter embedding (not served): carries method calls between the platform and
// Dart sides of a channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
