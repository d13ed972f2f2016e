/*
 * Paged fetch request for a device's memories. Unless overridden, type is MemorySource's dialogue
 * value, pageNum starts at 0 and pageSize is 10.
 */
package com.daltenix.eyeEar.data

data class MemoryFetchBody(val tenantCode: String,
                           val deviceSn: String,
                           val type: String = MemorySource.MemorySourceDialogue.value,
                           val refresType: Int,
                           val source: String,
                           val pageNum: Int = 0,
                           val pageSize: Int = 10)
