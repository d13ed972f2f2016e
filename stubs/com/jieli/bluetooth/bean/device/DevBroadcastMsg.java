// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.device;

public class DevBroadcastMsg {
    private final int left;
    private final int right;
    private final int chargingBin;

    public DevBroadcastMsg(int left, int right, int chargingBin) {
        this.left = left;
        this.right = right;
        this.chargingBin = chargingBin;
    }

    public int getLeftDeviceQuantity() { return left; }
    public int getRightDeviceQuantity() { return right; }
    public int getChargingBinQuantity() { return chargingBin; }
}
