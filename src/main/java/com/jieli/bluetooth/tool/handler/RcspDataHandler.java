/*
 * Sends RCSP packets to a Bluetooth device, matches incoming packets to the sends waiting for
 * them, and reports replies, errors and timeouts to callbacks. addSendData and addRecvData post
 * their input to a private HandlerThread as tasks. There, sendData writes data and
 * handleReceivedData parses and matches it. A send that expects a reply stays in sendQueue with a
 * delayed TimeOutCheck message keyed by buildTimeoutWhat; a matching reply removes both, while an
 * expired check resends or finally fails the send. Error reports are posted to the main looper.
 * release cancels pending work, fails what is still queued and stops the thread.
 */
package com.jieli.bluetooth.tool.handler;

import app.network.CallbackRunnable;

import app.bridge.TaskRunnable;
import app.bridge.NativeTask;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.BasePacket;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.data.ReceivedDataInfo;
import com.jieli.bluetooth.bean.data.SendDataInfo;
import com.jieli.bluetooth.interfaces.bluetooth.CommandCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothProxy;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.tool.CommandHelper;
import com.jieli.bluetooth.tool.DeviceStatusManager;
import com.jieli.bluetooth.tool.ParseHelper;
import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class RcspDataHandler implements IDataHandler {
    public static final String TAG = "RcspDataHandler";
    /**
     * Last non-response command passed to the listener, kept so that handleReceivedCommand can
     * drop an identical command arriving next; release resets it to null.
     */
    public CommandBase currentCommand;
    public final OnRcspHandlerListener listener;
    public final Handler mainHandler;
    public final RcspPacketParse packetParser;
    public final IBluetoothProxy proxy;
    /**
     * Sends still waiting for a reply, searched by findCacheData and cleared by release.
     * Copy-on-write iteration works on a snapshot, so removals during a scan do not throw.
     */
    public final CopyOnWriteArrayList<SendDataInfo> sendQueue;
    public final DeviceStatusManager statusManager;
    public final HandlerThread workThread = new HandlerThread(TAG);
    public final Handler workHandler;

    public RcspDataHandler(IBluetoothProxy bluetoothProxy, OnRcspHandlerListener listener2) {
        this.proxy = bluetoothProxy;
        // The exception stops construction before the thread is started, so no handler exists with
        // a null proxy.
        if (bluetoothProxy == null) {
            throw new NullPointerException("IBluetoothProxy can not be null.");
        }
        this.listener = listener2;
        this.statusManager = DeviceStatusManager.getInstance();
        this.packetParser = new RcspPacketParse();
        this.sendQueue = new CopyOnWriteArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The thread must be started before getLooper is called, since getLooper gives null for a
        // thread that was never started.
        this.workThread.start();
        // Messages whose obj is a Runnable, such as the TimeOutCheck from sendData, run through
        // this callback. Tasks added with post() skip it and run directly.
        this.workHandler = new Handler(this.workThread.getLooper(), new HandlerCallbackDispatch(0));
    }

    /**
     * Runs obj only when it is a Runnable, yet returns true either way, so the Handler's own
     * handleMessage is never reached.
     */
    public static boolean runMessage(Message message) {
        Object obj = message.obj;
        if (!(obj instanceof Runnable)) {
            return true;
        }
        ((Runnable) obj).run();
        return true;
    }

    @Override // com.jieli.bluetooth.tool.handler.IDataHandler
    public void addRecvData(ReceivedDataInfo receivedDataInfo) {
        this.workHandler.post(new NativeTask(this, receivedDataInfo, 25));
    }

    /**
     * Splits the received bytes into packets sized by the communication MTU, then handles each
     * packet in order. A packet either goes to the listener as a command or completes the queued
     * send with the same opcode, sn and device.
     */
    public final void handleReceivedData(ReceivedDataInfo receivedDataInfo) {
        BluetoothDevice device = receivedDataInfo.getDevice();
        ArrayList<BasePacket> findPacketData = findPacketData(device, receivedDataInfo.getData());
        if (findPacketData == null || findPacketData.isEmpty()) {
            JL_Log.i(TAG, "addRecvData", "Not found command.");
            return;
        }
        Iterator<BasePacket> iterator = findPacketData.iterator();
        while (iterator.hasNext()) {
            BasePacket next = iterator.next();
            CommandBase convert2Command = ParseHelper.convert2Command(device, next);
            // Type 1 packets only reach the listener. Every other type is taken as a reply to a
            // queued send.
            if (next.getType() == 1) {
                handleReceivedCommand(device, convert2Command);
            } else {
                SendDataInfo findCacheData2 = findCacheData(device, next);
                if (findCacheData2 == null) {
                    JL_Log.i(TAG, "addRecvData", "not found cache data info. " + next);
                    // A reply with no matching send skips the removeCommandBase call below, so its
                    // CommandHelper entry is left in place.
                    continue;
                } else {
                    if (convert2Command == null) {
                        // A reply that cannot be turned into a command still ends the send, but as
                        // an error instead of a response.
                        sendError(findCacheData2, new BaseError(3, 12293).setOpCode(next.getOpCode()).setSn(next.getOpCodeSn()));
                    } else {
                        handleReceivedCommand(device, convert2Command);
                        findCacheData2.setCommand(convert2Command);
                        callbackCommand(findCacheData2);
                    }
                    // Dropping the entry and its timeout message together ends the wait, so
                    // TimeOutCheck can no longer resend or fail this send.
                    this.sendQueue.remove(findCacheData2);
                    this.workHandler.removeMessages(buildTimeoutWhat(findCacheData2));
                }
            }
            CommandHelper.getInstance().removeCommandBase(device, next);
        }
    }

    @Override // com.jieli.bluetooth.tool.handler.IDataHandler
    public void addSendData(SendDataInfo sendDataInfo) {
        this.workHandler.post(new NativeTask(this, sendDataInfo, 26));
    }

    private void handleReceivedCommand(BluetoothDevice bluetoothDevice, CommandBase commandBase) {
        // Does nothing unless the device, the command and the listener are all non-null.
        if (bluetoothDevice != null && commandBase != null && this.listener != null) {
            JL_Log.d(TAG, "RX", "device : " + bluetoothDevice + ", " + commandBase);
            // Only non-response commands are deduplicated, by CommandBase.equals against the last
            // one forwarded. A repeat is logged and dropped. Responses always pass and never
            // replace currentCommand.
            if (!commandBase.isResponseCmd()) {
                if (commandBase.equals(this.currentCommand)) {
                    JL_Log.w(TAG, "RX", "Same as the previous command, skip this commands. opCode : " + CommonUtil.formatInt(commandBase.getId()) + ", sn : " + CommonUtil.formatInt(commandBase.getOpCodeSn()));
                    return;
                }
                this.currentCommand = commandBase;
            }
            this.listener.onReceivedCommand(bluetoothDevice, commandBase);
        }
    }

    public final void sendData(SendDataInfo sendDataInfo) {
        // Removes the send from the queue, where a resend may already sit, and reports a write
        // error without scheduling a timeout.
        if (!writeWithRetry(sendDataInfo)) {
            this.sendQueue.remove(sendDataInfo);
            sendError(sendDataInfo, new BaseError(3, 12290));
            return;
        }
        BluetoothDevice device = sendDataInfo.getDevice();
        JL_Log.d(TAG, "TX", "device : " + device + ", " + sendDataInfo.getCommand());
        sendDataInfo.setSendTime(getCurrentTime());
        // Sends that expect a reply wait in sendQueue under a timeout. All others complete at once
        // with no reply command attached.
        if (sendDataInfo.getBasePacket().getHasResponse() == 1) {
            // On a resend the entry is already queued, and this check keeps it from being added
            // twice.
            if (!this.sendQueue.contains(sendDataInfo)) {
                this.sendQueue.add(sendDataInfo);
            }
            int buildTimeoutWhat = buildTimeoutWhat(sendDataInfo);
            // Cancels any earlier check with the same opcode and sn first, so a resend restarts
            // the wait instead of leaving two timers running.
            this.workHandler.removeMessages(buildTimeoutWhat);
            this.workHandler.sendMessageDelayed(this.workHandler.obtainMessage(buildTimeoutWhat, new TimeOutCheck(sendDataInfo)), sendDataInfo.getTimeoutMs());
            return;
        }
        callbackCommand(sendDataInfo);
    }

    /**
     * Wraps both callbacks and the send in a CallbackRunnable. Whether that runs now or through
     * the main looper depends on the opcode. A null send is ignored.
     */
    private void callbackCommand(final SendDataInfo sendDataInfo) {
        if (sendDataInfo != null) {
            final CommandCallback callback = sendDataInfo.getCallback();
            final RcspCommandCallback rcspCmdCallback = sendDataInfo.getRcspCmdCallback();
            // Responses with opcode 52 are delivered on the current thread, all others on the main thread.
            boolean z = sendDataInfo.getOpCode() != 52;
            JL_Log.d(TAG, "callbackCmd", "isNeedCallbackInMain : " + z);
            CallbackRunnable callbackRunnable = new CallbackRunnable(callback, sendDataInfo, rcspCmdCallback, 26);
            if (z) {
                this.mainHandler.post(callbackRunnable);
            } else {
                callbackRunnable.run();
            }
        }
    }

    /**
     * Calls each callback that is not null with the command stored on the send; the RCSP callback
     * also receives the device. With both null, only the log line runs.
     */
    public static void notifyCommandResponse(CommandCallback commandCallback, SendDataInfo sendDataInfo, RcspCommandCallback rcspCommandCallback) {
        JL_Log.d(TAG, "callbackCmd", "callback");
        if (commandCallback != null) {
            commandCallback.onCommandResponse(sendDataInfo.getCommand());
        }
        if (rcspCommandCallback != null) {
            rcspCommandCallback.onCommandResponse(sendDataInfo.getDevice(), sendDataInfo.getCommand());
        }
    }

    /**
     * Writes the send's own opcode and sn onto the error, replacing any the caller set, then posts
     * the report to the main looper. Nothing happens if either argument is null.
     */
    public final void sendError(SendDataInfo sendDataInfo, BaseError baseError) {
        if (sendDataInfo != null && baseError != null) {
            baseError.setOpCode(sendDataInfo.getOpCode()).setSn(sendDataInfo.getSn());
            JL_Log.w(TAG, "callError", "device : " + sendDataInfo.getDevice() + ", " + baseError);
            final CommandCallback callback = sendDataInfo.getCallback();
            final RcspCommandCallback rcspCmdCallback = sendDataInfo.getRcspCmdCallback();
            this.mainHandler.post(new TaskRunnable(this, rcspCmdCallback, sendDataInfo, baseError, callback, 4));
        }
    }

    /**
     * Reports in a fixed order: RCSP callback, then command callback, then the handler-wide
     * listener. Null ones are skipped.
     */
    public final void notifyErrorCallbacks(RcspCommandCallback rcspCommandCallback, SendDataInfo sendDataInfo, BaseError baseError, CommandCallback commandCallback) {
        if (rcspCommandCallback != null) {
            rcspCommandCallback.onErrCode(sendDataInfo.getDevice(), baseError);
        }
        if (commandCallback != null) {
            commandCallback.onErrCode(baseError);
        }
        OnRcspHandlerListener onRcspHandlerListener = this.listener;
        if (onRcspHandlerListener != null) {
            onRcspHandlerListener.onError(sendDataInfo.getDevice(), baseError);
        }
    }

    /**
     * Returns false without writing when the send is null, its data is empty, or the data is
     * longer than the device's receive MTU. For example, 600 bytes against an MTU of 512 fails
     * before any attempt.
     */
    public final boolean writeWithRetry(SendDataInfo sendDataInfo) {
        if (sendDataInfo == null) {
            return false;
        }
        byte[] sendData = sendDataInfo.getSendData();
        if (sendData == null || sendData.length == 0) {
            JL_Log.i(TAG, "sendData", "send data is null.");
            return false;
        }
        int receiveMtu = getReceiveMtu(sendDataInfo.getDevice());
        if (sendData.length > receiveMtu) {
            JL_Log.w(TAG, "sendData", "send data over communication mtu [" + receiveMtu + "] limit.");
            return false;
        }
        boolean z = false;
        // Makes at most three attempts and stops at the first success, sleeping 10 ms after each
        // failure. An interrupt during the sleep is only printed, and the loop goes on.
        for (int i = 0; i < 3 && !(z = this.proxy.sendDataToDevice(sendDataInfo.getDevice(), sendData)); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        JL_Log.d(TAG, "sendData", "send ret : " + z);
        return z;
    }

    private int getCommunicationMtu(BluetoothDevice bluetoothDevice) {
        return this.statusManager.getMaxCommunicationMtu(bluetoothDevice);
    }

    /**
     * Outgoing length checks use the receive MTU, while incoming parsing uses the communication
     * MTU from getCommunicationMtu.
     */
    public final int getReceiveMtu(BluetoothDevice bluetoothDevice) {
        return this.statusManager.getMaxReceiveMtu(bluetoothDevice);
    }

    @Override // com.jieli.bluetooth.tool.handler.IDataHandler
    public ArrayList<BasePacket> findPacketData(BluetoothDevice bluetoothDevice, byte[] bArr) {
        return this.packetParser.findPacketData(getCommunicationMtu(bluetoothDevice), bArr);
    }

    /**
     * Linear scan that returns the first queued send whose opcode, sn and device all match the
     * packet. It returns null for a null packet or when nothing matches.
     */
    public final SendDataInfo findCacheData(BluetoothDevice bluetoothDevice, BasePacket basePacket) {
        if (basePacket == null) {
            return null;
        }
        Iterator<SendDataInfo> it = this.sendQueue.iterator();
        while (it.hasNext()) {
            SendDataInfo next = it.next();
            if (next.getOpCode() == basePacket.getOpCode() && next.getSn() == basePacket.getOpCodeSn() && BluetoothUtil.deviceEquals(next.getDevice(), bluetoothDevice)) {
                return next;
            }
        }
        return null;
    }

    // Timeout message id: sn in the high bits, opcode in the low 16 bits.
    public final int buildTimeoutWhat(SendDataInfo sendDataInfo) {
        if (sendDataInfo == null) {
            return Integer.MAX_VALUE;
        }
        return (sendDataInfo.getSn() << 16) | sendDataInfo.getOpCode();
    }

    public final long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override // com.jieli.bluetooth.tool.handler.IDataHandler
    public void release() {
        JL_Log.i(TAG, "release", "=====>>>");
        this.currentCommand = null;
        // Both handlers belong to this instance, so these calls drop every send, receive, timeout
        // and main-thread report it has posted but not yet run.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.workHandler.removeCallbacksAndMessages(null);
        this.packetParser.release();
        CommandHelper.getInstance().release();
        // The queue is copied and then cleared before anyone is told, so callbacks see it empty.
        // Only RCSP callbacks are notified, synchronously on the calling thread, and
        // CommandCallbacks get nothing.
        if (!this.sendQueue.isEmpty()) {
            ArrayList arrayList = new ArrayList(this.sendQueue);
            this.sendQueue.clear();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                SendDataInfo sendDataInfo = (SendDataInfo) it.next();
                RcspCommandCallback rcspCmdCallback = sendDataInfo.getRcspCmdCallback();
                if (rcspCmdCallback != null) {
                    rcspCmdCallback.onErrCode(sendDataInfo.getDevice(), new BaseError(8198));
                }
            }
        }
        this.workThread.quitSafely();
    }

    /**
     * Delayed message body for a send waiting on a reply. It is discarded when the reply arrives
     * or when sendData reschedules the check.
     */
    public class TimeOutCheck implements Runnable {
        public final SendDataInfo sendInfo;

        public TimeOutCheck(SendDataInfo sendDataInfo) {
            this.sendInfo = sendDataInfo;
            // Stamps the send time again, right after sendData has already set it.
            sendDataInfo.setSendTime(RcspDataHandler.this.getCurrentTime());
        }

        @Override // java.lang.Runnable
        public void run() {
            SendDataInfo sendDataInfo = this.sendInfo;
            if (sendDataInfo != null) {
                BasePacket basePacket = sendDataInfo.getBasePacket();
                if (basePacket != null) {
                    BluetoothDevice device = this.sendInfo.getDevice();
                    int opCode = basePacket.getOpCode();
                    int opCodeSn = basePacket.getOpCodeSn();
                    int reSendCount = this.sendInfo.getReSendCount();
                    JL_Log.w(RcspDataHandler.TAG, "TimeOutCheck", CommonUtil.formatString("Waiting for reply command timeout.\ndevice : %s, op : %s, sn : %s, reSendCount : %d.", device, CommonUtil.formatInt(opCode), CommonUtil.formatInt(opCodeSn), Integer.valueOf(reSendCount)));
                    // Below 3, the count is raised and the same send goes back through
                    // addSendData. If the count starts at 0, that allows three resends, and the
                    // fourth expiry unqueues the send, drops its CommandHelper entry and reports a
                    // timeout error.
                    if (reSendCount < 3) {
                        this.sendInfo.setReSendCount(reSendCount + 1);
                        RcspDataHandler.this.addSendData(this.sendInfo);
                        return;
                    }
                    RcspDataHandler.this.sendQueue.remove(this.sendInfo);
                    CommandHelper.getInstance().removeCommandBase(device, opCode, opCodeSn);
                    RcspDataHandler.this.sendError(this.sendInfo, new BaseError(3, 12295));
                }
            }
        }
    }
}
