package app.config

import androidx.datastore.core.DataStore as ConfigStore
import androidx.datastore.core.InterProcessCoordinator
import app.bridge.libraryCall
import app.bridge.libraryField
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.conflate

/**
 * First suspends on the job held by [ConfigStore.ready], then collects the
 * store's flow, conflated, with a [StoreCollector].
 */
class FlowCollectLambda(private val owner: ConfigStore<*>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (owner.ready.job as CompletableDeferred<*>).await()
        // Conflated, so a slow StoreCollector skips intermediate emissions and receives only the
        // most recent value.
        owner.dataSource().updateNotifications
            .conflate()
            .collect(StoreCollector(0, owner))
    }
}

// The store's init task (readAndInit), its coordinator and the init task's completion signal are
// private in the served DataStore implementation (DataStoreImpl, itself internal to the library).
private val ConfigStore<*>.ready: Any
    get() = libraryField("readAndInit").get(this)

private val Any.job: Any
    get() = javaClass.superclass.getDeclaredField("didRun").apply { isAccessible = true }.get(this)

private fun ConfigStore<*>.dataSource(): InterProcessCoordinator =
    libraryCall(this, "getCoordinator") as InterProcessCoordinator
