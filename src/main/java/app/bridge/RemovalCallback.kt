package app.bridge

import android.util.Log

/** Logs a failed removal of Dart's strong reference to a released instance. */
class RemovalCallback(private val identifier: Long) : (Any) -> Any? {
    override fun invoke(result: Any): Any? {
        if ((result as Result<*>).isFailure) {
            Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
        }
        return Unit
    }
}
