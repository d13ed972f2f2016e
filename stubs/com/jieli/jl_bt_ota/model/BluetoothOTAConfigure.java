// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.model;

public class BluetoothOTAConfigure {
    private int priority;
    private boolean useReconnect;
    private boolean useAuthDevice;
    private boolean needChangeMtu;
    private int mtu = 20;
    private String firmwareFilePath;

    public static BluetoothOTAConfigure createDefault() {
        return new BluetoothOTAConfigure();
    }

    public BluetoothOTAConfigure setPriority(int priority) { this.priority = priority; return this; }
    public BluetoothOTAConfigure setUseReconnect(boolean b) { this.useReconnect = b; return this; }
    public BluetoothOTAConfigure setUseAuthDevice(boolean b) { this.useAuthDevice = b; return this; }
    public BluetoothOTAConfigure setNeedChangeMtu(boolean b) { this.needChangeMtu = b; return this; }
    public BluetoothOTAConfigure setMtu(int mtu) { this.mtu = mtu; return this; }
    public BluetoothOTAConfigure setFirmwareFilePath(String path) { this.firmwareFilePath = path; return this; }
    public int getMtu() { return mtu; }
    public String getFirmwareFilePath() { return firmwareFilePath; }
}
