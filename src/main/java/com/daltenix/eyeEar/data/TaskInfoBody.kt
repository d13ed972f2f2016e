/*
 * Carries a single nullable task id.
 */
package com.daltenix.eyeEar.data

data class TaskInfoBody(
    val taskId: String? = null,
)
