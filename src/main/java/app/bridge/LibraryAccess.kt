package app.bridge

import java.lang.reflect.Field

/**
 * A member of a served library class that is private there. The merged callbacks were written
 * against the shrunk library, where these members had been opened; the served artifact keeps
 * them private, so they are reached by name.
 */
internal fun Any.libraryField(name: String): Field =
    javaClass.getDeclaredField(name).apply { isAccessible = true }
