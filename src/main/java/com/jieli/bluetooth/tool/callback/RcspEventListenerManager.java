/*
 * Acts as a single IRcspEventListener for device feature events. Each interface method packs its
 * arguments into a callback object and passes it to postCbEvent from CbBasicHelper. Events
 * carrying one info object mostly share RcspInfoCallback and are told apart by an integer code.
 * Lists, alarms, EQ data and a few differently shaped payloads get their own wrapper classes.
 * Listeners are added and removed through registerRcspEventListener and
 * unregisterRcspEventListener. The static notify methods skip postCbEvent and call the matching
 * method on a single given listener.
 */
package com.jieli.bluetooth.tool.callback;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import app.bluetooth.callback.DeviceCallbackDispatcher;

import com.jieli.bluetooth.bean.base.VoiceMode;
import com.jieli.bluetooth.bean.device.alarm.AlarmBean;
import com.jieli.bluetooth.bean.device.alarm.AlarmListInfo;
import com.jieli.bluetooth.bean.device.alarm.DefaultAlarmBell;
import com.jieli.bluetooth.bean.device.double_connect.ConnectedBtInfo;
import com.jieli.bluetooth.bean.device.double_connect.DoubleConnectionState;
import com.jieli.bluetooth.bean.device.eq.DynamicLimiterParam;
import com.jieli.bluetooth.bean.device.eq.EqInfo;
import com.jieli.bluetooth.bean.device.eq.EqPresetInfo;
import com.jieli.bluetooth.bean.device.eq.ReverberationParam;
import com.jieli.bluetooth.bean.device.fm.ChannelInfo;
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
import com.jieli.bluetooth.impl.callback.DeviceIntPairCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.IRcspEventListener;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspEventListener;

import java.util.List;

public class RcspEventListenerManager extends CbBasicHelper<IRcspEventListener> implements IRcspEventListener {

    /**
     * Builds a Handler bound to the main thread's Looper and delegates to the Handler constructor,
     * so callers of this form never supply one.
     */
    public RcspEventListenerManager() {
        this(new Handler(Looper.getMainLooper()));
    }

    public RcspEventListenerManager(Handler mHandler) {
        super(mHandler);
    }

    /**
     * Registration accepts the OnRcspEventListener type and passes it to addCallback from
     * CbBasicHelper. The unregister method below passes its argument to removeCallback in the same
     * way.
     */
    public void registerRcspEventListener(OnRcspEventListener listener) {
        addCallback(listener);
    }

    public void unregisterRcspEventListener(OnRcspEventListener listener) {
        removeCallback(listener);
    }

    @Override
    public void onAlarmDefaultBellListChange(BluetoothDevice device, List<DefaultAlarmBell> defaultAlarmBells) {
        // RcspListenerCallback carries the list payloads: code 0 for FM channels, 1 for default
        // alarm bells and 2 for voice modes. The list reference is handed over as received.
        postCbEvent(new RcspListenerCallback(device,
                1, defaultAlarmBells));
    }

    @Override
    public void onAlarmListChange(BluetoothDevice device, AlarmListInfo alarmListInfo) {
        // In this class the RcspInfoCallback codes run from 0 to 21, each used exactly once. This
        // event takes 20 and onDoubleConnectionChange takes 21. TwsEventListenerHelper continues
        // the numbering with 22 for its broadcast message.
        postCbEvent(new RcspInfoCallback(device, alarmListInfo, 20));
    }

    @Override
    public void onAlarmNotify(BluetoothDevice device, AlarmBean alarmBean) {
        // AlarmCallback is shared by notify and stop with the same argument types. The code is the
        // only difference: 0 here and 1 in onAlarmStop.
        postCbEvent(new AlarmCallback(device, alarmBean, 0));
    }

    @Override
    public void onAlarmStop(BluetoothDevice device, AlarmBean alarmBean) {
        postCbEvent(new AlarmCallback(device, alarmBean, 1));
    }

    @Override
    public void onAuxStatusChange(BluetoothDevice device, boolean bPlaying) {
        // RcspEventDispatch carries a device, a code and one boolean. This class uses 0, and
        // onTwsStatusChange in TwsEventListenerHelper uses 1.
        postCbEvent(new RcspEventDispatch(device, 0, bPlaying));
    }

    @Override
    public void onBatteryChange(BluetoothDevice device, BatteryInfo batteryInfo) {
        // Battery information uses code 2. Code 0 belongs to onConnectedBtInfo and 1 to
        // onDevStorageInfoChange.
        postCbEvent(new RcspInfoCallback(device, batteryInfo, 2));
    }

    @Override
    public void onConnectedBtInfo(BluetoothDevice device, ConnectedBtInfo connectedBtList) {
        // The ConnectedBtInfo object goes out under RcspInfoCallback code 0, the lowest code in
        // the range.
        postCbEvent(new RcspInfoCallback(device, connectedBtList, 0));
    }

    @Override
    public void onCurrentVoiceMode(BluetoothDevice device, VoiceMode currentVoiceMode) {
        // The current voice mode uses 9. The neighbouring codes belong to music status (8), the
        // dynamic limiter (10) and the voice function (11).
        postCbEvent(new RcspInfoCallback(device, currentVoiceMode, 9));
    }

    @Override
    public void onDevStorageInfoChange(BluetoothDevice device, DevStorageInfo storageInfo) {
        postCbEvent(new RcspInfoCallback(device, storageInfo, 1));
    }

    @Override
    public void onDeviceModeChange(BluetoothDevice device, int mode) {
        // Int-valued status events here reuse DeviceCallbackDispatcher: 23 for device mode, 24 for
        // peripherals mode and 25 for phone call status. These follow the codes 18 to 22 used by
        // BtManagerCallbackHelper.
        postCbEvent(new DeviceCallbackDispatcher(device, mode, 23));
    }

    @Override
    public void onDoubleConnectionChange(BluetoothDevice device, DoubleConnectionState doubleConnectionState) {
        // Double connection state takes code 21, the highest RcspInfoCallback code in this class.
        postCbEvent(new RcspInfoCallback(device, doubleConnectionState, 21));
    }

    @Override
    public void onDynamicLimiter(BluetoothDevice device, DynamicLimiterParam param) {
        // The dynamic limiter parameters go out under code 10, next to voice mode (9) and voice
        // function (11).
        postCbEvent(new RcspInfoCallback(device, param, 10));
    }

    @Override
    public void onEqChange(BluetoothDevice device, EqInfo eqInfo) {
        // EqInfoCallback serves both EQ events with the same EqInfo argument type. This event uses
        // 1, and onSoundCardEqChange uses 0.
        postCbEvent(new EqInfoCallback(device, eqInfo, 1));
    }

    @Override
    public void onEqPresetChange(BluetoothDevice device, EqPresetInfo info) {
        // The EQ preset uses RcspInfoCallback code 12, not EqInfoCallback, so it arrives as a
        // different wrapper type from onEqChange.
        postCbEvent(new RcspInfoCallback(device, info, 12));
    }

    @Override
    public void onExpandFunction(BluetoothDevice device, int funcID, byte[] propertyData) {
        // RcspBytesCallback receives funcID first, then a fixed code 0, then the byte payload.
        // This method is its only user in this document.
        postCbEvent(new RcspBytesCallback(device, funcID, 0, propertyData));
    }

    @Override
    public void onFileFormatChange(BluetoothDevice device, String format) {
        // Besides the device, RcspAddressCallback receives only the format string.
        // notifyFileFormatChange passes the same value under the parameter name filePath.
        postCbEvent(new RcspAddressCallback(device, format));
    }

    @Override
    public void onFmChannelsChange(BluetoothDevice device, List<ChannelInfo> channelInfoList) {
        // FM channels use RcspListenerCallback code 0, while FM status goes out below as
        // RcspInfoCallback code 19.
        postCbEvent(new RcspListenerCallback(device, 0, channelInfoList));
    }

    @Override
    public void onFmStatusChange(BluetoothDevice device, FmStatusInfo fmStatusInfo) {
        postCbEvent(new RcspInfoCallback(device, fmStatusInfo, 19));
    }

    @Override
    public void onFrequencyTx(BluetoothDevice device, float frequencyTx) {
        // The float value is wrapped in RcspVolumeCallback, which takes no separate code.
        postCbEvent(new RcspVolumeCallback(device, frequencyTx));
    }

    @Override
    public void onHearingAssistInfo(BluetoothDevice device, HearingAssistInfo hearingAssistInfo) {
        // Hearing assist info uses code 7, and hearing channel status uses 16.
        postCbEvent(new RcspInfoCallback(device, hearingAssistInfo, 7));
    }

    @Override
    public void onHearingChannelsStatus(BluetoothDevice device, HearingChannelsStatus info) {
        postCbEvent(new RcspInfoCallback(device, info, 16));
    }

    @Override
    public void onHighAndBassChange(BluetoothDevice device, int highAudio, int bassAudio) {
        // DeviceIntPairCallback receives the two ints in the order high, then bass, followed by
        // code 2.
        postCbEvent(new DeviceIntPairCallback(device, highAudio, bassAudio, 2));
    }

    @Override
    public void onID3MusicInfo(BluetoothDevice device, ID3MusicInfo id3MusicInfo) {
        // ID3 info takes code 6, and the music name below takes 15. Both describe music but reach
        // listeners through different codes.
        postCbEvent(new RcspInfoCallback(device, id3MusicInfo, 6));
    }

    @Override
    public void onLightControlInfo(BluetoothDevice device, LightControlInfo info) {
        postCbEvent(new RcspInfoCallback(device, info, 3));
    }

    @Override
    public void onMusicNameChange(BluetoothDevice device, MusicNameInfo musicNameInfo) {
        postCbEvent(new RcspInfoCallback(device, musicNameInfo, 15));
    }

    @Override
    public void onMusicStatusChange(BluetoothDevice device, MusicStatusInfo musicStatusInfo) {
        postCbEvent(new RcspInfoCallback(device, musicStatusInfo, 8));
    }

    @Override
    public void onPCSlavePlayStatusChange(BluetoothDevice device, PCSlavePlayStatusInfo info) {
        postCbEvent(new RcspInfoCallback(device, info, 17));
    }

    @Override
    public void onPeripheralsConnectStatusChange(BluetoothDevice device, boolean isConnected, String brEdr) {
        // RcspNameCallback receives the connection flag and the brEdr string in the order the
        // interface declares them, with no code.
        postCbEvent(new RcspNameCallback(device, isConnected, brEdr));
    }

    @Override
    public void onPeripheralsModeChange(BluetoothDevice device, int mode) {
        // Peripherals mode uses DeviceCallbackDispatcher code 24, between device mode (23) and
        // phone call status (25).
        postCbEvent(new DeviceCallbackDispatcher(device, mode, 24));
    }

    @Override
    public void onPhoneCallStatusChange(BluetoothDevice device, int status) {
        postCbEvent(new DeviceCallbackDispatcher(device, status, 25));
    }

    @Override
    public void onPlayModeChange(BluetoothDevice device, PlayModeInfo playModeInfo) {
        // Play mode is code 4 and reverberation is 5, directly after light control at 3.
        postCbEvent(new RcspInfoCallback(device, playModeInfo, 4));
    }

    @Override
    public void onReverberation(BluetoothDevice device, ReverberationParam info) {
        postCbEvent(new RcspInfoCallback(device, info, 5));
    }

    @Override
    public void onSPDIFAudioSourceInfoChange(BluetoothDevice device, SPDIFAudioSourceInfo audioSourceInfo) {
        // The two S/PDIF events use separate codes: 18 for the audio source and 14 for play
        // status.
        postCbEvent(new RcspInfoCallback(device, audioSourceInfo, 18));
    }

    @Override
    public void onSPDIFPlayStatusChange(BluetoothDevice device, SPDIFPlayStatusInfo statusInfo) {
        postCbEvent(new RcspInfoCallback(device, statusInfo, 14));
    }

    @Override
    public void onSoundCardEqChange(BluetoothDevice device, EqInfo eq) {
        postCbEvent(new EqInfoCallback(device, eq, 0));
    }

    @Override
    public void onSoundCardStatusChange(BluetoothDevice device, long timestamp, byte[] statusInfo) {
        // RawDataCallback keeps the long timestamp alongside the status bytes and, like the other
        // single-use wrappers in this class, carries no code.
        postCbEvent(new RawDataCallback(device, timestamp, statusInfo));
    }

    @Override
    public void onVoiceFunctionChange(BluetoothDevice device, VoiceFunc current) {
        // The voice function uses 11 and volume uses 13, with 12 taken by the EQ preset.
        postCbEvent(new RcspInfoCallback(device, current, 11));
    }

    @Override
    public void onVoiceModeList(BluetoothDevice device, List<VoiceMode> modeList) {
        // The voice mode list uses RcspListenerCallback code 2, while the single current voice
        // mode goes through RcspInfoCallback code 9.
        postCbEvent(new RcspListenerCallback(device, 2, modeList));
    }

    @Override
    public void onVolumeChange(BluetoothDevice device, VolumeInfo volumeInfo) {
        postCbEvent(new RcspInfoCallback(device, volumeInfo, 13));
    }

    /**
     * Each static notify method below forwards its arguments unchanged to one listener on the
     * calling thread, without postCbEvent or the Handler. A null listener throws
     * NullPointerException.
     */
    public static void notifyAlarmDefaultBellListChange(BluetoothDevice device, List<DefaultAlarmBell> alarmBellList, IRcspEventListener listener) {
        listener.onAlarmDefaultBellListChange(device, alarmBellList);
    }

    public static void notifyAlarmListChange(BluetoothDevice device, AlarmListInfo alarmListInfo, IRcspEventListener listener) {
        listener.onAlarmListChange(device, alarmListInfo);
    }

    public static void notifyAlarmNotify(BluetoothDevice device, AlarmBean alarmBean, IRcspEventListener listener) {
        listener.onAlarmNotify(device, alarmBean);
    }

    public static void notifyAlarmStop(BluetoothDevice device, AlarmBean alarmBean, IRcspEventListener listener) {
        listener.onAlarmStop(device, alarmBean);
    }

    /**
     * The parameter is named isPlaying here but bPlaying on the interface method; it is the same
     * value.
     */
    public static void notifyAuxStatusChange(BluetoothDevice device, boolean isPlaying, IRcspEventListener listener) {
        listener.onAuxStatusChange(device, isPlaying);
    }

    public static void notifyBatteryChange(BluetoothDevice device, BatteryInfo batteryInfo, IRcspEventListener listener) {
        listener.onBatteryChange(device, batteryInfo);
    }

    public static void notifyConnectedBtInfo(BluetoothDevice device, ConnectedBtInfo connectedBtInfo, IRcspEventListener listener) {
        listener.onConnectedBtInfo(device, connectedBtInfo);
    }

    public static void notifyCurrentVoiceMode(BluetoothDevice device, VoiceMode voiceMode, IRcspEventListener listener) {
        listener.onCurrentVoiceMode(device, voiceMode);
    }

    public static void notifyDevStorageInfoChange(BluetoothDevice device, DevStorageInfo devStorageInfo, IRcspEventListener listener) {
        listener.onDevStorageInfoChange(device, devStorageInfo);
    }

    public static void notifyDeviceModeChange(BluetoothDevice device, int mode, IRcspEventListener listener) {
        listener.onDeviceModeChange(device, mode);
    }

    public static void notifyDoubleConnectionChange(BluetoothDevice device, DoubleConnectionState doubleConnectionState, IRcspEventListener listener) {
        listener.onDoubleConnectionChange(device, doubleConnectionState);
    }

    public static void notifyDynamicLimiter(BluetoothDevice device, DynamicLimiterParam param, IRcspEventListener listener) {
        listener.onDynamicLimiter(device, param);
    }

    public static void notifyEqChange(BluetoothDevice device, EqInfo eqInfo, IRcspEventListener listener) {
        listener.onEqChange(device, eqInfo);
    }

    public static void notifyEqPresetChange(BluetoothDevice device, EqPresetInfo eqPresetInfo, IRcspEventListener listener) {
        listener.onEqPresetChange(device, eqPresetInfo);
    }

    /**
     * The parameter names differ from the interface, but the values map in order: functionCode
     * goes to funcID and expandedInfo goes to propertyData.
     */
    public static void notifyExpandFunction(BluetoothDevice device, int functionCode, byte[] expandedInfo, IRcspEventListener listener) {
        listener.onExpandFunction(device, functionCode, expandedInfo);
    }

    /**
     * filePath fills the format parameter of onFileFormatChange.
     */
    public static void notifyFileFormatChange(BluetoothDevice device, String filePath, IRcspEventListener listener) {
        listener.onFileFormatChange(device, filePath);
    }

    public static void notifyFmChannelsChange(BluetoothDevice device, List<ChannelInfo> channelInfoList, IRcspEventListener listener) {
        listener.onFmChannelsChange(device, channelInfoList);
    }

    public static void notifyFmStatusChange(BluetoothDevice device, FmStatusInfo fmStatusInfo, IRcspEventListener listener) {
        listener.onFmStatusChange(device, fmStatusInfo);
    }

    public static void notifyFrequencyTx(BluetoothDevice device, float frequencyTx, IRcspEventListener listener) {
        listener.onFrequencyTx(device, frequencyTx);
    }

    public static void notifyHearingAssistInfo(BluetoothDevice device, HearingAssistInfo hearingAssistInfo, IRcspEventListener listener) {
        listener.onHearingAssistInfo(device, hearingAssistInfo);
    }

    public static void notifyHearingChannelsStatus(BluetoothDevice device, HearingChannelsStatus info, IRcspEventListener listener) {
        listener.onHearingChannelsStatus(device, info);
    }

    /**
     * Argument order matters: the first int reaches highAudio and the second reaches bassAudio.
     */
    public static void notifyHighAndBassChange(BluetoothDevice device, int highAudio, int bassAudio, IRcspEventListener listener) {
        listener.onHighAndBassChange(device, highAudio, bassAudio);
    }

    public static void notifyID3MusicInfo(BluetoothDevice device, ID3MusicInfo id3MusicInfo, IRcspEventListener listener) {
        listener.onID3MusicInfo(device, id3MusicInfo);
    }

    public static void notifyLightControlInfo(BluetoothDevice device, LightControlInfo info, IRcspEventListener listener) {
        listener.onLightControlInfo(device, info);
    }

    public static void notifyMusicNameChange(BluetoothDevice device, MusicNameInfo musicNameInfo, IRcspEventListener listener) {
        listener.onMusicNameChange(device, musicNameInfo);
    }

    public static void notifyMusicStatusChange(BluetoothDevice device, MusicStatusInfo musicStatusInfo, IRcspEventListener listener) {
        listener.onMusicStatusChange(device, musicStatusInfo);
    }

    public static void notifyPCSlavePlayStatusChange(BluetoothDevice device, PCSlavePlayStatusInfo info, IRcspEventListener listener) {
        listener.onPCSlavePlayStatusChange(device, info);
    }

    /**
     * isConnect and brEdr are passed in the order that onPeripheralsConnectStatusChange declares.
     */
    public static void notifyPeripheralsConnectStatusChange(BluetoothDevice device, boolean isConnect, String brEdr, IRcspEventListener listener) {
        listener.onPeripheralsConnectStatusChange(device, isConnect, brEdr);
    }

    public static void notifyPeripheralsModeChange(BluetoothDevice device, int mode, IRcspEventListener listener) {
        listener.onPeripheralsModeChange(device, mode);
    }

    public static void notifyPhoneCallStatusChange(BluetoothDevice device, int status, IRcspEventListener listener) {
        listener.onPhoneCallStatusChange(device, status);
    }

    public static void notifyPlayModeChange(BluetoothDevice device, PlayModeInfo playModeInfo, IRcspEventListener listener) {
        listener.onPlayModeChange(device, playModeInfo);
    }

    public static void notifyReverberation(BluetoothDevice device, ReverberationParam info, IRcspEventListener listener) {
        listener.onReverberation(device, info);
    }

    public static void notifySPDIFAudioSourceInfoChange(BluetoothDevice device, SPDIFAudioSourceInfo audioSourceInfo, IRcspEventListener listener) {
        listener.onSPDIFAudioSourceInfoChange(device, audioSourceInfo);
    }

    public static void notifySPDIFPlayStatusChange(BluetoothDevice device, SPDIFPlayStatusInfo statusInfo, IRcspEventListener listener) {
        listener.onSPDIFPlayStatusChange(device, statusInfo);
    }

    public static void notifySoundCardEqChange(BluetoothDevice device, EqInfo eq, IRcspEventListener listener) {
        listener.onSoundCardEqChange(device, eq);
    }

    /**
     * The long jcTimestamp fills the timestamp parameter and is passed together with the status
     * bytes.
     */
    public static void notifySoundCardStatusChange(BluetoothDevice device, long jcTimestamp, byte[] statusData, IRcspEventListener listener) {
        listener.onSoundCardStatusChange(device, jcTimestamp, statusData);
    }

    public static void notifyVoiceFunctionChange(BluetoothDevice device, VoiceFunc func, IRcspEventListener listener) {
        listener.onVoiceFunctionChange(device, func);
    }
    public static void notifyVoiceModeList(BluetoothDevice device, List<VoiceMode> modeList, IRcspEventListener listener) {
        listener.onVoiceModeList(device, modeList);
    }

    public static void notifyVolumeChange(BluetoothDevice device, VolumeInfo volumeInfo, IRcspEventListener listener) {
        listener.onVolumeChange(device, volumeInfo);
    }

}
