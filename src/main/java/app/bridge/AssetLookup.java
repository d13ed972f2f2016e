package app.bridge;

import android.content.res.AssetManager;

import app.assets.FlutterAssetLoader;

/**
 * Only holds an AssetManager and a FlutterAssetLoader together; it has no lookup logic of its own.
 */
public final class AssetLookup {
    public final AssetManager assets;
    public final FlutterAssetLoader flutterLoader;

    public AssetLookup(AssetManager assetManager, FlutterAssetLoader flutterAssetLoader) {
        this.assets = assetManager;
        this.flutterLoader = flutterAssetLoader;
    }
}
