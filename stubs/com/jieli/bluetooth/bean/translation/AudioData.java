// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.translation;

public class AudioData {
    private final int source;
    private final byte[] audioData;

    public AudioData(int source, byte[] audioData) {
        this.source = source;
        this.audioData = audioData;
    }

    public int getSource() { return source; }
    public byte[] getAudioData() { return audioData; }
}
