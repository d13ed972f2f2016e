/*
 * Mutable translation request; type defaults to 2 and is exposed as catType, so reassigning type
 * changes the category.
 */
package com.daltenix.eyeEar.data

import com.daltenix.eyeEar.interfaces.BaseCat

/**翻译需要的请求体*/
data class TranslateBody(
    @JvmField var text: String,
    @JvmField var from: String?,
    @JvmField var to: String,
    @JvmField var type: Int? = 2,
) : BaseCat {
    override val catType: Int?
        get() = type
}
