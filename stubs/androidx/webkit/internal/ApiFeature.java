// Stands in for androidx.webkit.internal.ApiFeature (androidx.webkit is served from Google's
// repository only): a WebView feature supported by the framework from some API level on, or by the
// installed WebView provider. This stand-in has no WebView provider, so only framework support counts.
package androidx.webkit.internal;

import android.os.Build;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class ApiFeature implements ConditionallySupportedFeature {
    private static final Set<ApiFeature> ALL = new HashSet<>();

    private final String publicFeatureValue;

    ApiFeature(String publicFeatureValue) {
        this.publicFeatureValue = publicFeatureValue;
        ALL.add(this);
    }

    public static Set<ApiFeature> values() {
        return Collections.unmodifiableSet(ALL);
    }

    @Override
    public String getPublicFeatureName() {
        return publicFeatureValue;
    }

    @Override
    public boolean isSupported() {
        return isSupportedByFramework() || isSupportedByWebView();
    }

    public abstract boolean isSupportedByFramework();

    public boolean isSupportedByWebView() {
        return false;
    }

    /** A feature the framework has from Android 6.0 (API 23) on. */
    public static class M extends ApiFeature {
        M(String publicFeatureValue) {
            super(publicFeatureValue);
        }

        @Override
        public boolean isSupportedByFramework() {
            return Build.VERSION.SDK_INT >= 23;
        }
    }
}
