/*
 * Static wrappers that set one inset type on a WindowInsets.Builder and change the light status
 * bar and light navigation bar appearance flags of a WindowInsetsController.
 */
package compat;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * API 30+ (Android 11) 实现。
 */
public abstract class WindowInsetsApi {

    public static void setInsets(WindowInsets.Builder builder, int type, Insets insets) {
        builder.setInsets(type, insets);
    }

    // 按 appearance 设置状态栏浅色外观标志
    public static void setLightSystemBars(WindowInsetsController controller, int appearance) {
        // Only the bits in the mask argument change, and appearance gives their new value: passing
        // APPEARANCE_LIGHT_STATUS_BARS sets the flag and passing 0 clears it.
        controller.setSystemBarsAppearance(
                appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    // 按 appearance 设置导航栏浅色外观标志
    public static void setLightNavigationBars(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(
                appearance, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    // 清除 mask 指定的系统栏外观标志
    public static void clearSystemBarsAppearance(WindowInsetsController controller, int mask) {
        // Giving 0 as the value with the mask as the mask turns off every flag in the mask and
        // leaves all other appearance flags unchanged.
        controller.setSystemBarsAppearance(0, mask);
    }
}
