/*
 * Holds one task's id, status, key and nested result, all nullable.
 */
package com.daltenix.eyeEar.data

data class Task(
    val TaskId: String? = null,
    val TaskStatus: String? = null,
    val TaskKey: String? = null,
    val Result: TaskDataResult? = null,
)
