/*
 * Holds a result item in which only status is nullable; object is backquoted because it is a
 * Kotlin keyword.
 */
package com.daltenix.eyeEar.data

data class NetChatSearchResultItem(val delta: Delta,
                                   val id: String,
                                   val `object`: String,
                                   val status: String? = null) {

}
