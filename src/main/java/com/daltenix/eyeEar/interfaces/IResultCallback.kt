package com.daltenix.eyeEar.interfaces

import annotations.CachedAudio

@CachedAudio
interface IResultCallback {
    fun onSuccess(json: String?)
    /**
     * Both code and error may be null, so check each before use.
     */
    fun onFail(code: Int?, error: String?)
}
