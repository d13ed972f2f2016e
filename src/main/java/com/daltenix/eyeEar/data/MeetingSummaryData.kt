/*
 * Holds one summary's id, resultTxt, resultMind, token strings and status.
 */
package com.daltenix.eyeEar.data

/**
 * MeetingSummary reads status to set isLoading or isSuccess.
 */
data class MeetingSummaryData(
    val id:String? = null,
    val resultTxt:String? = null,
    val resultMind:String? = null,
    val inToken:String? = null,
    val outToken:String? = null,
    //1进行中; 2成功
    val status:Int? = null
)
