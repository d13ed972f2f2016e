/*
 * Runs one of four Bluetooth adapter actions once the permission check answers, chosen by the kind
 * value fixed at construction. Each branch answers the Flutter result exactly once. Listing
 * devices and both turn-on and turn-off branches refuse the call when permission is denied, while
 * the adapter-name branch ignores the permission outcome. Turning on goes through a system request
 * activity started from the host's activity binding, whereas turning off calls the adapter
 * directly.
 */
package app.bluetooth;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

/**
 * Handles a permission result; kind 0 lists system devices, 1 returns the adapter name,
 * 2 turns Bluetooth on and any other value turns it off.
 */
@SuppressLint({"MissingPermission"})
public final class BluetoothSystemDevicesCallback implements TelmezaService {
   public final AudioHost manager;
   public final MethodChannel.Result callback;
   public final int kind;

   public BluetoothSystemDevicesCallback(AudioHost manager, MethodChannel.Result callback, int kind) {
      this.kind = kind;
      this.manager = manager;
      this.callback = callback;
   }

   @Override
   public void onPermissionResult(String permission, boolean granted) {
      MethodChannel.Result result = callback;
      switch (kind) {
         case 0: {
            if (!granted) {
               result.error("getSystemDevices", "Permission " + permission + " required to get system devices", null);
               return;
            }

            // Each connected device is converted by AudioHost.deviceToMap and the list is returned
            // under the key devices, for example {devices: [map1, map2]}.
            List<BluetoothDevice> connectedDevices = manager.bluetoothManager.getConnectedDevices(7);
            ArrayList devices = new ArrayList<>();
            for (BluetoothDevice device : connectedDevices) {
               devices.add(AudioHost.deviceToMap(device));
            }

            HashMap map = new HashMap<>();
            map.put("devices", devices);
            result.success(map);
            return;
         }
         case 1: {
            BluetoothAdapter adapter = manager.bluetoothAdapter;
            String name;
            // This branch works without permission and without an adapter: a missing adapter
            // yields N/A, and a null adapter name yields an empty string.
            if (adapter != null) {
               name = adapter.getName();
            } else {
               name = "N/A";
            }

            result.success(name == null ? "" : name);
            return;
         }
         case 2: {
            if (!granted) {
               result.error("turnOn", "Permission " + permission + " required to turn Bluetooth on", null);
               return;
            }

            // An adapter that is already on answers FALSE, meaning no request was shown.
            if (manager.bluetoothAdapter.isEnabled()) {
               result.success(Boolean.FALSE);
               return;
            }

            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            ((ActivityPluginBinding) manager.activityBinding).getActivity().startActivityForResult(intent, 13106);
            // TRUE is sent as soon as the system request activity starts, before the user accepts
            // or declines it.
            result.success(Boolean.TRUE);
            return;
         }
         default: {
            if (!granted) {
               result.error("turnOff", "Permission " + permission + " required to turn Bluetooth off", null);
               return;
            }

            // An adapter that is already off answers TRUE without calling disable.
            if (!manager.bluetoothAdapter.isEnabled()) {
               result.success(Boolean.TRUE);
               return;
            }

            // Otherwise the result is whatever boolean disable returns.
            result.success(manager.bluetoothAdapter.disable());
         }
      }
   }
}
