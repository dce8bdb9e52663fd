// Stand-in for the Flutter embedding (not served): with no Dart snapshot to look in, the
// information holds the handle that Dart gave for its callback.
package io.flutter.view;

public final class FlutterCallbackInformation {
    public final long handle;

    private FlutterCallbackInformation(long handle) {
        this.handle = handle;
    }

    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        // Never null here, unlike Flutter for unknown handles.
        return new FlutterCallbackInformation(handle);
    }
}
