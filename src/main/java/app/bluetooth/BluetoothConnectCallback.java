/*
 * Starts a GATT connection to the device at address once the permission check answers, reporting
 * the outcome once through the Flutter result. It rejects the call when permission is denied or
 * the adapter is not on, then checks the host's connectingDevices and connectedDevices maps so a
 * device is never connected twice. On success the new BluetoothGatt is recorded in the host's
 * shared maps, which other host code reads to track the connection.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.MethodChannel;

@SuppressLint({"MissingPermission"})
public final class BluetoothConnectCallback implements TelmezaService {
   public final AudioHost manager;
   public final MethodChannel.Result callback;
   public final String address;
   public final boolean autoConnect;

   public BluetoothConnectCallback(AudioHost manager, MethodChannel.Result callback, String address, boolean autoConnect) {
      this.manager = manager;
      this.callback = callback;
      this.address = address;
      this.autoConnect = autoConnect;
   }

   @Override
   public void onPermissionResult(String permission, boolean granted) {
      AudioHost host = manager;
      ConcurrentHashMap autoConnectDevices = host.autoConnectDevices;
      ConcurrentHashMap connectingDevices = host.connectingDevices;
      MethodChannel.Result result = callback;
      if (!granted) {
         result.error("connect", "Permission " + permission + " required for new connection", null);
         return;
      }

      // 12 is BluetoothAdapter.STATE_ON
      boolean adapterOn;
      // Any exception while reading the adapter state is treated the same as the adapter being
      // off.
      try {
         adapterOn = host.bluetoothAdapter.getState() == 12;
      } catch (Exception e) {
         adapterOn = false;
      }

      if (!adapterOn) {
         result.error("connect", "Bluetooth must be turned on", null);
         return;
      }

      // A pending attempt answers TRUE, as a fresh start would, while an existing connection
      // answers FALSE, so the caller can tell that nothing new was started.
      if (connectingDevices.get(address) != null) {
         host.log(5, "already connecting");
         result.success(Boolean.TRUE);
         return;
      }

      if (host.connectedDevices.get(address) != null) {
         host.log(5, "already connected");
         result.success(Boolean.FALSE);
         return;
      }

      BluetoothDevice device = host.bluetoothAdapter.getRemoteDevice(address);
      // The fourth argument selects the transport; connection events arrive on the host's shared
      // gattCallback, not on this object.
      BluetoothGatt gatt = device.connectGatt(host.application, autoConnect, host.gattCallback, 2);
      if (gatt == null) {
         result.error("connect", "device.connectGatt returned null", null);
         return;
      }

      // Recording the gatt here lets a second call for the same address stop at the
      // connectingDevices check above.
      connectingDevices.put(address, gatt);
      // Removing the entry when autoConnect is false keeps an older auto-connect entry for this
      // address from outliving this plain connection.
      if (autoConnect) {
         autoConnectDevices.put(address, gatt);
      } else {
         autoConnectDevices.remove(address);
      }

      result.success(Boolean.TRUE);
   }
}
