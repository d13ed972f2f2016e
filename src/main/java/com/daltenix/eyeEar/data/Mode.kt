/*
 * Holds three chat mode codes as numeric strings, not integers.
 */
package com.daltenix.eyeEar.data

object Mode {
    const val CHAT_MODE_V1 = "101"
    const val CHAT_MODE_V2 = "102"
    const val CHAT_MODE_V4 = "104"
}
