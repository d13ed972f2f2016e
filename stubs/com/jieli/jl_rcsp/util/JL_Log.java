// Stand-in for the vendor RCSP watch library (com.jieli.jl_rcsp), served by no registry. Only the
// members the project calls.
package com.jieli.jl_rcsp.util;

import android.content.Context;

public class JL_Log {
    public static volatile boolean isLog;
    public static volatile String tagPrefix = "";

    public static void configureLog(Context context, boolean log, boolean saveFile) {
        isLog = log;
    }

    public static void setTagPrefix(String prefix) {
        tagPrefix = prefix;
    }
}
