/*
 * Request body that creates a memory for a device, carrying its topic, key-value content and
 * optional display text.
 */
package com.daltenix.eyeEar.data

data class MemoryAddBody(
    val tenantCode: String,
    val deviceSn: String,
    val type: String,
    val source: String,
    val topic: String,
    val refresType: Int,
    val mac: String,
    val displayContent: String?,
    val content: Map<String, String>
)
