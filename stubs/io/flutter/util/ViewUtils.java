// Stand-in for the Flutter embedding's io.flutter.util.ViewUtils: the visitor it walks a view
// hierarchy with.
package io.flutter.util;

import android.view.View;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }

    private ViewUtils() {
    }
}
