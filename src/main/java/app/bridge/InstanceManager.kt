package app.bridge

import android.os.Handler
import android.os.Looper
import java.lang.ref.ReferenceQueue

/**
 * Keeps the WebView bridge's instances by the identifiers Dart knows them by: weakly for every
 * instance, strongly until Dart releases one.
 */
class InstanceManager {
    @JvmField val identifiers = HashMap<IdentityWeakRef, Long>()
    @JvmField val weakInstances = HashMap<Long, IdentityWeakRef>()
    @JvmField val strongInstances = HashMap<Long, Any>()
    @JvmField val pendingIdentifiers = HashMap<IdentityWeakRef, Long>()
    @JvmField var hasFinalizationListenerStopped = false
    /** Where the collector queues the weak references of released instances. */
    @JvmField val referenceQueue = ReferenceQueue<Any>()
    /** The registrar whose channel tells Dart of each released instance. */
    @JvmField var finalizationListener: gallery.saver.PigeonApi? = null
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField var cleanupInterval = 3000L

    /** Stores an instance Dart created under the identifier Dart gave it. */
    fun addDartCreatedInstance(identifier: Long, instance: Any) {
        require(identifier >= 0) { "Identifier must be >= 0: $identifier" }
        require(!weakInstances.containsKey(identifier)) { "Identifier has already been added: $identifier" }
        val weakReference = IdentityWeakRef(instance, referenceQueue)
        identifiers[weakReference] = identifier
        weakInstances[identifier] = weakReference
        strongInstances[identifier] = instance
    }

    /** Fails once the instance manager has been stopped. */
    fun ensureActive() {
        check(!hasFinalizationListenerStopped) { "The manager was used after calls to the PigeonFinalizationListener has been stopped." }
    }

    fun getInstance(identifier: Long): Any? = weakInstances[identifier]?.get()

    fun getIdentifier(instance: Any): Long? = identifiers[IdentityWeakRef(instance)]

    fun containsInstance(instance: Any?): Boolean =
        instance != null && identifiers.containsKey(IdentityWeakRef(instance))
}
