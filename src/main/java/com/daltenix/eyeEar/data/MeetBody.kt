/*
 * Groups upload form fields, all defaulting to null except the status, which defaults to "200".
 */
package com.daltenix.eyeEar.data

import java.io.File

data class MeetBody(
    val name: String? = null,
    val policy: String? = null,
    val OSSAccessKeyId: File? = null,
    @get:JvmName("getOSSAccessKeyId_2")
    val oSSAccessKeyId: String? = null,
    val signature: String? = null,
    val key: String? = null,
    val file: File? = null,
    val success_action_status:String? = "200"
)
