package app.bridge

/** An instance that frees its resources when Dart releases it. */
interface DestroyableInstance {
    fun destroy()
}
