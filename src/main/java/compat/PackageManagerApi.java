package compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * API 33 forms of the PackageManager calls, which take flag objects instead of ints.
 */
public final class PackageManagerApi {
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }

    /**
     * MATCH_DEFAULT_ONLY (65536), as the int form below API 33 uses.
     */
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        return PackageManager.ResolveInfoFlags.of(65536L);
    }
}
