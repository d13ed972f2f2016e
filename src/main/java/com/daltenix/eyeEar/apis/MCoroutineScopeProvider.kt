/*
 * Each invocation returns a new CoroutineScope on Dispatchers.IO, so separate calls share no
 * parent job.
 */
package com.daltenix.eyeEar.apis

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object MCoroutineScopeProvider : () -> CoroutineScope {
    override fun invoke(): CoroutineScope {
        return CoroutineScope(Dispatchers.IO)
    }

}
