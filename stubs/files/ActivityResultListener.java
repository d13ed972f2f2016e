// Stand-in for the file_selector_android Flutter plugin (a pub package, served by no Maven registry):
// the activity-result listener FileSelectorApiImpl.startActivityForResult registers. It answers
// only its own request code, then removes itself from the binding its FileSelectorApiImpl holds.
package files;

import android.content.Intent;

import app.bridge.LibraryAccess;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

public final class ActivityResultListener implements PluginRegistry.ActivityResultListener {
    private final Object api;
    private final int requestCode;
    private final FileResultHandler handler;

    public ActivityResultListener(Object api, int requestCode, FileResultHandler handler) {
        this.api = api;
        this.requestCode = requestCode;
        this.handler = handler;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        this.handler.onResult(resultCode, data);
        ((ActivityPluginBinding) LibraryAccess.libraryValue(this.api, "target")).removeActivityResultListener(this);
        return true;
    }
}
