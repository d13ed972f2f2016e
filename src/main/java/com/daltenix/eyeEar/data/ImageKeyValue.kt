/*
 * Pairs an optional type with a value, exposed as plain Java fields through @JvmField.
 */
package com.daltenix.eyeEar.data

data class ImageKeyValue(
    @JvmField val type: String? = null,
    @JvmField val value: String? = null,
) {
    override fun toString(): String {
        return "ImageKeyValue(type=$type, value=$value)"
    }
}
