// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.response;

import java.util.List;

public class ADVInfoResponse {
    private Integer leftDeviceQuantity;
    private Integer rightDeviceQuantity;
    private Integer chargingBinQuantity;
    private List<KeySettings> keySettingsList;

    public ADVInfoResponse(Integer left, Integer right, Integer chargingBin, List<KeySettings> keySettings) {
        this.leftDeviceQuantity = left;
        this.rightDeviceQuantity = right;
        this.chargingBinQuantity = chargingBin;
        this.keySettingsList = keySettings;
    }

    public Integer getLeftDeviceQuantity() { return leftDeviceQuantity; }
    public Integer getRightDeviceQuantity() { return rightDeviceQuantity; }
    public Integer getChargingBinQuantity() { return chargingBinQuantity; }
    public List<KeySettings> getKeySettingsList() { return keySettingsList; }

    public static class KeySettings {
        private int keyNum;
        private int action;
        private int function;

        public KeySettings setKeyNum(int keyNum) { this.keyNum = keyNum; return this; }
        public KeySettings setAction(int action) { this.action = action; return this; }
        public KeySettings setFunction(int function) { this.function = function; return this; }

        public byte[] toData() {
            return new byte[] {(byte) keyNum, (byte) action, (byte) function};
        }
    }
}
