// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean;

public class BluetoothOption {
    private int priority;
    private boolean mandatoryUseBLE;
    private boolean useDeviceAuth;
    private boolean useMultiDevice;

    public static BluetoothOption createDefaultOption() {
        return new BluetoothOption();
    }

    public BluetoothOption setPriority(int priority) { this.priority = priority; return this; }
    public BluetoothOption setMandatoryUseBLE(boolean b) { this.mandatoryUseBLE = b; return this; }
    public BluetoothOption setUseDeviceAuth(boolean b) { this.useDeviceAuth = b; return this; }
    public BluetoothOption setUseMultiDevice(boolean b) { this.useMultiDevice = b; return this; }
    public int getPriority() { return priority; }
    public boolean isUseDeviceAuth() { return useDeviceAuth; }
    public boolean isUseMultiDevice() { return useMultiDevice; }
}
