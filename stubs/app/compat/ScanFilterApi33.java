// Stand-in for the outside BLE plugin's API 33 scan-filter helper. Its criteria are not in the tree,
// so each builder comes back as it was given.
package app.compat;

import android.bluetooth.le.ScanFilter;

public final class ScanFilterApi33 {
    public static ScanFilter.Builder applyPrimaryCriteria(ScanFilter.Builder builder) {
        return builder;
    }

    public static ScanFilter.Builder applySecondaryCriteria(ScanFilter.Builder builder) {
        return builder;
    }
}
