/*
 * Process-wide listener list, created lazily on first get(); the copy-on-write list lets callers
 * iterate over it while others add or remove listeners.
 */
package app.speech2

import com.daltenix.eyeEar.interfaces.IPollingEvent
import java.util.concurrent.CopyOnWriteArrayList

/** The listeners told when a transcription task completes. */
class PollingEventManager private constructor() {
    val events: MutableList<IPollingEvent> = CopyOnWriteArrayList()

    companion object {
        private val instance by lazy { PollingEventManager() }

        fun get(): PollingEventManager = instance
    }
}
