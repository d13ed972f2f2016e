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
 * events: 3 connecting, 1 connected, 0 disconnected. Custom frames are {@code AA F0 cmd ... 55};
 * the device stores the payload under the command byte and replies with the same frame shape,
 * as a command response and as notified device data.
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

    public boolean connectDevice(BluetoothDevice device) {
        return connectDevice(device, 0);
    }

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
                translationMode = mode;
                command.setStatus(0);
                if (callback != null) callback.onCommandResponse(device, command);
                for (TranslationImpl t : translations) t.notifyModeChange(device, mode);
            } else if (callback != null) {
                callback.onErrCode(device, new BaseError(ERR_BAD_COMMAND, "Unsupported command: " + command));
            }
        });
    }

    private void answerCustom(BluetoothDevice device, CustomCmd command, RcspCommandCallback callback) {
        byte[] data = command.getParam().getData();
        if (data == null || data.length < 5 || data[0] != (byte) 0xAA || data[1] != (byte) 0xF0
                || data[data.length - 1] != 0x55) {
            if (callback != null) {
                callback.onErrCode(device, new BaseError(ERR_BAD_COMMAND, "Invalid custom data: " + Arrays.toString(data)));
            }
            return;
        }
        int cmd = data[2] & 0xff;
        byte[] value = Arrays.copyOfRange(data, 3, data.length - 2);
        synchronized (customValues) {
            customValues.put(cmd, value);
        }
        byte[] reply = frame(cmd, value);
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

    /** The device's microphone: while a recording mode is set, the Opus packets fed here go out as audio data. */
    public boolean feedAudio(byte[] opusPackets) {
        BluetoothDevice device = usingDevice;
        if (device == null || translationMode.getMode() == 0) {
            return false;
        }
        handler.post(() -> {
            for (TranslationImpl t : translations) t.notifyAudio(device, new AudioData(1, opusPackets));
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
        return isDeviceConnected() ? new DeviceInfo("1.0.0.0") : null;
    }

    private <T> void answer(BluetoothDevice device, OnRcspActionCallback<T> callback, Runnable change, T value) {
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
        return new ADVInfoResponse(100, 100, 100, new ArrayList<>(keySettings));
    }

    public void getDeviceSettingsInfo(BluetoothDevice device, int mask, OnRcspActionCallback<ADVInfoResponse> callback) {
        ADVInfoResponse info = settingsInfo();
        answer(device, callback, () -> {
            for (OnTwsEventListener l : twsListeners) l.onDeviceSettingsInfo(device, mask, info);
        }, info);
    }

    public void configKeySettings(BluetoothDevice device, List<ADVInfoResponse.KeySettings> settings, OnRcspActionCallback<Integer> callback) {
        answer(device, callback, () -> keySettings = new ArrayList<>(settings), 0);
    }

    public void getEqInfo(BluetoothDevice device, OnRcspActionCallback<Boolean> callback) {
        answer(device, callback, () -> {
            for (EqInfo eq : eqInfos.values()) {
                for (BTRcspEventCallback cb : eventCallbacks) cb.onEqChange(device, eq);
            }
        }, true);
    }

    public void configEqInfo(BluetoothDevice device, EqInfo eqInfo, OnRcspActionCallback<Boolean> callback) {
        answer(device, callback, () -> {
            eqInfos.put(eqInfo.getMode(), eqInfo);
            for (BTRcspEventCallback cb : eventCallbacks) cb.onEqChange(device, eqInfo);
        }, true);
    }

    public void controlAdvBroadcast(BluetoothDevice device, boolean enable, OnRcspActionCallback<Boolean> callback) {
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
            return null;
        }
    }
}
