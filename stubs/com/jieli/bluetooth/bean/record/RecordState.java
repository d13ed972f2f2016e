// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.record;

public class RecordState {
    private final int state;
    private int reason;
    private byte[] voiceData;
    private byte[] voiceDataBlock;

    public RecordState(int state) { this.state = state; }

    public int getState() { return state; }
    public int getReason() { return reason; }
    public byte[] getVoiceData() { return voiceData; }
    public byte[] getVoiceDataBlock() { return voiceDataBlock; }
    public RecordState setVoiceDataBlock(byte[] block) { this.voiceDataBlock = block; return this; }
}
