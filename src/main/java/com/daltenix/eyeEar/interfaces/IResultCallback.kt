/*
 * Result callback: JSON on success, or a nullable code and error on failure.
 */
package com.daltenix.eyeEar.interfaces

import com.daltenix.eyeEar.utils.KeepClass

@KeepClass
interface IResultCallback {
    fun onSuccess(json: String?)
    fun onFail(code: Int?, error: String?)
}
