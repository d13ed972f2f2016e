// Stand-in for the Flutter embedding's io.flutter.plugin.common.PluginRegistry listener types.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Flutter's version also declares other listener interfaces.
 */
public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
