package gallery.saver

import io.flutter.plugin.common.MethodChannel

/**
 * Runs on the gallery saver's executor: kind 0 saves an image under Pictures/<album>, kind 1 a
 * video under Movies/<album>.
 */
class SaveMediaTask(
    val handler: GallerySaverHandler,
    val path: String,
    val result: MethodChannel.Result,
    val kind: Int
) : Runnable {
    override fun run() {
        val album = (handler.fourth as Lazy<*>).value as String
        if (kind == 0) {
            handler.saveVideoAndAudio(path, result, "Pictures/" + album, "image/jpeg")
        } else {
            handler.saveVideoAndAudio(path, result, "Movies/" + album, "video/mp4")
        }
    }
}
