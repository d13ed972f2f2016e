// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.bean.ble;

public class BleScanMessage {
    private final byte[] rawData;
    private final boolean ota;

    public BleScanMessage(byte[] rawData, boolean ota) {
        this.rawData = rawData;
        this.ota = ota;
    }

    public byte[] getRawData() { return rawData; }

    public boolean isOTA() { return ota; }
}
