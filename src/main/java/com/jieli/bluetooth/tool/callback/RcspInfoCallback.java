/*
 * Wraps one device event whose payload is held as a plain Object. It delivers the event to
 * whichever listener family invokes it by casting the payload to the class the chosen branch
 * expects. onCallback covers this SDK's listeners, onHandle serves the OTA library's
 * IBluetoothCallback, and onPost serves jl_rcsp listeners. onCallback reads type values 0 to 22
 * plus a default, onPost reads 25 to 28 plus a default, and onHandle ignores type. The creator
 * must therefore pair type and payload class consistently.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.device.DevBroadcastMsg;
import com.jieli.bluetooth.bean.device.alarm.AlarmListInfo;
import com.jieli.bluetooth.bean.device.double_connect.ConnectedBtInfo;
import com.jieli.bluetooth.bean.device.double_connect.DoubleConnectionState;
import com.jieli.bluetooth.bean.device.eq.DynamicLimiterParam;
import com.jieli.bluetooth.bean.device.eq.EqPresetInfo;
import com.jieli.bluetooth.bean.device.eq.ReverberationParam;
import com.jieli.bluetooth.bean.device.fm.FmStatusInfo;
import com.jieli.bluetooth.bean.device.hearing.HearingAssistInfo;
import com.jieli.bluetooth.bean.device.hearing.HearingChannelsStatus;
import com.jieli.bluetooth.bean.device.light.LightControlInfo;
import com.jieli.bluetooth.bean.device.music.ID3MusicInfo;
import com.jieli.bluetooth.bean.device.music.MusicNameInfo;
import com.jieli.bluetooth.bean.device.music.MusicStatusInfo;
import com.jieli.bluetooth.bean.device.music.PlayModeInfo;
import com.jieli.bluetooth.bean.device.pc_slave.PCSlavePlayStatusInfo;
import com.jieli.bluetooth.bean.device.spdif.SPDIFAudioSourceInfo;
import com.jieli.bluetooth.bean.device.spdif.SPDIFPlayStatusInfo;
import com.jieli.bluetooth.bean.device.status.BatteryInfo;
import com.jieli.bluetooth.bean.device.status.DevStorageInfo;
import com.jieli.bluetooth.bean.device.voice.VoiceFunc;
import com.jieli.bluetooth.bean.device.voice.VolumeInfo;
import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.ITwsEventListener;
import com.jieli.bluetooth_connect.bean.ErrorInfo;
import com.jieli.bluetooth_connect.interfaces.listener.OnBtDevicePairListener;
import com.jieli.bluetooth_connect.tool.BaseCbManager;
import com.jieli.bluetooth_connect.tool.BtPairEventCbManager;
import com.jieli.jl_bt_ota.interfaces.bt.IBluetoothCallback;
import com.jieli.jl_bt_ota.model.base.CommandBase;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_bt_ota.tool.callback.BtEventCallbackHelper;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspCallback;
import com.jieli.jl_rcsp.interfaces.rcsp.OnRcspEventListener;
import com.jieli.jl_rcsp.model.base.BaseError;
import com.jieli.jl_rcsp.model.device.health.HealthData;
import com.jieli.jl_rcsp.model.device.health.HealthSettingInfo;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;
import com.jieli.jl_rcsp.tool.callback.RcspCallbackManager;

/**
 * Implements the handler interfaces of CbBasicHelper, BaseCbManager, BaseCallbackHelper and
 * BaseCallbackManager, so one class serves listener types from several libraries.
 */
public final class RcspInfoCallback implements CbBasicHelper.ICallbackHandler, BaseCbManager.CallbackImpl,
        BaseCallbackHelper.ICallbackHandler, BaseCallbackManager.CallbackImpl {

    // selects which notification this handler delivers and how the payload is cast
    public final int type;
    public final BluetoothDevice device;
    /**
     * Typed as Object so one class can carry any of the payload classes. A null payload passes
     * every cast and reaches the dispatch method as null.
     */
    public final Object payload;

    public RcspInfoCallback(BluetoothDevice device, Object payload, int type) {
        this.type = type;
        this.device = device;
        this.payload = payload;
    }

    /**
     * Example: type 2 casts the payload to BatteryInfo and calls dispatchBatteryInfo. Type 22
     * instead casts the listener to ITwsEventListener. Any value outside 0 to 22, such as 23 or
     * 25, falls to the default and treats the payload as ErrorInfo, so a payload of another class
     * there throws ClassCastException.
     */
    @Override
    public void onCallback(Object obj) {
        switch (type) {
            case 0:
                // Cases 0 to 21 all follow one shape. Each casts the payload to the class named in
                // the call and the listener to IRcspEventListener, then calls the matching
                // dispatch method.
                RcspEventListenerManager.dispatchConnectedBtInfo(device, (ConnectedBtInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 1:
                RcspEventListenerManager.dispatchDevStorageInfo(device, (DevStorageInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 2:
                RcspEventListenerManager.dispatchBatteryInfo(device, (BatteryInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 3:
                RcspEventListenerManager.dispatchLightControlInfo(device, (LightControlInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 4:
                RcspEventListenerManager.dispatchPlayModeInfo(device, (PlayModeInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 5:
                RcspEventListenerManager.dispatchReverberationParam(device, (ReverberationParam) this.payload, (IRcspEventListener) obj);
                break;
            case 6:
                RcspEventListenerManager.dispatchId3MusicInfo(device, (ID3MusicInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 7:
                RcspEventListenerManager.dispatchHearingAssistInfo(device, (HearingAssistInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 8:
                RcspEventListenerManager.dispatchMusicStatusInfo(device, (MusicStatusInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 9:
                RcspEventListenerManager.dispatchVoiceMode(device, (VoiceMode) this.payload, (IRcspEventListener) obj);
                break;
            case 10:
                RcspEventListenerManager.dispatchDynamicLimiterParam(device, (DynamicLimiterParam) this.payload, (IRcspEventListener) obj);
                break;
            case 11:
                RcspEventListenerManager.dispatchVoiceFunc(device, (VoiceFunc) this.payload, (IRcspEventListener) obj);
                break;
            case 12:
                RcspEventListenerManager.dispatchEqPresetInfo(device, (EqPresetInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 13:
                RcspEventListenerManager.dispatchVolumeInfo(device, (VolumeInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 14:
                RcspEventListenerManager.dispatchSpdifPlayStatusInfo(device, (SPDIFPlayStatusInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 15:
                RcspEventListenerManager.dispatchMusicNameInfo(device, (MusicNameInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 16:
                RcspEventListenerManager.dispatchHearingChannelsStatus(device, (HearingChannelsStatus) this.payload, (IRcspEventListener) obj);
                break;
            case 17:
                RcspEventListenerManager.dispatchPcSlavePlayStatusInfo(device, (PCSlavePlayStatusInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 18:
                RcspEventListenerManager.dispatchSpdifAudioSourceInfo(device, (SPDIFAudioSourceInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 19:
                RcspEventListenerManager.dispatchFmStatusInfo(device, (FmStatusInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 20:
                RcspEventListenerManager.dispatchAlarmListInfo(device, (AlarmListInfo) this.payload, (IRcspEventListener) obj);
                break;
            case 21:
                RcspEventListenerManager.dispatchDoubleConnectionState(device, (DoubleConnectionState) this.payload, (IRcspEventListener) obj);
                break;
            case 22:
                // Apart from the default, this is the only branch in the switch whose listener is
                // not an IRcspEventListener.
                TwsEventListenerHelper.dispatchDevBroadcastMsg(device, (DevBroadcastMsg) this.payload, (ITwsEventListener) obj);
                break;
            default:
                // Reached for every type value not listed above. The payload must be an ErrorInfo
                // or null, and the listener must be an OnBtDevicePairListener.
                BtPairEventCbManager.c(device, (ErrorInfo) this.payload, (OnBtDevicePairListener) obj);
                break;
        }
    }

    /**
     * Reads no type and has no switch. The payload is always cast to CommandBase and the listener
     * to the OTA library's IBluetoothCallback. That interface is different from the
     * com.jieli.bluetooth interface with the same simple name used elsewhere in this package.
     */
    @Override
    public void onHandle(Object obj) {
        BtEventCallbackHelper.h(device, (CommandBase) this.payload, (IBluetoothCallback) obj);
    }

    /**
     * Only 25 to 28 are matched here. Any other type, including the 0 to 22 used by onCallback,
     * falls to the default and expects a jl_rcsp LightControlInfo payload. Example: type 27 with a
     * jl_rcsp EqPresetInfo reaches method a with that payload.
     */
    @Override
    public void onPost(Object obj) {
        switch (type) {
            case 25:
                // Type 25 is the only onPost branch aimed at an OnRcspCallback rather than an
                // OnRcspEventListener, and it is routed through RcspCallbackManager.
                RcspCallbackManager.a(device, (BaseError) this.payload, (OnRcspCallback) obj);
                break;
            case 26:
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, (HealthSettingInfo) this.payload, (OnRcspEventListener) obj);
                break;
            case 27:
                // Fully qualified because the imported com.jieli.bluetooth EqPresetInfo is used by
                // onCallback case 12. The two classes share a simple name but are distinct.
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, (com.jieli.jl_rcsp.model.device.EqPresetInfo) this.payload, (OnRcspEventListener) obj);
                break;
            case 28:
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, (HealthData) this.payload, (OnRcspEventListener) obj);
                break;
            default:
                // Fully qualified for the same reason: this jl_rcsp LightControlInfo differs from
                // the imported com.jieli.bluetooth LightControlInfo used in onCallback case 3.
                com.jieli.jl_rcsp.tool.callback.RcspEventListenerManager.a(device, (com.jieli.jl_rcsp.model.device.LightControlInfo) this.payload, (OnRcspEventListener) obj);
                break;
        }
    }
}
