// Stand-in for the Flutter embedding (not served): where the app's Dart bundle lies among its assets.
package io.flutter.embedding.engine.loader;

public class FlutterLoader {
    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
