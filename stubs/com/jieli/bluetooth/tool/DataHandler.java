// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.tool;

import com.jieli.bluetooth.bean.data.SendDataInfo;
import com.jieli.bluetooth.tool.handler.IDataHandler;

/** Hands commands to the data handler of the connected device. */
public class DataHandler {
    public static volatile IDataHandler handler;

    public static void b(SendDataInfo info) {
        IDataHandler current = handler;
        if (current != null) {
            current.addSendData(info);
        }
    }
}
