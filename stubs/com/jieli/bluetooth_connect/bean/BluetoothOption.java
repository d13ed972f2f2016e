// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.bean;

public class BluetoothOption {
    private int bleScanStrategy;

    public static BluetoothOption createDefaultOption() {
        return new BluetoothOption();
    }

    public BluetoothOption setBleScanStrategy(int strategy) {
        this.bleScanStrategy = strategy;
        return this;
    }

    public int getBleScanStrategy() {
        return bleScanStrategy;
    }
}
