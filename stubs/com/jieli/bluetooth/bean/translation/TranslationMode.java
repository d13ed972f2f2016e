// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.translation;

public class TranslationMode {
    private final int mode;
    private final int encodeType;
    private int channel;
    private int sampleRate;
    private int recordingStrategy;

    public TranslationMode(int mode, int encodeType) {
        this.mode = mode;
        this.encodeType = encodeType;
    }

    public TranslationMode setChannel(int channel) { this.channel = channel; return this; }
    public TranslationMode setSampleRate(int sampleRate) { this.sampleRate = sampleRate; return this; }
    public TranslationMode setRecordingStrategy(int strategy) { this.recordingStrategy = strategy; return this; }
    public int getMode() { return mode; }
    public int getEncodeType() { return encodeType; }
    public int getChannel() { return channel; }
    public int getSampleRate() { return sampleRate; }
}
