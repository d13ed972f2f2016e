/*
 * Loads the three native libraries behind LocalVQE once per process and exposes its JNI entry
 * points. ensureLoaded returns true once every load has succeeded, or false with a warning log if
 * any load throws. Callers need a true result before calling any external function, which
 * otherwise throws UnsatisfiedLinkError.
 */
package com.pelvorix.obtuneai.obtune_ai

import android.util.Log

object LocalVqeNative {
    @Volatile
    private var loaded = false

    fun ensureLoaded(): Boolean {
        if (loaded) return true
        return try {
            System.loadLibrary("localvqe")
            System.loadLibrary("localvqe_jni")
            System.loadLibrary("obtune_aec_config")
            // Set only after all three loads succeed, so a partial failure is retried on the next
            // call.
            loaded = true
            true
        } catch (t: Throwable) {
            Log.w("ObtuneAudioAec", "LocalVQE native library unavailable", t)
            false
        }
    }

    @JvmStatic external fun nativeNewWithThreads(modelPath: String, frontendPath: String?, threads: Int): Long
    @JvmStatic external fun nativeHopLength(ctx: Long): Int
    @JvmStatic external fun nativeSampleRate(ctx: Long): Int
    @JvmStatic external fun nativeProcessFrame(
        ctx: Long,
        mic: ShortArray,
        reference: ShortArray,
        output: ShortArray,
    ): Int
    @JvmStatic external fun nativeSetNoiseGate(ctx: Long, enabled: Boolean, thresholdDbfs: Float): Int
    @JvmStatic external fun nativeReset(ctx: Long)
    @JvmStatic external fun nativeFree(ctx: Long)
}
