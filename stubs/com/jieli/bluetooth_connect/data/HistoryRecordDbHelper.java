// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.data;

import android.bluetooth.BluetoothDevice;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The history of connected devices, kept in memory: device address to record id and name. */
public class HistoryRecordDbHelper {
    private final Map<String, Integer> recordIds = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    /** Clears the history. */
    public static void a(HistoryRecordDbHelper helper) {
        helper.recordIds.clear();
        helper.names.clear();
    }

    /** Saves the device under the given record id. */
    public static void e(HistoryRecordDbHelper helper, BluetoothDevice device, int recordId) {
        helper.recordIds.put(device.getAddress(), recordId);
    }

    /** Saves the device under the given record id with its name. */
    public static void updateRecord(HistoryRecordDbHelper helper, BluetoothDevice device, int recordId, String name) {
        e(helper, device, recordId);
        if (name != null) helper.names.put(device.getAddress(), name);
    }

    public Integer getRecordId(String address) {
        return recordIds.get(address);
    }
}
