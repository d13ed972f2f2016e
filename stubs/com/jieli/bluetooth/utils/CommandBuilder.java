// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.utils;

import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.parameter.CustomParam;

public class CommandBuilder {
    public static CustomCmd buildCustomCmd(byte[] data) {
        return new CustomCmd(new CustomParam(data));
    }
}
