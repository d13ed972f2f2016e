/*
 * A Function1 adapter that forwards EIS processing callbacks to the Flutter plugin. Kind 0 treats
 * its argument as an integer progress percentage, and any other kind treats it as the finished
 * output path. Both branches log, and when a callback handler is present they pass a value to the
 * plugin's dispatchEvent; a null handler means logging only.
 */
package app.glass.sdk;


import kotlin.collections.MapsKt;

import kotlin.jvm.functions.Function1;

import kotlin.Pair;

import app.glass.GlassCallbackHandler;
import app.glass.GlassSdkPlugin;

import android.util.Log;

public final class EisCallback implements Function1 {
    public final int kind;
    public final GlassCallbackHandler task;

    public EisCallback(GlassCallbackHandler glassCallbackHandler, int i) {
        this.kind = i;
        this.task = glassCallbackHandler;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Integer num = (Integer) obj;
                Log.d("", "EIS progress: " + num + "%");
                GlassCallbackHandler glassCallbackHandler = this.task;
                if (glassCallbackHandler != null) {
                    Log.d("GlassSdkPlugin", "" + num);
                    glassCallbackHandler.plugin.dispatchEvent(num, "");
                }
                return null;
            default:
                String str = (String) obj;
                Log.d("", "EIS finished, output: " + str);
                GlassCallbackHandler glassCallbackHandler2 = this.task;
                if (glassCallbackHandler2 != null) {
                    // Success means only a non-null, non-empty path; for "" this gives
                    // success=false, an empty outputPath and the fixed failure message.
                    boolean isNotEmpty = str != null && !str.isEmpty();
                    String str2 = isNotEmpty ? str : null;
                    String str3 = isNotEmpty ? null : "处理失败，未生成输出文件";
                    Log.d("GlassSdkPlugin", "onAwEisFinish: success=" + isNotEmpty + ", outputPath=" + str2 + ", errorMsg=" + str3);
                    GlassSdkPlugin glassSdkPlugin = glassCallbackHandler2.plugin;
                    // The map always carries all three keys, and null values are replaced by empty
                    // strings before dispatch.
                    Pair[] keyValueArr = new Pair[3];
                    keyValueArr[0] = new Pair("success", Boolean.valueOf(isNotEmpty));
                    keyValueArr[1] = new Pair("outputPath", str2 == null ? "" : str2);
                    keyValueArr[2] = new Pair("errorMsg", str3 == null ? "" : str3);
                    glassSdkPlugin.dispatchEvent(MapsKt.mapOf(keyValueArr), "");
                }
                return null;
        }
    }
}
