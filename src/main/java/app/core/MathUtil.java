package app.core;

/**
 * Range helpers the speech controllers use for volume, AEC settings and timeline maths.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /** Limits a percentage to 0..100. */
    public static double clampPercent(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Narrows a millisecond count to the int range. */
    public static long coerceMillis(long millis) {
        return Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, millis));
    }
}
