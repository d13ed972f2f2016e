// Stand-in for the outside Flutter BLE plugin's permission-result callback, under the name the
// project's permission lambdas (app/bluetooth/*Callback) implement.
package app.bluetooth;

public interface TelmezaService {
    void onPermissionResult(String permission, boolean granted);
}
