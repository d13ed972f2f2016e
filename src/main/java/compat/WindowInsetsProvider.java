package compat;

import H.q0_2;

import W3.j_2;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 获取当前窗口 insets 的统一入口。
 *
 * <p>通过 {@link android.content.Context#getSystemService(Class)
 * WindowManager}.getCurrentWindowMetrics().getWindowInsets() 获取。</p>
 */
public final class WindowInsetsProvider {

    public static final WindowInsetsProvider INSTANCE = new WindowInsetsProvider();

    public q0_2 getWindowInsets2(Context context) {
        j_2.e(context, "context");
        // getCurrentWindowMetrics needs API 30; if the context has no WindowManager service, this
        // chained call throws NullPointerException.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class)
                .getCurrentWindowMetrics()
                .getWindowInsets();
        j_2.d(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        return q0_2.c(windowInsets, null);
    }
}
