@file:JvmName("LibraryAccess")

package app.bridge

import java.lang.reflect.Field

/*
 * Members of served library classes that are private there. The merged callbacks were written
 * against the shrunk library, where these members had been opened; the served artifacts keep them
 * private, so they are reached by name.
 */

fun Any.libraryField(name: String): Field =
    javaClass.getDeclaredField(name).apply { isAccessible = true }

/** Calls the method of target's class that has this name and as many parameters as args. */
fun libraryCall(target: Any, name: String, vararg args: Any?): Any? =
    target.javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        .apply { isAccessible = true }
        .invoke(target, *args)
