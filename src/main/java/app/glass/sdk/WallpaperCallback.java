/*
 * One callback type serves several asynchronous steps of GlassController: bitmap conversion, file
 * upload progress and completion, an RCSP command response, and RCSP action results for key
 * settings. The kind passed at construction picks the behaviour where one method is shared.
 * onStart, onError and onSuccess branch on it; the other methods ignore it. A successful
 * conversion stores the converted path and starts the upload. A finished upload settles the
 * pending request at most once and resets the controller state. Failures go to failRequest or
 * failTransfer with a message.
 */
package app.glass.sdk;

import app.glass.GlassSdkPlugin;
import app.glass.PluginHolder;
import app.glass.StartGuard;

import app.speech.ResultCallbackRunnable;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ranges.RangesKt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bmp_convert.ConvertResult;
import com.jieli.bmp_convert.OnConvertListener;
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class WallpaperCallback implements OnConvertListener, OnFatFileProgressListener, RcspCommandCallback, OnRcspActionCallback {
    public final int kind;
    public final GlassController owner;

    public WallpaperCallback(GlassController glassController, int i) {
        this.kind = i;
        this.owner = glassController;
    }

    public WallpaperCallback(GlassController glassController, Object obj, int i) {
        this.kind = i;
        this.owner = glassController;
    }

    @Override
    public void onStart(String str) {
        // Kind 0 is the instance WallpaperStep gives the bitmap converter, so this branch logs the
        // start of the conversion.
        switch (this.kind) {
            case 0:
                Log.d("", "bitmapConvert start: " + str);
                return;
            default:
                GlassController glassController = this.owner;
                StartGuard startGuard = glassController.pendingRequest;
                for (PluginHolder pluginHolder : glassController.eventSinks) {
                    pluginHolder.getClass();
                }
                return;
        }
    }

    @Override
    public void onStop(int i) {
        GlassController glassController = this.owner;
        // Result 0 counts as a finished upload; any other value fails the pending request with
        // that code, for example "Upload wallpaper failed, result = 3".
        if (i == 0) {
            StartGuard startGuard = glassController.pendingRequest;
            if (startGuard != null) {
                AtomicBoolean atomicBoolean = startGuard.done;
                GlassSdkPlugin glassSdkPlugin = startGuard.plugin;
                MethodChannel.Result methodResult = startGuard.callback;
                // compareAndSet on the request's done flag answers the Flutter result only once,
                // even if another path has already settled the same request; the answer is posted
                // on the plugin handler.
                if (atomicBoolean.compareAndSet(false, true)) {
                    glassSdkPlugin.handler.post(new ResultCallbackRunnable(8, methodResult));
                }
            }
            for (PluginHolder pluginHolder : glassController.eventSinks) {
                pluginHolder.getClass();
            }
            // State is reset even when no request was pending or it was already settled.
            glassController.resetState();
            return;
        }
        glassController.failRequest("Upload wallpaper failed, result = " + i, glassController.pendingRequest);
    }

    @Override
    public void onStop(ConvertResult convertResult, String str) {
    }

    @Override
    public void onStop(boolean z, String str) {
        // On success the string is the converted file path, which is stored under the state lock
        // before the upload starts; on failure it is only used in the error message.
        if (z) {
            GlassController glassController = this.owner;
            synchronized (glassController.stateLock) {
                glassController.convertedPath = str;
            }
            GlassController.uploadWallpaperFile(this.owner);
            return;
        }
        GlassController glassController2 = this.owner;
        BluetoothDevice targetDevice = glassController2.getTargetDevice();
        StartGuard startGuard = glassController2.pendingRequest;
        glassController2.failRequest("Bitmap convert failed: " + str, startGuard);
    }

    @Override
    public void onCommandResponse(BluetoothDevice bluetoothDevice, CommandBase commandBase) {
        // Only a missing command or missing parameter fails the pending transfer; a response that
        // has a parameter leads to no action here.
        if (commandBase == null || commandBase.getParam() == null) {
            GlassController glassController = this.owner;
            glassController.failTransfer("Get barrage list response param is null", glassController.pendingTransfer);
        }
    }

    @Override
    public void onErrCode(BluetoothDevice bluetoothDevice, BaseError baseError) {
        String str = "Get barrage list error: " + baseError;
        GlassController glassController = this.owner;
        glassController.failTransfer(str, glassController.pendingTransfer);
    }

    @Override
    public void onError(BluetoothDevice bluetoothDevice, BaseError baseError) {
        // Every kind ends in notifyStaticIdle. Kind 4 first reports a failed key-function read
        // with an empty byte array. Other kinds not listed also notify the controller's listeners
        // that it is idle.
        switch (this.kind) {
            case 3:
                GlassController.notifyStaticIdle(this.owner);
                return;
            case 4:
                byte[] bArr = new byte[0];
                GlassController glassController2 = this.owner;
                GlassController.notifyKeyFunctionGet(glassController2, bArr, false);
                GlassController.notifyStaticIdle(glassController2);
                return;
            case 5:
                GlassController glassController3 = this.owner;
                for (PluginHolder pluginHolder : glassController3.eventSinks) {
                    pluginHolder.getClass();
                }
                GlassController.notifyStaticIdle(glassController3);
                return;
            default:
                GlassController glassController4 = this.owner;
                glassController4.notifyListenersIdle();
                GlassController.notifyStaticIdle(glassController4);
                return;
        }
    }

    @Override
    public void onSuccess(BluetoothDevice bluetoothDevice, Object obj) {
        switch (this.kind) {
            case 3:
                Integer num = (Integer) obj;
                // A null result is passed on as -1.
                if (num == null) {
                    num = -1;
                }
                this.owner.notifyKeyFunctionSet(num.intValue());
                return;
            case 4:
                ADVInfoResponse aDVInfoResponse = (ADVInfoResponse) obj;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Key settings are concatenated in list order, skipping null entries and empty
                // data; two settings of 3 and 4 bytes give a 7-byte array. A missing response or
                // list still reports success, with an empty array.
                if (aDVInfoResponse != null && aDVInfoResponse.getKeySettingsList() != null) {
                    for (ADVInfoResponse.KeySettings keySettings : aDVInfoResponse.getKeySettingsList()) {
                        if (keySettings != null) {
                            byte[] data = keySettings.toData();
                            if (data != null && data.length > 0) {
                                byteArrayOutputStream.write(data, 0, data.length);
                            }
                        }
                    }
                }
                GlassController.notifyKeyFunctionGet(this.owner, byteArrayOutputStream.toByteArray(), true);
                return;
            case 5:
                Boolean bool = (Boolean) obj;
                if (bool != null) {
                    bool.booleanValue();
                }
                for (PluginHolder pluginHolder : this.owner.eventSinks) {
                    pluginHolder.getClass();
                }
                return;
            default:
                Boolean bool2 = (Boolean) obj;
                if (bool2 != null) {
                    bool2.booleanValue();
                }
                this.owner.notifyListenersIdle();
                return;
        }
    }

    @Override
    public void onProgress(float f) {
        // The float is truncated toward zero and then clamped to 0..100: 57.9 gives 57, 120.0
        // gives 100, and -3.2 gives -3 and then 0. Progress is dispatched only while a request is
        // pending.
        int i = (int) f;
        GlassController glassController = this.owner;
        StartGuard startGuard = glassController.pendingRequest;
        if (startGuard != null) {
            startGuard.plugin.dispatchEvent(RangesKt.coerceIn(i, 0, 100), "onWallpaperUploadProgress");
        }
        for (PluginHolder pluginHolder : glassController.eventSinks) {
            pluginHolder.getClass();
        }
    }
}
