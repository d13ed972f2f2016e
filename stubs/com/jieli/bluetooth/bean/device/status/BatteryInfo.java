// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.device.status;

public class BatteryInfo {
    private final int battery;

    public BatteryInfo(int battery) { this.battery = battery; }

    public int getBattery() { return battery; }
}
