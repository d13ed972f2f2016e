/*
 * Handles RCSP device events through one callback class whose kind, fixed at construction, picks
 * the role and the type that owner is cast to. Kind 0 feeds connection changes, device data and
 * errors to the GlassSdkPlugin OTA manager. Kind 1 passes device data to
 * GlassSdkPlugin.handleCustomData. Kind 2 maps connection status into the plugin's connection
 * state. Kind 3 serves a GlassController: it prepares CustomCmdParser on connect, reports battery
 * levels, and fans EQ and mandatory-upgrade events out to every plugin in eventSinks. Unhandled
 * events reach the BTRcspEventCallback superclass.
 */
package app.glass;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.dispatch.CustomCmdParser;
import app.dispatch.DispatchHandler;
import app.dispatch.GlassCallbackAdapter;
import app.glass.sdk.AdvBroadcastCallback;
import app.glass.sdk.GlassController;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.device.DevBroadcastMsg;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.device.eq.EqPresetInfo;
import com.jieli.bluetooth.bean.device.status.BatteryInfo;
import com.jieli.bluetooth.bean.device.status.DevStorageInfo;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.interfaces.rcsp.callback.BTRcspEventCallback;
import com.jieli.bluetooth_connect.util.BluetoothUtil;
import com.jieli.jl_audio_decode.exceptions.OpusException;
import com.jieli.jl_audio_decode.opus.OpusManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * RCSP 事件回调合一类：按 {@code kind} 分派到对应处理，owner 为各分支的宿主对象
 * （GlassSdkPlugin 或 GlassController）。
 */
public final class RcspEventCallbacks extends BTRcspEventCallback {
    public final Object owner;
    /**
     * Owner must match the cast in each branch of this kind: GlassSdkPlugin for kinds 0 to 2 and
     * GlassController for kind 3. A mismatch throws ClassCastException when the event arrives.
     */
    public final int kind;

    public RcspEventCallbacks(int kind, Object owner) { this.kind = kind; this.owner = owner; }

    @Override
    public void onConnection(BluetoothDevice device, int status) {
        switch (this.kind) {
            // Kind 0 skips the superclass call and hands the raw, unmapped status to the OTA
            // manager.
            case 0:
                // owner 为 GlassSdkPlugin：转发连接状态
                ((GlassSdkPlugin) this.owner).getOrCreateOtaManager().onBtDeviceConnection(device, status);
                return;
            case 2:
                // owner 为 GlassSdkPlugin：映射连接状态后交给连接状态处理器
                super.onConnection(device, status);
                // Status 1 maps to 1, status 3 to 0, and any other value to 2; for example, status
                // 2 and status 0 both become 2.
                int mappedState = 1;
                if (status != 1) {
                    mappedState = status != 3 ? 2 : 0;
                }
                GlassSdkPlugin plugin = (GlassSdkPlugin) this.owner;
                // connectionState is stored before the handler runs, so code reached from
                // handleConnectionState already sees the new value.
                plugin.connectionState = mappedState;
                plugin.otaDeviceCallback.handleConnectionState(device, mappedState);
                return;
            case 3:
                // owner 为 GlassController
                Log.d("JLBleManager", "onConnection: " + status);
                // isTarget is decided inside the lock but acted on after it, so resetState runs
                // without stateLock held.
                boolean isTarget = false;
                if (status == 1) {
                    // Listeners are told of the connection first, and only then is the parser
                    // rewired for this device.
                    GlassController.notifyConnectionChanged((GlassController) this.owner, device, 1);
                    CustomCmdParser cmd = CustomCmdParser.getInstance();
                    cmd.getClass();
                    // Installs the parser's commandCallback as the DispatchHandler payload on
                    // every connect.
                    DispatchHandler.getInstance().payload = cmd.commandCallback;
                    // Each connect replaces both queues with new ones that hold at most 10
                    // elements, so items left from the previous connection are no longer reachable
                    // through these fields.
                    cmd.leftQueue = new LinkedBlockingQueue<>(10);
                    cmd.rightQueue = new LinkedBlockingQueue<>(10);
                    // Advertising broadcast is switched with false for the device currently in
                    // use. The parser's TWS listener is then added, and the settings request made
                    // with -1 replies through a GlassCallbackAdapter wrapping the parser.
                    RCSPController.getInstance().controlAdvBroadcast(RCSPController.getInstance().getUsingDevice(), false, new AdvBroadcastCallback());
                    RCSPController.getInstance().addOnTwsEventListener(cmd.twsListener);
                    RCSPController.getInstance().getDeviceSettingsInfo(RCSPController.getInstance().getUsingDevice(), -1, new GlassCallbackAdapter(cmd));
                    try {
                        // The decoder is created once and reused across reconnects. A failing
                        // startDecodeStream is logged, so connection setup still completes.
                        if (cmd.opusManager == null) {
                            cmd.opusManager = new OpusManager();
                        }
                        cmd.opusManager.startDecodeStream(new GlassCallbackAdapter(cmd));
                    } catch (OpusException e) {
                        // 解码流启动失败时记录日志
                        Log.e("JLBleManager", "startDecodeStream failed", e);
                    }
                } else if (status == 3) {
                    // Status 3 is reported as 0 and every other non-1 status as 2, matching the
                    // kind 2 mapping above.
                    GlassController.notifyConnectionChanged((GlassController) this.owner, device, 0);
                } else {
                    GlassController.notifyConnectionChanged((GlassController) this.owner, device, 2);
                    GlassController controller = (GlassController) this.owner;
                    // targetDevice is read under stateLock. deviceEquals compares the disconnected
                    // device with it, and a null target never matches.
                    synchronized (controller.stateLock) {
                        BluetoothDevice target = controller.targetDevice;
                        if (target != null && BluetoothUtil.deviceEquals(device, target)) {
                            isTarget = true;
                        }
                    }
                    // Only the device the controller was targeting triggers resetState; other
                    // devices disconnecting leave its state alone.
                    if (isTarget) {
                        ((GlassController) this.owner).resetState();
                    }
                }
                return;
            default:
                super.onConnection(device, status);
        }
    }

    @Override
    public void onDeviceData(BluetoothDevice device, byte[] data) {
        switch (this.kind) {
            // Data is forwarded only when both device and data are non-null.
            case 0:
                // owner 为 GlassSdkPlugin：转发设备数据
                if (device != null && data != null) {
                    ((GlassSdkPlugin) this.owner).getOrCreateOtaManager().onReceiveDeviceData(device, data);
                }
                return;
            case 1:
                // owner 为 GlassSdkPlugin：自定义设备数据
                if (device != null && data != null) {
                    GlassSdkPlugin.handleCustomData((GlassSdkPlugin) this.owner, data);
                }
                return;
            default:
                super.onDeviceData(device, data);
        }
    }

    @Override
    public void onError(BaseError error) {
        switch (this.kind) {
            case 0:
                // owner 为 GlassSdkPlugin：转换为 OTA 库的错误类型后转发
                if (error != null) {
                    // The RCSP error is rebuilt as the OTA library's BaseError with the same code
                    // and message. A null error is dropped without reaching the superclass.
                    com.jieli.jl_bt_ota.model.base.BaseError baseError = new com.jieli.jl_bt_ota.model.base.BaseError(error.getCode(), error.getMessage());
                    ((GlassSdkPlugin) this.owner).getOrCreateOtaManager().onError(baseError);
                }
                return;
            default:
                super.onError(error);
        }
    }

    @Override
    public void onBatteryChange(BluetoothDevice device, BatteryInfo batteryInfo) {
        switch (this.kind) {
            case 3:
                // owner 为 GlassController：电量汇报（自定义命令解析侧）
                Log.d("CustomCmdParsesHelper", "getDeviceInfo2: " + batteryInfo.getBattery());
                // batteryInfo is dereferenced without a null check, so it must be non-null. The
                // listener receives the single battery value with null for the other two levels,
                // unlike the broadcast path, which supplies all three.
                if (CustomCmdParser.getInstance().listener != null) {
                    CustomCmdParser.getInstance().listener.reportDeviceBattery(batteryInfo.getBattery(), null, null);
                }
                return;
            default:
                super.onBatteryChange(device, batteryInfo);
        }
    }

    @Override
    public void onBondStatus(BluetoothDevice device, int status) {
        switch (this.kind) {
            // Kind 3 only logs the bond status and does not call the superclass.
            case 3:
                // owner 为 GlassController：蓝牙绑定状态汇报
                Log.d("JLBleManager", "onBondStatus: " + status);
                return;
            default:
                super.onBondStatus(device, status);
        }
    }

    @Override
    public void onCurrentVoiceMode(BluetoothDevice device, VoiceMode voiceMode) {
        switch (this.kind) {
            case 3:
                // owner 为 GlassController
                Iterator it = ((GlassController) this.owner).eventSinks.iterator();
                while (it.hasNext()) {
                    ((PluginHolder) it.next()).getClass();
                }
                return;
            default:
                super.onCurrentVoiceMode(device, voiceMode);
        }
    }

    @Override
    public void onDevStorageInfoChange(BluetoothDevice device, DevStorageInfo storageInfo) {
        switch (this.kind) {
            case 3:
                // owner 为 GlassController
                synchronized (((GlassController) this.owner).requestLock) {
                }
                return;
            default:
                super.onDevStorageInfoChange(device, storageInfo);
        }
    }

    @Override
    public void onDeviceBroadcast(BluetoothDevice device, DevBroadcastMsg devBroadcastMsg) {
        switch (this.kind) {
            case 3:
                // owner 为 GlassController：广播消息汇报（自定义命令解析侧）
                super.onDeviceBroadcast(device, devBroadcastMsg);
                Log.d("CustomCmdParsesHelper", "getDeviceInfo3: " + devBroadcastMsg.getLeftDeviceQuantity());
                // Left, right and charging-case levels come from the broadcast message, and
                // nothing is reported when no listener is set.
                if (CustomCmdParser.getInstance().listener != null) {
                    CustomCmdParser.getInstance().listener.reportDeviceBattery(devBroadcastMsg.getLeftDeviceQuantity(), devBroadcastMsg.getRightDeviceQuantity(), devBroadcastMsg.getChargingBinQuantity());
                }
                return;
            default:
                super.onDeviceBroadcast(device, devBroadcastMsg);
        }
    }

    @Override
    public void onDeviceModeChange(BluetoothDevice device, int mode) {
        switch (this.kind) {
            case 3:
                // owner 为 GlassController
                Iterator it = ((GlassController) this.owner).eventSinks.iterator();
                while (it.hasNext()) {
                    ((PluginHolder) it.next()).getClass();
                }
                synchronized (((GlassController) this.owner).requestLock) {
                }
                return;
            default:
                super.onDeviceModeChange(device, mode);
        }
    }

    @Override
    public void onEqChange(BluetoothDevice device, EqInfo eqInfo) {
        switch (this.kind) {
            case 3:
                // owner 为 GlassController：将 EQ 变化上报给各插件
                GlassController controller = (GlassController) this.owner;
                // The map holds at most one entry, keyed by the EQ mode. A null eqInfo still sends
                // an empty map to every plugin.
                HashMap map = new HashMap();
                if (eqInfo != null) {
                    map.put(eqInfo.getMode(), eqInfo.getValue());
                }
                Iterator it = controller.eventSinks.iterator();
                while (it.hasNext()) {
                    GlassSdkPlugin plugin = ((PluginHolder) it.next()).plugin;
                    // The shared raw map is converted once per plugin, and that result is both
                    // logged and dispatched as onEqChanged.
                    Map intListMap = GlassSdkPlugin.toIntListMap(plugin, map);
                    Log.d("GlassSdkPlugin", "onEqChanged: " + intListMap);
                    plugin.dispatchEvent(intListMap, "onEqChanged");
                }
                return;
            default:
                super.onEqChange(device, eqInfo);
        }
    }

    @Override
    public void onEqPresetChange(BluetoothDevice device, EqPresetInfo eqPresetInfo) {
        switch (this.kind) {
            case 3:
                // owner 为 GlassController：将 EQ 预设变化上报给各插件
                GlassController controller = (GlassController) this.owner;
                HashMap map = new HashMap();
                // Null entries are skipped. When two EqInfo items share a mode, the later value
                // wins because HashMap.put replaces it. A null preset or a null list yields an
                // empty map.
                if (eqPresetInfo != null && eqPresetInfo.getEqInfos() != null) {
                    Iterator it = eqPresetInfo.getEqInfos().iterator();
                    while (it.hasNext()) {
                        EqInfo next = (EqInfo) it.next();
                        if (next != null) {
                            map.put(next.getMode(), next.getValue());
                        }
                    }
                }
                Iterator it2 = controller.eventSinks.iterator();
                while (it2.hasNext()) {
                    GlassSdkPlugin plugin = ((PluginHolder) it2.next()).plugin;
                    Map intListMap = GlassSdkPlugin.toIntListMap(plugin, map);
                    Log.d("GlassSdkPlugin", "onEqPresetChanged: " + intListMap);
                    // pendingData keeps the last converted preset map on each plugin and is
                    // assigned before the event is dispatched.
                    plugin.pendingData = intListMap;
                    plugin.dispatchEvent(intListMap, "onEqPresetChanged");
                }
                return;
            default:
                super.onEqPresetChange(device, eqPresetInfo);
        }
    }

    @Override
    public void onMandatoryUpgrade(BluetoothDevice device) {
        switch (this.kind) {
            // Kind 3 calls the superclass first and then notifies each plugin in eventSinks in
            // iteration order.
            case 3:
                // owner 为 GlassController：强制升级
                super.onMandatoryUpgrade(device);
                Iterator it = ((GlassController) this.owner).eventSinks.iterator();
                while (it.hasNext()) {
                    GlassSdkPlugin plugin = ((PluginHolder) it.next()).plugin;
                    // Address and name fall back to empty strings. macAddress changes only when
                    // the address is not blank.
                    String address = "";
                    if (device != null) {
                        String bt = device.getAddress();
                        if (bt == null) {
                            bt = "";
                        }
                        address = bt;
                    }
                    Log.d("GlassSdkPlugin", "onMandatoryUpgrade: device=" + address);
                    if (!StringsKt.isBlank(address)) {
                        plugin.macAddress = address;
                    }
                    // The flag is set on every plugin even when the address is blank, so
                    // mandatoryUpgrade does not depend on a known address.
                    plugin.mandatoryUpgrade = true;
                    Pair addressPair = new Pair("address", address);
                    String name = "";
                    if (device != null) {
                        String bt2 = device.getName();
                        if (bt2 != null) {
                            name = bt2;
                        }
                    }
                    // The event always carries both keys, address and name, and either may be an
                    // empty string.
                    Map pairs = MapsKt.mapOf(addressPair, new Pair("name", name));
                    plugin.dispatchEvent(pairs, "onMandatoryUpgrade");
                }
                return;
            default:
                super.onMandatoryUpgrade(device);
        }
    }
}
