@file:JvmName("KotlinResults")

package app.bridge

/** A successful kotlin.Result holding value, boxed, for Java callers of Kotlin callbacks. */
fun success(value: Any?): Any = Result.success(value)
