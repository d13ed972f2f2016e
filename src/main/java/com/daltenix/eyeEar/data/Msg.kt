/*
 * Holds one chat message as mutable role and content strings.
 */
package com.daltenix.eyeEar.data

data class Msg(var role: String, var content: String)
