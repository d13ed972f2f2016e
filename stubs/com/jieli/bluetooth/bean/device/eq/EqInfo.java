// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.device.eq;

public class EqInfo {
    private int mode;
    private byte[] value;

    public EqInfo setMode(int mode) { this.mode = mode; return this; }
    public EqInfo setValue(byte[] value) { this.value = value; return this; }
    public int getMode() { return mode; }
    public byte[] getValue() { return value; }
}
