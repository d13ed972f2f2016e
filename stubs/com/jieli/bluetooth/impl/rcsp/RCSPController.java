// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.impl.rcsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.command.translation.TranslationModeCmd;
import com.jieli.bluetooth.bean.device.DeviceInfo;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.response.ADVInfoResponse;
import com.jieli.bluetooth.bean.response.CustomResponse;
import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.bean.translation.TranslationMode;
import com.jieli.bluetooth.bean.record.RecordState;
import com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl;
import com.jieli.bluetooth.impl.rcsp.translation.TranslationImpl;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothCallback;
import com.jieli.bluetooth.interfaces.bluetooth.IBluetoothOperation;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTwsEventListener;
import com.jieli.bluetooth_connect.impl.BluetoothManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RCSP entry point, standing for one plain device: it connects to the address it is given,
 * answers each command on the main thread, keeps the values last set (custom frames by command
 * byte, EQ, key settings, translation mode) and answers queries with them. Connection status in
 * events: 3 connecting, 1 connected, 0 disconnected. Custom frames are {@code AA F0 cmd value [cmd+1] 55};
 * the device stores the value under the command byte and replies with the same frame shape (the
 * ANC query E1 with the E2 frame of the mode last set), as a command response and as notified
 * device data; other custom data is only acknowledged.
 */
public class RCSPController {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    public static final int ERR_DEVICE_NOT_CONNECTED = 0x1001;
    public static final int ERR_BAD_COMMAND = 0x1002;

    private static volatile RCSPController instance;
    private static volatile boolean initialized;

    private final RcspOpImpl mRcspOp = new RcspOpImpl(this);
    private final BluetoothManager bluetoothManager = new BluetoothManager(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothDevice> connectedDevices = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<BTRcspEventCallback> eventCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnTwsEventListener> twsListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IBluetoothCallback> bluetoothCallbacks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TranslationImpl> translations = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<RecordOpImpl> recordOps = new CopyOnWriteArrayList<>();
    private final Map<Integer, byte[]> customValues = new HashMap<>();
    private final Map<Integer, EqInfo> eqInfos = new HashMap<>();
    private List<ADVInfoResponse.KeySettings> keySettings = new ArrayList<>();
    private volatile TranslationMode translationMode = new TranslationMode(0, 0);
    private volatile BluetoothDevice usingDevice;
    private Context context;
    private BluetoothOption option = BluetoothOption.createDefaultOption();
    private final IBluetoothOperation btOperation = new Operation();

    public static RCSPController getInstance() {
        if (instance == null) {
            synchronized (RCSPController.class) {
                if (instance == null) {
                    instance = new RCSPController();
                }
            }
        }
        return instance;
    }

    public static boolean isInit() {
        return initialized;
    }

    public static void init(Context context, BluetoothOption option) {
        RCSPController controller = getInstance();
        controller.context = context;
        controller.option = option;
        initialized = true;
    }

    public BluetoothDevice getUsingDevice() {
        return usingDevice;
    }

    public List<BluetoothDevice> getConnectedDeviceList() {
        return new ArrayList<>(connectedDevices);
    }

    public boolean isDeviceConnected() {
        return usingDevice != null && connectedDevices.contains(usingDevice);
    }

    public boolean isDeviceConnected(BluetoothDevice device) {
        return device != null && connectedDevices.contains(device);
    }

    /**
     * No radio link is opened in this stub, unlike the SDK, which connects to the device over
     * Bluetooth: the device is only marked connected on the main thread. Callbacks get connecting
     * (3) and then connected (1), and RCSP init is reported as 0.
     */
    public boolean connectDevice(BluetoothDevice device) {
        return connectDevice(device, 0);
    }

    /**
     * The way argument is ignored in this stub. A device that is already connected gets no events,
     * yet the call still returns true.
     */
    public boolean connectDevice(BluetoothDevice device, int way) {
        if (device == null) {
            return false;
        }
        handler.post(() -> {
            if (connectedDevices.contains(device)) {
                return;
            }
            for (BTRcspEventCallback cb : eventCallbacks) cb.onConnection(device, 3);
            connectedDevices.add(device);
            usingDevice = device;
            for (BTRcspEventCallback cb : eventCallbacks) cb.onConnection(device, 1);
            for (IBluetoothCallback cb : bluetoothCallbacks) cb.onBleConnection(device, 1);
            for (OnRcspCallback cb : mRcspOp.callbacks) {
                cb.onConnectStateChange(device, 1);
                cb.onRcspInit(device, 0);
            }
        });
        return true;
    }

    /**
     * Nothing is closed on a link in this stub, unlike the SDK's disconnect: the device is only
     * dropped from the list and the translation mode is reset. The events are then posted.
     */
    public boolean disconnectDevice(BluetoothDevice device) {
        if (device == null || !connectedDevices.remove(device)) {
            return false;
        }
        if (device.equals(usingDevice)) {
            usingDevice = connectedDevices.isEmpty() ? null : connectedDevices.get(0);
        }
        translationMode = new TranslationMode(0, 0);
        handler.post(() -> {
            for (BTRcspEventCallback cb : eventCallbacks) cb.onConnection(device, 0);
            for (IBluetoothCallback cb : bluetoothCallbacks) cb.onBleConnection(device, 0);
            for (OnRcspCallback cb : mRcspOp.callbacks) cb.onConnectStateChange(device, 0);
        });
        return true;
    }

    public boolean switchUsingDevice(BluetoothDevice device) {
        if (!isDeviceConnected(device)) {
            return false;
        }
        usingDevice = device;
        return true;
    }

    /** Raw data for the device (file transfer, OTA); accepted while the device is connected. */
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        // No bytes are written anywhere in this stub, whereas the SDK sends them to the device.
        // The result only says whether the device is connected and the data is non-null.
        return isDeviceConnected(device) && data != null;
    }

    public void sendRcspCommand(BluetoothDevice device, CommandBase command, RcspCommandCallback callback) {
        handler.post(() -> {
            if (!isDeviceConnected(device)) {
                if (callback != null) {
                    callback.onErrCode(device, new BaseError(ERR_DEVICE_NOT_CONNECTED, "Device is not connected"));
                }
                return;
            }
            if (command instanceof CustomCmd) {
                answerCustom(device, (CustomCmd) command, callback);
            } else if (command instanceof TranslationModeCmd) {
                TranslationMode mode = ((TranslationModeCmd) command).getMode();
                boolean wasRecording = translationMode.getMode() == 1;
                translationMode = mode;
                command.setStatus(0);
                if (callback != null) callback.onCommandResponse(device, command);
                for (TranslationImpl t : translations) t.notifyModeChange(device, mode);
                if (mode.getMode() == 1 || wasRecording) {
                    RecordState state = new RecordState(mode.getMode() == 1 ? 1 : 0);
                    for (RecordOpImpl r : recordOps) r.notifyState(device, state);
                }
            } else if (callback != null) {
                callback.onErrCode(device, new BaseError(ERR_BAD_COMMAND, "Unsupported command: " + command));
            }
        });
    }

    private void answerCustom(BluetoothDevice device, CustomCmd command, RcspCommandCallback callback) {
        byte[] data = command.getParam().getData();
        if (data == null || data.length < 5 || data[0] != (byte) 0xAA || data[1] != (byte) 0xF0
                || data[data.length - 1] != 0x55) {
            // Not a frame of the custom protocol: the RCSP layer takes it, the device does nothing.
            command.setResponse(new CustomResponse(new byte[0]));
            command.setStatus(0);
            if (callback != null) callback.onCommandResponse(device, command);
            return;
        }
        int cmd = data[2] & 0xff;
        int end = data[data.length - 2] == (byte) (cmd + 1) ? data.length - 2 : data.length - 1;
        byte[] value = Arrays.copyOfRange(data, 3, end);
        byte[] reply;
        synchronized (customValues) {
            customValues.put(cmd, value);
            // The screen-health ANC query (E1) is answered with the mode frame (E2) of the mode last set, 0 before any.
            reply = cmd == 0xE1 ? frame(0xE2, customValues.getOrDefault(0xE2, new byte[1])) : frame(cmd, value);
        }
        command.setResponse(new CustomResponse(reply));
        command.setStatus(0);
        if (callback != null) callback.onCommandResponse(device, command);
        notifyDeviceData(device, reply);
    }

    /** A device frame {@code AA F0 cmd value cmd+1 55}. */
    public static byte[] frame(int cmd, byte[] value) {
        byte[] out = new byte[value.length + 5];
        out[0] = (byte) 0xAA;
        out[1] = (byte) 0xF0;
        out[2] = (byte) cmd;
        System.arraycopy(value, 0, out, 3, value.length);
        out[out.length - 2] = (byte) (cmd + 1);
        out[out.length - 1] = 0x55;
        return out;
    }

    /** The device sends data to the phone: event callbacks, then the notification channel. */
    public void notifyDeviceData(BluetoothDevice device, byte[] data) {
        handler.post(() -> {
            for (BTRcspEventCallback cb : eventCallbacks) cb.onDeviceData(device, data);
            for (IBluetoothCallback cb : bluetoothCallbacks) cb.onBleDataNotification(device, SERVICE_UUID, NOTIFY_UUID, data);
        });
    }

    /**
     * The device's microphone: while a mode other than 0 is set, the Opus packets fed here go out,
     * as record-state blocks in mode 1 (recording) and as translation audio otherwise.
     */
    public boolean feedAudio(byte[] opusPackets) {
        BluetoothDevice device = usingDevice;
        int mode = translationMode.getMode();
        if (device == null || mode == 0) {
            return false;
        }
        handler.post(() -> {
            if (mode == 1) {
                for (RecordOpImpl r : recordOps) r.notifyState(device, new RecordState(2).setVoiceDataBlock(opusPackets));
            } else {
                for (TranslationImpl t : translations) t.notifyAudio(device, new AudioData(1, opusPackets));
            }
        });
        return true;
    }

    public byte[] getCustomValue(int cmd) {
        synchronized (customValues) {
            return customValues.get(cmd);
        }
    }

    public TranslationMode getTranslationMode() {
        return translationMode;
    }

    public void addTranslation(TranslationImpl t) {
        translations.addIfAbsent(t);
    }

    public void removeTranslation(TranslationImpl t) {
        translations.remove(t);
    }

    public void addRecordOp(RecordOpImpl r) {
        recordOps.addIfAbsent(r);
    }

    public void removeRecordOp(RecordOpImpl r) {
        recordOps.remove(r);
    }

    public void addBTRcspEventCallback(BTRcspEventCallback callback) {
        eventCallbacks.addIfAbsent(callback);
    }

    public void removeBTRcspEventCallback(BTRcspEventCallback callback) {
        eventCallbacks.remove(callback);
    }

    public void addOnTwsEventListener(OnTwsEventListener listener) {
        twsListeners.addIfAbsent(listener);
    }

    public void removeOnTwsEventListener(OnTwsEventListener listener) {
        twsListeners.remove(listener);
    }

    public IBluetoothOperation getBtOperation() {
        return btOperation;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public DeviceInfo getDeviceInfo() {
        // The firmware version is fixed here; the SDK reports the information the connected device
        // sends.
        return isDeviceConnected() ? new DeviceInfo("1.0.0.0") : null;
    }

    @SuppressWarnings("unchecked")
    private void answer(BluetoothDevice device, OnRcspActionCallback callback, Runnable change, Object value) {
        handler.post(() -> {
            if (!isDeviceConnected(device)) {
                if (callback != null) callback.onError(device, new BaseError(ERR_DEVICE_NOT_CONNECTED, "Device is not connected"));
                return;
            }
            if (change != null) change.run();
            if (callback != null) callback.onSuccess(device, value);
        });
    }

    private ADVInfoResponse settingsInfo() {
        // All three quantities are fixed at 100 in this stub, whereas the SDK reports the values
        // the device sends. The key settings are the ones last configured.
        return new ADVInfoResponse(100, 100, 100, new ArrayList<>(keySettings));
    }

    /**
     * The mask is only passed on to the listeners. It does not narrow the returned info as it may
     * in the SDK.
     */
    public void getDeviceSettingsInfo(BluetoothDevice device, int mask, OnRcspActionCallback callback) {
        ADVInfoResponse info = settingsInfo();
        answer(device, callback, () -> {
            for (OnTwsEventListener l : twsListeners) l.onDeviceSettingsInfo(device, mask, info);
        }, info);
    }

    public void configKeySettings(BluetoothDevice device, List<ADVInfoResponse.KeySettings> settings, OnRcspActionCallback callback) {
        answer(device, callback, () -> keySettings = new ArrayList<>(settings), 0);
    }

    public void getEqInfo(BluetoothDevice device, OnRcspActionCallback callback) {
        answer(device, callback, () -> {
            for (EqInfo eq : eqInfos.values()) {
                for (BTRcspEventCallback cb : eventCallbacks) cb.onEqChange(device, eq);
            }
        }, true);
    }

    public void configEqInfo(BluetoothDevice device, EqInfo eqInfo, OnRcspActionCallback callback) {
        answer(device, callback, () -> {
            eqInfos.put(eqInfo.getMode(), eqInfo);
            for (BTRcspEventCallback cb : eventCallbacks) cb.onEqChange(device, eqInfo);
        }, true);
    }

    public void controlAdvBroadcast(BluetoothDevice device, boolean enable, OnRcspActionCallback callback) {
        // The enable flag is ignored in this stub: nothing changes, and the callback only gets
        // success while the device is connected.
        answer(device, callback, null, true);
    }

    public Context getContext() {
        return context;
    }

    private final class Operation implements IBluetoothOperation {
        @Override
        public boolean checkDeviceIsCertify(BluetoothDevice device) {
            return isDeviceConnected(device);
        }

        @Override
        public BluetoothDevice getConnectingDevice() {
            // This is always null in this stub, since connections complete at once rather than
            // going through a connecting phase.
            return null;
        }

        @Override
        public boolean disconnectBLEDevice(BluetoothDevice device) {
            return disconnectDevice(device);
        }

        @Override
        public boolean registerBluetoothCallback(IBluetoothCallback callback) {
            return bluetoothCallbacks.addIfAbsent(callback);
        }

        @Override
        public boolean unregisterBluetoothCallback(IBluetoothCallback callback) {
            return bluetoothCallbacks.remove(callback);
        }

        @Override
        public BluetoothGatt getDeviceGatt(BluetoothDevice device) {
            // This is always null in this stub, as no GATT connection is ever opened. The SDK's
            // BLE layer would give the device's GATT.
            return null;
        }
    }
}
