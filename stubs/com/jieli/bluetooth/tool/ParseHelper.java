// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.base.CommandBase;

/** Turns a received frame into a command. */
public class ParseHelper {
    /** A command from the device (type 1) or a reply to one sent (type 0); null for no frame. */
    public static CommandBase convert2Command(BluetoothDevice device, BasePacket packet) {
        if (packet == null) {
            return null;
        }
        CommandBase command = new CommandBase(packet.getOpCode(), "Cmd" + packet.getOpCode());
        command.setOpCodeSn(packet.getOpCodeSn());
        command.setResponseCmd(packet.getType() == 0);
        command.setParam(packet.getParamData());
        return command;
    }
}
