// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.data;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.tool.handler.RcspPacketParse;

/** One command on its way to a device, with its frame, its callbacks and its resend state. */
public class SendDataInfo {
    private final BluetoothDevice device;
    private final BasePacket basePacket;
    private final CommandCallback callback;
    private final RcspCommandCallback rcspCmdCallback;
    private final int timeoutMs;
    private CommandBase command;
    private long sendTime;
    private int reSendCount;

    public SendDataInfo(BluetoothDevice device, CommandBase command, BasePacket basePacket, int timeoutMs,
                        CommandCallback callback, RcspCommandCallback rcspCmdCallback) {
        this.device = device;
        this.command = command;
        this.basePacket = basePacket;
        this.timeoutMs = timeoutMs;
        this.callback = callback;
        this.rcspCmdCallback = rcspCmdCallback;
    }

    public BluetoothDevice getDevice() { return device; }
    public BasePacket getBasePacket() { return basePacket; }
    public CommandCallback getCallback() { return callback; }
    public RcspCommandCallback getRcspCmdCallback() { return rcspCmdCallback; }
    public int getTimeoutMs() { return timeoutMs; }
    public CommandBase getCommand() { return command; }
    public void setCommand(CommandBase command) { this.command = command; }
    public long getSendTime() { return sendTime; }
    public void setSendTime(long sendTime) { this.sendTime = sendTime; }
    public int getReSendCount() { return reSendCount; }
    public void setReSendCount(int reSendCount) { this.reSendCount = reSendCount; }
    public int getOpCode() { return basePacket.getOpCode(); }
    public int getSn() { return basePacket.getOpCodeSn(); }

    /** The frame's bytes as they go over the link. */
    public byte[] getSendData() { return RcspPacketParse.pack(basePacket); }
}
