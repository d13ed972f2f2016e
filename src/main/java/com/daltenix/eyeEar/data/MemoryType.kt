/*
 * Enumerates three memory kinds, each carrying a lowercase string in value.
 */
package com.daltenix.eyeEar.data

enum class MemoryType(val value: String) {
    MemoryTypeFact("fact"),
    MemoryTypeCard("card"),
    MemoryTypeOrder("order")
}
