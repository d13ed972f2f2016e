/*
 * Polls until the IWatchManager held inside a WatchOpImpl reports that it is initialized, then
 * requests the wallpaper watch list with a GallerySaverHandler. The manager is found by reflection
 * on each run, and a missing field or any reflection failure counts as not ready. Until then it
 * reposts the runnable held in readyCheck every 200 ms. Once 15 seconds have passed since
 * startTime, it reports a timeout message through callback instead.
 */
package app.glass;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.jieli.jl_rcsp.impl.WatchOpImpl;

import java.lang.reflect.Field;

import app.speech.ResultHandler;
import gallery.saver.GallerySaverHandler;

/** 壁纸手表就绪轮询器：WatchManager 初始化完成后读取壁纸列表，否则每 200ms 重试，超过 15 秒报告超时。 */
public final class WatchReadyPoller implements Runnable {
    public final WatchOpImpl watchOp; public final GlassSdkPlugin plugin; public final BluetoothDevice device;
    public final WallpaperUploadTask listener; public final ResultHandler callback; public final long startTime; public final Ref.ObjectRef readyCheck;

    public WatchReadyPoller(GlassSdkPlugin plugin, WatchOpImpl watchOp, BluetoothDevice device, WallpaperUploadTask listener, ResultHandler callback, long startTime, Ref.ObjectRef readyCheck) {
        this.plugin = plugin; this.watchOp = watchOp; this.device = device; this.listener = listener; this.callback = callback; this.startTime = startTime; this.readyCheck = readyCheck;
    }

    @Override
    public void run() {
        com.jieli.jl_rcsp.interfaces.watch.IWatchManager manager = null;
        try {
            // getDeclaredFields covers only WatchOpImpl's own fields, not inherited ones. The
            // first field whose type is assignable to IWatchManager is used.
            java.lang.reflect.Field[] fields = WatchOpImpl.class.getDeclaredFields();
            Intrinsics.checkNotNullExpressionValue(fields, "getDeclaredFields(...)");
            int length = fields.length;
            java.lang.reflect.Field field = null;
            int index = 0;
            // 通过反射查找 WatchOpImpl 中持有的 IWatchManager 字段
            while (true) {
                if (index >= length) break;
                Class<?> type = com.jieli.jl_rcsp.interfaces.watch.IWatchManager.class;
                Field candidate = fields[index];
                if (type.isAssignableFrom(candidate.getType())) { field = candidate; break; }
                index++;
            }
            if (field != null) {
                // setAccessible lets field.get read a field that may be private. Any exception
                // from the lookup is caught below and leaves manager null.
                field.setAccessible(true);
                Object value = field.get(watchOp);
                if (value instanceof com.jieli.jl_rcsp.interfaces.watch.IWatchManager) manager = (com.jieli.jl_rcsp.interfaces.watch.IWatchManager) value;
            }
        } catch (Throwable error) {
            Log.e("GlassSdkPlugin", "Unable to access the wallpaper Watch manager", error);
        }
        boolean managerReady = manager != null && manager.isInit();
        if (managerReady) {
            Log.d("GlassSdkPlugin", "Wallpaper Watch system is ready for " + device.getAddress());
            watchOp.listWatchList(new GallerySaverHandler(listener, plugin, watchOp, callback, 11));
        } else if (SystemClock.elapsedRealtime() - startTime >= 15000L) {
            Log.e("GlassSdkPlugin", "Wallpaper Watch system initialization timed out: rcspInit=" + watchOp.isRcspInit() + ", manager=" + (manager != null));
            callback.invoke("Wallpaper Watch system initialization timed out.");
        } else {
            Handler handler = plugin.handler;
            // The runnable to repost comes from readyCheck rather than this object, and a null
            // element throws instead of being posted.
            Runnable readyRunnable = (Runnable) readyCheck.element;
            if (readyRunnable == null) Intrinsics.throwUninitializedPropertyAccessException("checkReady");
            handler.postDelayed(readyRunnable, 200L);
        }
    }
}
