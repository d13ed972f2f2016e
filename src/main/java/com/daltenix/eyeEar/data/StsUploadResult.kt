/*
 * Answer of an object-store upload credential request: a code, a message, and the policy, key id,
 * signature, target folder, host and expiry.
 */
package com.daltenix.eyeEar.data

/** Upload credentials for the object store. */
data class StsUploadResult(val code: Int? = null, val data: StsUploadModel? = null, val message: String? = null)

data class StsUploadModel(
    val policy: String? = null,
    val ossAccessKeyId: String? = null,
    val signature: String? = null,
    val dir: String? = null,
    val host: String? = null,
    val expire: String? = null,
)
