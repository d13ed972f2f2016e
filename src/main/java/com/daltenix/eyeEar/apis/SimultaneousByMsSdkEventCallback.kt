/*
 * No-op callback object with a five-argument event-handler function type, used where such a
 * handler is required.
 */
package com.daltenix.eyeEar.apis

internal object SimultaneousByMsSdkEventCallback : (String, Map<String, String>, String, Int?, String) -> Unit {
    override fun invoke(
        path: String,
        map: Map<String, String>,
        body: String,
        status: Int?,
        message: String
    ) {
        // Ignores the callback.
    }
}
