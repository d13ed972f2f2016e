/*
 * Holds the init request: required mac and channel, a type defaulting to the AI_EAR function type,
 * an optional language, and a private version that starts at 1.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.types.FunctionType

data class InitBody(
    @JvmField val mac: String,
    @JvmField val channel: String,
    @JvmField val type: String = FunctionType.AI_EAR.type,
    @JvmField val language : String? = null,
    private val version: Int =1,
){
    // Copies the public fields while keeping the current version.
    fun copy(
        mac: String = this.mac,
        channel: String = this.channel,
        type: String = this.type,
        language: String? = this.language,
    ): InitBody {
        // Arguments go in constructor order (mac, channel, type, language, version), so reordering
        // them would mix up the same-typed string fields.
        return InitBody(mac, channel, type, language, version)
    }

    override fun toString(): String {
        return "InitBody(mac=$mac, channel=$channel, type=$type, language=$language, version=$version)"
    }
}
