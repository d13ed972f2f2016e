// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.history;

/** A device the app connected to before. */
public class HistoryBluetoothDevice {
    private final String address;
    private final String name;
    private final int type;

    public HistoryBluetoothDevice(String address, String name, int type) {
        this.address = address;
        this.name = name;
        this.type = type;
    }

    public String getAddress() { return address; }
    public String getName() { return name; }
    public int getType() { return type; }
}
