// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.tool.handler;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.data.ReceivedDataInfo;
import com.jieli.bluetooth.bean.data.SendDataInfo;
import java.util.ArrayList;

public interface IDataHandler {
    void addRecvData(ReceivedDataInfo info);

    void addSendData(SendDataInfo info);

    ArrayList<BasePacket> findPacketData(BluetoothDevice device, byte[] data);

    void release();
}
