/*
 * Enumerates three memory origins, each paired with a lowercase string value.
 */
package com.daltenix.eyeEar.data

enum class MemorySource(val value: String) {
    MemorySourceDialogue("dialogue"),
    MemorySourceImage("image"),
    MemorySourcePage("page")
}
