/*
 * Holds one alarm event for a device and passes it to an IRcspEventListener when onCallback is
 * invoked. The type chosen at construction decides whether the listener gets the alarm
 * notification or the alarm update notification.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.device.alarm.AlarmBean;
import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;

public final class AlarmCallback implements CbBasicHelper.ICallbackHandler {

    // selects which notification this handler delivers
    public final int type;
    public final BluetoothDevice device;
    /**
     * Stored as given and passed on unchanged to whichever dispatch method type selects.
     */
    public final AlarmBean alarmBean;

    public AlarmCallback(BluetoothDevice device, AlarmBean alarmBean, int type) {
        this.type = type;
        this.device = device;
        this.alarmBean = alarmBean;
    }



    /**
     * Type 0 goes to dispatchAlarmBean. Any other value, such as 1, falls to
     * dispatchAlarmBeanUpdate. The listener argument must be an IRcspEventListener, or the cast
     * throws ClassCastException.
     */
    @Override
    public final void onCallback(Object obj) {
        switch (type) {
            case 0:
                RcspEventListenerManager.dispatchAlarmBean(device, alarmBean, (IRcspEventListener) obj);
                break;
            default:
                RcspEventListenerManager.dispatchAlarmBeanUpdate(device, alarmBean, (IRcspEventListener) obj);
                break;
        }
    }
}
