package app.bridge;

import android.content.res.AssetManager;

import io.flutter.embedding.engine.loader.FlutterLoader;

/**
 * Only holds an AssetManager and a FlutterLoader together; it has no lookup logic of its own.
 */
public final class AssetLookup {
    public final AssetManager assets;
    public final FlutterLoader flutterLoader;

    public AssetLookup(AssetManager assetManager, FlutterLoader flutterAssetLoader) {
        this.assets = assetManager;
        this.flutterLoader = flutterAssetLoader;
    }
}
