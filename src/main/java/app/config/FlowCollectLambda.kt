package app.config

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.conflate

/**
 * First suspends on the job held by [ConfigStore.ready], then collects the
 * store's flow, conflated, with a [StoreCollector].
 */
class FlowCollectLambda(private val owner: ConfigStore) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        (owner.ready.job as n5.n_2).V()
        // Conflated, so a slow StoreCollector skips intermediate emissions and receives only the
        // most recent value.
        owner.dataSource().flow
            .conflate()
            .collect(StoreCollector(0, owner))
    }
}
