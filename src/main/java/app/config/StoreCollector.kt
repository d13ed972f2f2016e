package app.config

import androidx.datastore.core.DataStore as ConfigStore
import app.bridge.libraryCall
import app.bridge.libraryField
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Receives the store's update notifications: unless the store has reached its final state, it
 * rereads the data and refreshes the cache, under the store's lock.
 */
class StoreCollector(@JvmField val kind: Int, private val owner: ConfigStore<*>) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val cache = owner.libraryField("inMemoryCache").get(owner)
        val state = libraryCall(cache, "getCurrentState")
        if (state?.javaClass?.simpleName != "Final") {
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                libraryCall(owner, "readDataAndUpdateCache", true, continuation)
            }
        }
    }
}
