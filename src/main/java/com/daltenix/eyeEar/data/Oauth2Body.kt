/*
 * Carries the app key, millisecond timestamp and version of an OAuth2 request; montageSign joins
 * them with the secret, hashes them once with MD5 and returns the digest as hex text.
 */
package com.daltenix.eyeEar.data

import hex.HexDigits
import java.nio.charset.Charset
import java.security.MessageDigest

data class Oauth2Body(
    val app_key : String,
    val timestamp : Long = System.currentTimeMillis(),
    val v : Int =100,
    val sign :String = ""
){
    fun montageSign(app_secret : String) : String{
        // Fields are joined without separators, so app_key "ab", timestamp 5, v 100 and secret "s"
        // give "ab5100s".
        val dataString : String = app_key+timestamp+v+app_secret
        // The digest algorithm is not named in the tree; MD5 is used.
        val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
        val charset: Charset = if ("UTF-8".isBlank()) {
            Charset.defaultCharset()
        } else {
            Charset.forName("UTF-8")
        }
        // No salt in front of the data
        val parts = arrayOf<ByteArray?>(null, dataString.toByteArray(charset))
        for (part in parts) {
            if (part != null) {
                messageDigest.update(part)
            }
        }
        var result: ByteArray = messageDigest.digest()
        // digestCount is 1, so the rehash loop below runs zero times and the single digest is
        // returned.
        val digestCount = Math.max(1, 0)
        messageDigest.reset()
        for (i in 0 until digestCount - 1) {
            messageDigest.update(result)
            result = messageDigest.digest()
            messageDigest.reset()
        }
        val hexDigits: CharArray = HexDigits.LOWER_CASE.digits
        val chars = CharArray(result.size shl 1)
        var index = 0
        for (b in result) {
            // Masking strips sign extension: byte 0xAB arrives as -85 yet yields indices 10 and
            // 11, two characters per byte.
            chars[index++] = hexDigits[(b.toInt() and 0xf0) ushr 4]
            chars[index++] = hexDigits[b.toInt() and 0xf]
        }
        return String(chars)
    }
}
