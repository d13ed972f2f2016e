// Stands in for androidx.webkit.internal.WebViewFeatureInternal (androidx.webkit is served from
// Google's repository only): the table of known WebView features.
package androidx.webkit.internal;

public final class WebViewFeatureInternal {
    public static final ApiFeature.M VISUAL_STATE_CALLBACK = new ApiFeature.M("VISUAL_STATE_CALLBACK");

    private WebViewFeatureInternal() {}
}
