/*
 * Image recognition request with defaults of 200 max_tokens, streaming on and isOpenIncercept
 * "close".
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.utils.KeepClass

@KeepClass
data class RecognitionImageBody(
    val prompt:String,
    val image:String,
    val qid:String,
    val userId:String,
    val max_tokens : Long = 200,
    val stream:Boolean = true,
    val isOpenIncercept:String = "close"
)
