/*
 * Reads the current window's insets from WindowManager's current window metrics and wraps them as
 * WindowInsetsCompat. Callers go through the shared INSTANCE.
 */
package compat;

import androidx.core.view.WindowInsetsCompat;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

/**
 * 获取当前窗口 insets 的统一入口。
 *
 * <p>通过 {@link android.content.Context#getSystemService(Class)
 * WindowManager}.getCurrentWindowMetrics().getWindowInsets() 获取。</p>
 */
public final class WindowInsetsProvider {

    public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

    public WindowInsetsCompat getWindowInsets2(Context context) {
        // The Kotlin intrinsic throws at once on a null context, before any system service lookup.
        Intrinsics.checkNotNullParameter(context, "context");
        WindowInsets windowInsets = context.getSystemService(WindowManager.class)
                .getCurrentWindowMetrics()
                .getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        // The View argument is null, so the compat object is built from the platform insets alone,
        // with no view to take root insets from.
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
