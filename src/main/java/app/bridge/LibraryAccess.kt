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

/** Calls the method of target's class that has this name and takes args. */
fun libraryCall(target: Any, name: String, vararg args: Any?): Any? =
    target.javaClass.declaredMethods
        .first { method ->
            method.name == name && method.parameterCount == args.size &&
                method.parameterTypes.zip(args).all { (type, arg) -> arg == null || type.kotlin.javaObjectType.isInstance(arg) }
        }
        .apply { isAccessible = true }
        .invoke(target, *args)

/** The value of target's field with this name. */
fun libraryValue(target: Any, name: String): Any? = target.libraryField(name).get(target)

/** Sets target's field with this name. */
fun librarySet(target: Any, name: String, value: Any?) = target.libraryField(name).set(target, value)

/** The value of a static field of the named library class. */
fun libraryStatic(className: String, name: String): Any? =
    Class.forName(className).getDeclaredField(name).apply { isAccessible = true }.get(null)

/** A new instance of the named library class, from its constructor that takes args. */
fun libraryStaticSet(className: String, name: String, value: Any?) =
    Class.forName(className).getDeclaredField(name).apply { isAccessible = true }.set(null, value)

fun libraryNew(className: String, vararg args: Any?): Any =
    Class.forName(className).declaredConstructors
        .first { it.parameterCount == args.size }
        .apply { isAccessible = true }
        .newInstance(*args)

/** Calls the named static method of the named library class with args. */
fun libraryStaticCall(className: String, name: String, vararg args: Any?): Any? =
    Class.forName(className).declaredMethods
        .first { it.name == name && it.parameterCount == args.size }
        .apply { isAccessible = true }
        .invoke(null, *args)
