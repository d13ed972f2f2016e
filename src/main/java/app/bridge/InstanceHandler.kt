/*
 * Answers two instance-management messages against a shared InstanceManager, chosen by kind:
 * releasing one identifier, or clearing every table. Both reply with [null] on success and a
 * three-item error list on failure.
 */
package app.bridge

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel

class InstanceHandler(val manager: InstanceManager, val kind: Int) : BasicMessageChannel.MessageHandler<Any?> {
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) = when (kind) {
        0 -> {
            val wrapped = message as List<*>
            // This cast sits outside the try, so a malformed message throws instead of replying.
            val identifierArg = wrapped[0] as Long
            val value = try {
                // Only the strong reference is dropped, after destroying the instance if it is a
                // DestroyableInstance. Identifiers and weak references stay.
                manager.ensureActive()
                val instance = manager.getInstance(identifierArg)
                val it = instance as? DestroyableInstance
                it?.destroy()
                manager.strongInstances.remove(identifierArg)
                listOf(null)
            } catch (err: Throwable) {
                if (err is CachedAudio) {
                    listOf(err.code, err.errorMessage, err.details)
                } else {
                    listOf(err.javaClass.simpleName, err.toString(), "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err))
                }
            }
            reply.reply(value)
        }
        else -> {
            val value = try {
                // Clears identifiers, weak and strong instances and pending identifiers without
                // calling destroy on any instance.
                manager.identifiers.clear()
                manager.weakInstances.clear()
                manager.strongInstances.clear()
                manager.pendingIdentifiers.clear()
                listOf(null)
            } catch (err: Throwable) {
                if (err is CachedAudio) {
                    listOf(err.code, err.errorMessage, err.details)
                } else {
                    listOf(err.javaClass.simpleName, err.toString(), "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err))
                }
            }
            reply.reply(value)
        }
    }
}
