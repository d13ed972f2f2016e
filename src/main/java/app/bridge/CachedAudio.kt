package app.bridge

/**
 * The error the WebView bridge's pigeon channels carry: a code, a message and details, sent back to
 * Dart as a three-element list.
 */
class CachedAudio(
    @JvmField val code: String,
    @JvmField val errorMessage: String?,
    @JvmField val details: Any?
) : Throwable(errorMessage)
