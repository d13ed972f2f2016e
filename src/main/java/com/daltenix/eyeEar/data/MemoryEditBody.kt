/*
 * Request body that replaces a memory's topic, content map and optional display text, with the
 * memory found by tenant, device and memoryId.
 */
package com.daltenix.eyeEar.data

data class MemoryEditBody(val tenantCode: String,
                          val deviceSn: String,
                          val memoryId: String,
                          val refresType: Int,
                          val topic: String,
                          val content: Map<String, String>,
                          val displayContent: String?)
