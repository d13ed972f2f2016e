/*
 * Pairs an optional file with a language; @JvmOverloads gives Java shorter constructors.
 */
package com.daltenix.eyeEar.data

import java.io.File

data class TaskBody @JvmOverloads constructor(
    val file: File? = null,
    val lang: String? = null,
)
