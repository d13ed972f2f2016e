/*
 * Holds a registration response; every field except the non-null data may be null.
 */
package com.daltenix.eyeEar.data

data class RegisterResult(
    val code: Int?,
    val success: Boolean?,
    val data: HoinetUserResult,
    val message: String?,
    val timestamp: Long?
)
