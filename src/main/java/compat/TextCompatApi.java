/*
 * Static helpers that forward to Android calls: one reads the minimum volume of the music stream,
 * the others create a PrecomputedText.Params.Builder from a TextPaint and call build on it.
 */
package compat;

import android.media.AudioManager;
import android.text.PrecomputedText;
import android.text.TextPaint;

/**
 * API 28+（Android 9+）的实现。
 * 直接委托 {@link android.text.PrecomputedText.Params.Builder}。
 */
public abstract class TextCompatApi {

    public static int getStreamMinVolume(AudioManager audioManager) {
        // The stream is fixed to STREAM_MUSIC, so no other stream's minimum can be read through
        // this helper.
        return audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
    }

    public static PrecomputedText.Params.Builder createParamsBuilder(
            TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
