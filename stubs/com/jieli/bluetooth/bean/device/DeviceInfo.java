// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.device;

public class DeviceInfo {
    private final String versionName;

    public DeviceInfo(String versionName) { this.versionName = versionName; }

    public String getVersionName() { return versionName; }
}
