// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.parameter;

import java.util.Arrays;

public class CustomParam {
    private final byte[] data;

    public CustomParam(byte[] data) { this.data = data; }

    public byte[] getData() { return data; }

    @Override
    public String toString() {
        return "CustomParam{data=" + Arrays.toString(data) + "}";
    }
}
