/*
 * Callback that receives each polled event as a JSON string.
 */
package com.daltenix.eyeEar.interfaces

interface IPollingEvent {
    fun onEvent(json: String)
}
