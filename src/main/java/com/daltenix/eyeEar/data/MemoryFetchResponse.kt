/*
 * Result of a memory fetch: a status code, a message and the list of MemoryData entries.
 */
package com.daltenix.eyeEar.data

data class MemoryFetchResponse(val code: Int, val message: String, val data: List<MemoryData>)
