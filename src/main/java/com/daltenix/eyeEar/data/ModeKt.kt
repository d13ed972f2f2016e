/*
 * Provides a tryCatch wrapper and failure-code constants, callable from Java through the ModeKt
 * class.
 */
@file:JvmName("ModeKt")

package com.daltenix.eyeEar.data

/**
 * Catches only Exception, so Errors still propagate; the default handler prints the stack trace.
 */
fun tryCatch(onError: Exception.() -> Unit = {
    this.printStackTrace()
}, block: () -> Unit) = try {
    block()
} catch (e: Exception) {
    onError(e)
}


const val FAIL_CODE_90000 = 90000
const val FAIL_CODE_90001 = 90001
const val FAIL_CODE_90002 = 90002
