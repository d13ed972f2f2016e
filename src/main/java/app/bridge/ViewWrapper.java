package app.bridge;

import android.view.View;

import io.flutter.plugin.platform.PlatformView;

/**
 * Lets a plain View stand where a PlatformView is required; getView casts the stored object back
 * to View.
 */
public final class ViewWrapper implements PlatformView {
    public final Object view;

    public ViewWrapper(View view) {
        this.view = view;
    }

    @Override
    public final View getView() {
        return (View) this.view;
    }

    /** The wrapped View belongs to its own instance; nothing is released here. */
    @Override
    public final void dispose() {
    }
}
