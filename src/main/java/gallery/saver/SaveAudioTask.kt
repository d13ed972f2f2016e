package gallery.saver

import io.flutter.plugin.common.MethodChannel

/** Runs on the gallery saver's executor: saves an audio file into the given folder. */
class SaveAudioTask(
    val handler: GallerySaverHandler,
    val path: String,
    val result: MethodChannel.Result,
    val subFolder: String
) : Runnable {
    override fun run() {
        handler.saveVideoAndAudio(path, result, subFolder, "audio/mpeg")
    }
}
