// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterJNI: the display refresh
// rate it hands to the engine is kept here, and whether the default font manager was prefetched.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public float refreshRateFPS = 60.0f;
    public volatile boolean defaultFontManagerPrefetched;

    public void setRefreshRateFPS(float refreshRateFPS) {
        this.refreshRateFPS = refreshRateFPS;
    }

    public void prefetchDefaultFontManager() {
        this.defaultFontManagerPrefetched = true;
    }
}
