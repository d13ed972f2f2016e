package com.daltenix.eyeEar.data

/** The rows a memory fetch answers with. */
typealias MemoryFetchResponseData = List<MemoryData>
