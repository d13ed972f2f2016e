// Stand-in for the Flutter embedding's io.flutter.embedding.engine.loader.FlutterLoader: the
// FlutterJNI its initialisation works through.
package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

public class FlutterLoader {
    public final FlutterJNI flutterJNI = new FlutterJNI();

    /** The key under which the packaged Flutter assets hold the given asset. */
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
