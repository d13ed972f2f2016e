// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.tool;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BasePacket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Commands sent and not yet answered, by device, opcode and sn. */
public class CommandHelper {
    private static final CommandHelper INSTANCE = new CommandHelper();
    private final Map<String, Long> pending = new ConcurrentHashMap<>();

    public static CommandHelper getInstance() {
        return INSTANCE;
    }

    private static String key(BluetoothDevice device, int opCode, int sn) {
        return (device == null ? "" : device.getAddress()) + "/" + opCode + "/" + sn;
    }

    public void addCommandBase(BluetoothDevice device, int opCode, int sn) {
        pending.put(key(device, opCode, sn), System.currentTimeMillis());
    }

    public boolean isPending(BluetoothDevice device, int opCode, int sn) {
        return pending.containsKey(key(device, opCode, sn));
    }

    public void removeCommandBase(BluetoothDevice device, BasePacket packet) {
        if (packet != null) removeCommandBase(device, packet.getOpCode(), packet.getOpCodeSn());
    }

    public void removeCommandBase(BluetoothDevice device, int opCode, int sn) {
        pending.remove(key(device, opCode, sn));
    }

    public void release() {
        pending.clear();
    }
}
