// Stand-in for the vendor EIS (video stabilisation) JNI library (com.softwinner.aweisdemo.AwEisImgJni),
// served by no registry. Only the members the project calls. The library runs only under a licence
// file the vendor issues; this stand-in cannot verify one, so it accepts none: the licence check
// stays in force and nativeInit answers 0 (no context).
package com.softwinner.aweisdemo;

import android.util.Log;
import java.io.File;

public class AwEisImgJni {
    private static final String TAG = "AwEisImgJni";

    /** Returns a stabiliser context, or 0 when the licence is missing or not accepted. */
    public static long nativeInit(int mode, double strength, int inWidth, int inHeight, int format,
            int outWidth, int outHeight, String licensePath) {
        File licence = licensePath == null ? null : new File(licensePath);
        if (licence == null || !licence.isFile() || licence.length() == 0) {
            Log.e(TAG, "licence file missing: " + licensePath);
            return 0;
        }
        Log.e(TAG, "licence not accepted: " + licensePath);
        return 0;
    }

    /** Stabilises one frame; -1 without a context. */
    public static int nativeRun(long context, byte[] in, int inFormat, byte[] out, int outFormat) {
        return context == 0 ? -1 : 0;
    }

    public static void nativeRelease(long context) {
    }
}
