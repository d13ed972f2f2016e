/*
 * Starts a Bluetooth LE scan with settings and filters supplied by the caller once the permission
 * check answers. After the permission and adapter-state checks it builds a ScanSettings and one
 * ScanFilter list from up to six filter sources, then resets the host's scan tables and starts the
 * scanner with the host's shared scan callback. The host fields scanOptions, seenScanResults,
 * scanCounts and isScanning are shared state that this callback writes before and after startScan.
 * The Flutter result is answered exactly once, either with an error or with TRUE.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import app.compat.ScanFilterApi33;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.flutter.plugin.common.MethodChannel;

@SuppressLint({"MissingPermission"})
public final class BluetoothScanCallback implements TelmezaService {
   public final AudioHost manager;
   public final MethodChannel.Result callback;
   public final int scanMode;
   public final boolean legacy;
   public final List serviceUuids;
   public final List deviceAddresses;
   public final List deviceNames;
   public final List extendedFilters;
   public final List manufacturerFilters;
   public final List serviceDataFilters;
   public final HashMap scanOptions;

   public BluetoothScanCallback(AudioHost manager, MethodChannel.Result callback, int scanMode, boolean legacy, List serviceUuids, List deviceAddresses, List deviceNames, List extendedFilters, List manufacturerFilters, List serviceDataFilters, HashMap scanOptions) {
      this.manager = manager;
      this.callback = callback;
      this.scanMode = scanMode;
      this.legacy = legacy;
      this.serviceUuids = serviceUuids;
      this.deviceAddresses = deviceAddresses;
      this.deviceNames = deviceNames;
      this.extendedFilters = extendedFilters;
      this.manufacturerFilters = manufacturerFilters;
      this.serviceDataFilters = serviceDataFilters;
      this.scanOptions = scanOptions;
   }

   @Override
   public void onPermissionResult(String permission, boolean granted) {
      AudioHost host = manager;
      MethodChannel.Result result = callback;
      if (!granted) {
         result.error("startScan", "Permission " + permission + " required to scan devices", null);
         return;
      }

      // 12 is BluetoothAdapter.STATE_ON
      boolean adapterOn;
      try {
         adapterOn = host.bluetoothAdapter.getState() == 12;
      } catch (Exception e) {
         adapterOn = false;
      }

      if (!adapterOn) {
         result.error("startScan", "Bluetooth must be turned on", null);
         return;
      }

      // The scanner can be null even after the state check, so it is tested separately rather than
      // assumed.
      BluetoothLeScanner scanner = host.bluetoothAdapter.getBluetoothLeScanner();
      if (scanner == null) {
         result.error("startScan", "getBluetoothLeScanner() is null. Is the Adapter on?", null);
         return;
      }

      // Scan mode and legacy come from the caller; the PHY value is fixed for every scan.
      ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
      settingsBuilder.setScanMode(scanMode);
      settingsBuilder.setPhy(255);
      settingsBuilder.setLegacy(legacy);
      ScanSettings settings = settingsBuilder.build();
      ArrayList<ScanFilter> filters = new ArrayList<>();

      // Each list adds one filter per entry, and an empty list adds none. Each service string is
      // first passed through AudioHost.uuid128, and the result must parse as a UUID string or
      // fromString throws.
      for (int i = 0; i < serviceUuids.size(); i++) {
         ParcelUuid uuid = ParcelUuid.fromString(AudioHost.uuid128(serviceUuids.get(i)));
         filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
      }

      for (int i = 0; i < deviceAddresses.size(); i++) {
         String deviceAddress = (String) deviceAddresses.get(i);
         filters.add(new ScanFilter.Builder().setDeviceAddress(deviceAddress).build());
      }

      for (int i = 0; i < deviceNames.size(); i++) {
         String deviceName = (String) deviceNames.get(i);
         filters.add(new ScanFilter.Builder().setDeviceName(deviceName).build());
      }

      // Only the size of extendedFilters is read: on API 33 or later any non-empty list adds
      // exactly two filters whose criteria come from ScanFilterApi33, and on older versions it
      // adds nothing.
      if (Build.VERSION.SDK_INT >= 33 && extendedFilters.size() > 0) {
         ScanFilter primaryFilter = ScanFilterApi33.applyPrimaryCriteria(new ScanFilter.Builder()).build();
         ScanFilter secondaryFilter = ScanFilterApi33.applySecondaryCriteria(new ScanFilter.Builder()).build();
         filters.add(primaryFilter);
         filters.add(secondaryFilter);
      }

      // Each entry must be a map with manufacturer_id, data and mask keys; a missing mask makes
      // mask.length throw. An empty mask selects the overload without a mask, so with a 2-byte
      // data and 0-byte mask only the data is matched.
      for (int i = 0; i < manufacturerFilters.size(); i++) {
         HashMap filter = (HashMap) manufacturerFilters.get(i);
         int manufacturerId = (Integer) filter.get("manufacturer_id");
         byte[] data = (byte[]) filter.get("data");
         byte[] mask = (byte[]) filter.get("mask");
         filters.add(mask.length == 0
               ? new ScanFilter.Builder().setManufacturerData(manufacturerId, data).build()
               : new ScanFilter.Builder().setManufacturerData(manufacturerId, data, mask).build());
      }

      for (int i = 0; i < serviceDataFilters.size(); i++) {
         HashMap filter = (HashMap) serviceDataFilters.get(i);
         // Service-data filters follow the same rules as manufacturer filters, with the service
         // string converted through AudioHost.uuid128 first.
         ParcelUuid uuid = ParcelUuid.fromString(AudioHost.uuid128((String) filter.get("service")));
         byte[] data = (byte[]) filter.get("data");
         byte[] mask = (byte[]) filter.get("mask");
         filters.add(mask.length == 0
               ? new ScanFilter.Builder().setServiceData(uuid, data).build()
               : new ScanFilter.Builder().setServiceData(uuid, data, mask).build());
      }

      // The host tables are reset before startScan so the new scan starts with empty seen-result
      // and count tables.
      host.scanOptions = scanOptions;
      host.seenScanResults.clear();
      host.scanCounts.clear();
      scanner.startScan(filters, settings, host.getScanCallback());
      // isScanning is set only after startScan returns without throwing, so a failed start leaves
      // it unchanged.
      host.isScanning = true;
      result.success(Boolean.TRUE);
   }
}
