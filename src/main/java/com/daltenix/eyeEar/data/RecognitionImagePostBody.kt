/*
 * Bundles a request's header map, target url and body string.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.utils.KeepClass

@KeepClass
data class RecognitionImagePostBody(
    val header:Map<String,Any>,
    val url : String,
    val body : String
)
