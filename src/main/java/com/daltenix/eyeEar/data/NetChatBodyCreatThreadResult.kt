/*
 * Holds a single nullable id that defaults to null when absent.
 */
package com.daltenix.eyeEar.data

data class NetChatBodyCreatThreadResult(val id: String? = null)
