package gallery.saver

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Handler
import io.flutter.plugin.common.MethodChannel

/** The legacy save is done once the media scanner has seen the copy: true goes back on main. */
class ScanDoneCallback(val handler: GallerySaverHandler, val result: MethodChannel.Result) :
    MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        (handler.second as Handler).post { result.success(true) }
    }
}
