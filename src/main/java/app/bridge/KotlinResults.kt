@file:JvmName("KotlinResults")

package app.bridge

/** A successful kotlin.Result holding value, boxed, for Java callers of Kotlin callbacks. */
fun success(value: Any?): Any = Result.success(value)

/** A failed kotlin.Result holding error, boxed, for Java callers of Kotlin callbacks. */
fun failure(error: Throwable): Any = Result.failure<Any?>(error)

/** The value a boxed kotlin.Result holds: the success value, or its Result.Failure. */
fun unbox(result: Any): Any? = Result::class.java.getMethod("unbox-impl").invoke(result)
