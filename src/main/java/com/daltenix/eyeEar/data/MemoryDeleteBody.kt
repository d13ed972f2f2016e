/*
 * Request body that deletes the memory named by memoryId from a tenant's device.
 */
package com.daltenix.eyeEar.data

data class MemoryDeleteBody(val tenantCode: String, val deviceSn: String, val refresType: Int, val memoryId: String)
