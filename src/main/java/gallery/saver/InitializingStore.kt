package gallery.saver

import androidx.datastore.core.InterProcessCoordinator

/**
 * A data store as its run-once initialisation sees it: its data is read (or recovered from
 * corruption), or, when init tasks are given, read with those tasks applied under the inter-process
 * lock; the result then goes to its in-memory cache.
 */
interface InitializingStore {
    val coordinator: InterProcessCoordinator

    suspend fun readDataOrHandleCorruption(hasWriteFileLock: Boolean): Any?

    suspend fun readDataWithInitTasks(initialization: GallerySaverHandler): Any?

    fun tryUpdateCache(data: Any?)
}
