// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.interfaces.rcsp.translation;

import android.bluetooth.BluetoothDevice;
import com.jieli.bluetooth.bean.translation.AudioData;
import com.jieli.bluetooth.bean.translation.TranslationMode;

public interface TranslationCallback {
    void onModeChange(BluetoothDevice device, TranslationMode mode);

    void onReceiveAudioData(BluetoothDevice device, AudioData audioData);

    void onError(BluetoothDevice device, int code, String message);
}
