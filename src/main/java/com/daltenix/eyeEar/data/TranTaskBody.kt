/*
 * Bundles five optional task fields; each defaults to null when omitted.
 */
package com.daltenix.eyeEar.data

data class TranTaskBody(
    val lang: String? = null,
    val taskId: String? = null,
    val mac: String? = null,
    val url: String? = null,
    val sn: String? = null,
)
