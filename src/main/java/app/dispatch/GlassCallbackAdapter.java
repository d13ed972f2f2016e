/*
 * Adapts two library callbacks to the shared CustomCmdParser. Decoded audio from the stream
 * decoder becomes an onRecordData event on the plugin. A successful device-info request becomes a
 * battery report through the parser's listener. Error callbacks are logged or ignored, start and
 * completion notices do nothing, and nothing is forwarded while the parser has no listener.
 */
package app.dispatch;

import app.glass.GlassCallbackHandler;
import app.glass.GlassSdkPlugin;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;

public final class GlassCallbackAdapter implements OnDecodeStreamCallback, OnRcspActionCallback {
    public final CustomCmdParser helper;

    public GlassCallbackAdapter(CustomCmdParser helper) {
        this.helper = helper;
    }

    @Override
    public void onError(int code, String message) {
    }

    @Override
    public void onComplete(String s) {
    }

    @Override
    public void onDecodeStream(byte[] data) {
        if (helper.listener != null) {
            GlassCallbackHandler handler = helper.listener;
            Log.d("GlassSdkPlugin", "onRecordData: " + data.length + " bytes");
            // Decoded audio is forwarded only while no interceptor is installed.
            if (GlassSdkPlugin.audioSession == null) {
                GlassSdkPlugin plugin = handler.plugin;
                plugin.dispatchEvent(data, "onRecordData");
            }
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(BluetoothDevice device, Object response) {
        // The cast assumes this adapter is registered only for requests whose response is an
        // ADVInfoResponse; any other type throws ClassCastException here.
        ADVInfoResponse advInfo = (ADVInfoResponse) response;
        Integer left = advInfo.getLeftDeviceQuantity();
        Integer right = advInfo.getRightDeviceQuantity();
        Integer charging = advInfo.getChargingBinQuantity();
        Log.d("CustomCmdParsesHelper", "getDeviceInfo: " + left);
        if (helper.listener != null) {
            // Values stay boxed Integers, and no unboxing or range check happens here.
            helper.listener.reportDeviceBattery(left, right, charging);
        }
    }

    @Override
    public void onError(BluetoothDevice device, BaseError error) {
        Log.d("CustomCmdParsesHelper", "getDeviceInfo error: " + error.getMessage());
    }
}
