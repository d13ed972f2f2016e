// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.tool.handler;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;

public interface OnRcspHandlerListener {
    void onReceivedCommand(BluetoothDevice device, CommandBase command);

    void onError(BluetoothDevice device, BaseError error);
}
