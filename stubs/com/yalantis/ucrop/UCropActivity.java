// Stand-in for uCrop's com.yalantis.ucrop.UCropActivity (served on JitPack only, not on Maven
// Central): the image-cropping activity, and the window-insets handling of its edge-to-edge views.
package com.yalantis.ucrop;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

public class UCropActivity extends Activity {
    /** Pads view by the insets of the types in typeMask and consumes them. */
    public static WindowInsetsCompat applyWindowInsets(int typeMask, View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(typeMask);
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }
}
