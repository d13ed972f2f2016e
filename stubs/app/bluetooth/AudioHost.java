// Stand-in for the host class of the outside Flutter BLE plugin whose permission lambdas the project
// holds (app/bluetooth/*Callback): the adapter, the connection maps and the scan state they use.
package app.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class AudioHost {
    public final Application application;
    public final BluetoothManager bluetoothManager;
    public final BluetoothAdapter bluetoothAdapter;
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {};
    public final ConcurrentHashMap autoConnectDevices = new ConcurrentHashMap<>();
    public final ConcurrentHashMap connectingDevices = new ConcurrentHashMap<>();
    public final ConcurrentHashMap connectedDevices = new ConcurrentHashMap<>();
    public final HashMap seenScanResults = new HashMap<>();
    public final HashMap scanCounts = new HashMap<>();
    public HashMap scanOptions;
    public boolean isScanning;
    public Object activityBinding;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            seenScanResults.put(address, result);
            Integer count = (Integer) scanCounts.get(address);
            scanCounts.put(address, count == null ? 1 : count + 1);
        }
    };

    public AudioHost(Application application) {
        this.application = application;
        this.bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = bluetoothManager.getAdapter();
    }

    public ScanCallback getScanCallback() {
        return scanCallback;
    }

    public void log(int level, String message) {
        Log.println(level, "AudioHost", message);
    }

    /** A 16- or 32-bit UUID in the Bluetooth base UUID; a full one as it is. */
    public static String uuid128(Object uuid) {
        String s = uuid.toString();
        if (s.length() == 4) {
            return "0000" + s + "-0000-1000-8000-00805f9b34fb";
        }
        return s.length() == 8 ? s + "-0000-1000-8000-00805f9b34fb" : s;
    }

    public static HashMap deviceToMap(BluetoothDevice device) {
        HashMap map = new HashMap<>();
        map.put("remote_id", device.getAddress());
        map.put("platform_name", device.getName());
        return map;
    }
}
