// Stand-in for the file_selector_android Flutter plugin (a pub package, served by no Maven registry):
// FileSelectorApiImpl.OnResultListener, told the result of the picker activity.
package files;

import android.content.Intent;

public interface FileResultHandler {
    void onResult(int resultCode, Intent data);
}
