// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.base;

public class VoiceMode {
    private final int mode;

    public VoiceMode(int mode) { this.mode = mode; }

    public int getMode() { return mode; }
}
