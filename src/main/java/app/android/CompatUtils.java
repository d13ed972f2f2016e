package app.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.location.LocationManager;
import android.text.PrecomputedText;
import android.view.DisplayCutout;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.concurrent.Executor;


/**
 * Compatibility layer for new Android APIs
 */
public abstract class CompatUtils {

    /**
     * Get digit strings from DecimalFormatSymbols
     */
    public static String[] digitStrings(DecimalFormatSymbols context) {
        // Like every method here except iconResId, this calls a platform method that exists only
        // from API level 28, with no SDK version check, so callers must check
        // Build.VERSION.SDK_INT first.
        return context.getDigitStrings();
    }

    /**
     * Get long version code from PackageInfo
     */
    public static long longVersionCode(PackageInfo context) {
        return context.getLongVersionCode();
    }

    /**
     * Get main executor for the given context
     */
    public static Executor mainExecutor(Context app) {
        return app.getMainExecutor();
    }

    /**
     * Get resource ID from an Icon object
     */
    public static int iconResId(Object icon) {
        // Icon.getResId exists from API level 23. The cast throws ClassCastException if icon is
        // not an Icon, and the platform throws IllegalStateException when the Icon is not
        // resource-backed.
        return ((Icon) icon).getResId();
    }

    /**
     * Get safe inset bottom from DisplayCutout
     */
    public static int safeInsetBottom(DisplayCutout context) {
        return context.getSafeInsetBottom();
    }

    /**
     * Get safe inset left from DisplayCutout
     */
    public static int safeInsetLeft(DisplayCutout context) {
        return context.getSafeInsetLeft();
    }

    /**
     * Get safe inset right from DisplayCutout
     */
    public static int safeInsetRight(DisplayCutout context) {
        return context.getSafeInsetRight();
    }

    /**
     * Get safe inset top from DisplayCutout
     */
    public static int safeInsetTop(DisplayCutout context) {
        return context.getSafeInsetTop();
    }

    /**
     * Get text metrics parameters from a text view
     */
    public static PrecomputedText.Params textMetricsParams(TextView context) {
        return context.getTextMetricsParams();
    }

    /**
     * Check if location is enabled
     */
    public static boolean locationEnabled(LocationManager context) {
        return context.isLocationEnabled();
    }

    /**
     * Set the distance from the top of the view to the first baseline
     */
    public static void setFirstBaselineToTop(TextView context, int value) {
        // The platform rejects a negative value with IllegalArgumentException.
        context.setFirstBaselineToTopHeight(value);
    }

    /**
     * Check if menu shortcuts should be shown while physical keyboard is present
     */
    public static boolean showsMenuShortcuts(ViewConfiguration context) {
        return context.shouldShowMenuShortcutsWhenKeyboardPresent();
    }
}
