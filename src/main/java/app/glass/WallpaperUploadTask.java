/*
 * Zero-argument function object that starts a wallpaper upload with the captured path, width,
 * height and quality. Invoking it calls GlassController.sendWallpaper with a StartGuard built from
 * the same plugin, cancelled flag and result. A throwable raised while starting is sent to
 * completeOnce with that same flag and result, so both completion paths go through the shared
 * flag.
 */
package app.glass;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import app.glass.sdk.GlassController;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WallpaperUploadTask extends FunctionReferenceImpl implements Function0 {
    public final String filePath;
    public final int height;
    public final int quality;
    public final GlassSdkPlugin plugin;
    public final AtomicBoolean cancelled;
    public final MethodChannel.Result result;
    public final int width;

    @Override
    public final Object invoke() {
        try {
            GlassController.getInstance().sendWallpaper(this.filePath, this.width, this.height, this.quality,
                    new StartGuard(this.plugin, this.cancelled, this.result));
        } catch (Throwable e) {
            GlassSdkPlugin.completeOnce(this.cancelled, this.plugin, this.result, e.getMessage(), e);
        }
        // Returns Unit whether the start succeeded or threw, so the outcome reaches the caller
        // only through the Flutter result.
        return Unit.INSTANCE;
    }

    public WallpaperUploadTask(String str, int width, int height, int quality, GlassSdkPlugin glassSdkPlugin, AtomicBoolean atomicBoolean, MethodChannel.Result result) {
        // The arity 0 matches Function0. The name and signature strings are only the function
        // reference's reflection metadata and take no part in the upload.
        super(0, GlassSdkPlugin.class, "startUpload", "uploadWallpaper$startUpload(Ljava/lang/String;IIILcom/fentelor/kunjing/app/glass/GlassSdkPlugin;Ljava/util/concurrent/atomic/AtomicBoolean;Lio/flutter/plugin/common/MethodChannel$Result;)V", 0);
        this.filePath = str;
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.plugin = glassSdkPlugin;
        this.cancelled = atomicBoolean;
        this.result = result;
    }
}
