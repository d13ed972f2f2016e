/*
 * Holds a summary request of template id, request text and language, each optional.
 */
package com.daltenix.eyeEar.data

data class MeetingSummaryBody(
    val templateId:Int? = null,
    val reqTxt:String? = null,
    val lang:String? = null
)
