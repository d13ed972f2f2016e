/*
 * Checks an ANC mode and, when it is valid and a device is in use, sends it to the earbuds as a
 * six-byte custom packet. It runs as a Kotlin Function1 whose argument is the AncModeDebouncer
 * callback. Both failure paths finish that callback through EarbudsAudio.completeOnce with a
 * message. The success path wraps the callback and mode in an AncModeRequest and passes it to
 * sendCustomData.
 */
package app.glass;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import app.glass.sdk.EarbudsAudio;
import app.glass.sdk.GlassSdk;

import com.jieli.bluetooth.impl.rcsp.RCSPController;

/**
 * ANC 模式设置回调。
 * - 校验模式取值是否合法，不合法则返回错误；
 * - 拼装设备协议数据包并发送，结果通过 DeviceSettingsEvent 回调。
 */
public final class AncModeSetter implements Function1 {
    public final int mode;

    public AncModeSetter(int mode) { this.mode = mode; }

    @Override
    public Object invoke(Object o) {
        AncModeDebouncer callback = (AncModeDebouncer) o;
        Intrinsics.checkNotNullParameter(callback, "callback");
        GlassSdk.getInstance().getClass();
        EarbudsAudio.getInstance().getClass();
        int mode = this.mode;
        // Validity is checked before the device lookup, so an invalid mode is reported even when
        // no device is connected.
        if (!EarbudsAudio.isValidMode(mode)) {
            EarbudsAudio.completeOnce(callback, "Invalid ANC mode: " + mode);
        } else {
            if (RCSPController.getInstance().getUsingDevice() == null) {
                EarbudsAudio.completeOnce(callback, "Device is null");
            } else {
                // Only byte 3 depends on input: it holds the mode cast to a byte, so mode 2 gives
                // packet[3] = 2. The other five bytes are constant.
                byte[] packet = new byte[6]; packet[0] = -86; packet[1] = -16; packet[2] = -30; packet[3] = (byte) mode; packet[4] = -29; packet[5] = 85;
                byte[] data = packet;
                AncModeRequest ancModeRequest = new AncModeRequest();
                ancModeRequest.callback = callback;
                ancModeRequest.mode = mode;
                EarbudsAudio.sendCustomData(data, ancModeRequest);
            }
        }
        return Unit.INSTANCE;
    }
}
