/*
 * Holds an access token, its expires_in value and a validity instant in epoch milliseconds.
 */
package com.daltenix.eyeEar.data

data class HoinnetResult(
    val access_token: String? = null,
    val expires_in: Int? = null,
    val validityAccessToken: Long = System.currentTimeMillis()
) {
    /**
     * At or past validityAccessToken counts as expired, so the default value is expired
     * immediately.
     */
    fun isExpired(): Boolean = validityAccessToken <= System.currentTimeMillis()

    override fun toString(): String {
        return "HoinnetResult(access_token=$access_token, expires_in=$expires_in, validityAccessToken=$validityAccessToken)"
    }


}
