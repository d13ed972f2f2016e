/*
 * Handles device settings info from TWS events by forwarding the left, right and charging-case
 * quantities to the shared parser's listener, the same report GlassCallbackAdapter makes after an
 * explicit query.
 */
package app.dispatch;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTwsEventListener;

public final class TwsSettingsCallback extends OnTwsEventListener {
    public final CustomCmdParser helper;

    public TwsSettingsCallback(CustomCmdParser helper) {
        this.helper = helper;
    }

    @Override
    public final void onDeviceSettingsInfo(BluetoothDevice device, int status, ADVInfoResponse advInfo) {
        // The base handler runs first; a null advInfo then skips the report entirely rather than
        // sending empty levels.
        super.onDeviceSettingsInfo(device, status, advInfo);
        if (advInfo != null) {
            Integer left = advInfo.getLeftDeviceQuantity();
            Integer right = advInfo.getRightDeviceQuantity();
            Integer charging = advInfo.getChargingBinQuantity();
            Log.d("CustomCmdParsesHelper", "getDeviceInfo1: " + left);
            if (helper.listener != null) {
                helper.listener.reportDeviceBattery(left, right, charging);
            }
        }
    }
}
