// Stands in for androidx.webkit.internal.ConditionallySupportedFeature (androidx.webkit is served
// from Google's repository only): a WebView feature known by its public name.
package androidx.webkit.internal;

public interface ConditionallySupportedFeature {
    String getPublicFeatureName();

    boolean isSupported();
}
