// Stand-in for androidx.core's androidx.core.view.OnApplyWindowInsetsListener (AAR, not on Maven
// Central).
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
