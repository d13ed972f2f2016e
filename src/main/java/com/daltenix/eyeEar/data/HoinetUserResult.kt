/*
 * Holds a user id, access and refresh keys with their times, and a validity instant in epoch
 * milliseconds.
 */
package com.daltenix.eyeEar.data

data class HoinetUserResult(
    val userId: Long? = null,
    val accessKey: String? = null,
    val accessKeyTime: Long? = null,
    val refreshKey: String? = null,
    val refreshKeyTime: Long? = null,
    val validity: Long = System.currentTimeMillis()
) {
    /**
     * True once the clock reaches validity, so an instance built with the default validity is
     * already expired.
     */
    fun isExpired(): Boolean = validity <= System.currentTimeMillis()

    override fun toString(): String {
        return "HoinetUserResult(userId=$userId, accessKey=$accessKey, accessKeyTime=$accessKeyTime, refreshKey=$refreshKey, refreshKeyTime=$refreshKeyTime, validity=$validity)"
    }


}
