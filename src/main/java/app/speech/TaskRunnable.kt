/*
 * Runs one deferred action chosen by `kind`, with `target`, `value` and `payload` cast to whatever
 * that kind needs. Kind 0 updates playback latency and replies to Flutter on the main handler.
 * Kind 1 delivers an event to `ListenerSet` holders through reflection, and kinds 2 and 3 hand
 * outcomes to an `ActivityResultRegistry`. Kind 4 schedules a delayed `AudioControlTask` on a new
 * executor, kinds 5 and 6 forward to library helpers, and any other kind passes a result to a
 * profile writer's diagnostics callback. The caller must pair each kind with matching argument
 * types, or `run` throws on a cast.
 */
package app.speech

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentSender
import android.util.Log
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.media3.common.FlagSet
import androidx.media3.common.util.ListenerSet
import androidx.profileinstaller.DeviceProfileWriter
import androidx.profileinstaller.ProfileInstaller
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateProvider
import com.telmeza.obtunesdk.service.provider.telmeza.internal.VoiceTranslateSession
import com.jieli.bluetooth.impl.rcsp.task.TaskBase
import com.jieli.bluetooth_connect.data.HistoryRecordDbHelper
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TaskRunnable(
    val target: Any,
    val value: Int,
    val payload: Any?,
    val kind: Int,
) : Runnable {

    /**
     * The device moves into `payload` and `kind` is fixed at 6, so `run` takes the history-record
     * branch.
     */
    constructor(helper: HistoryRecordDbHelper, device: BluetoothDevice, value: Int) : this(helper, value, device, 6)

    // kind = variant index
    override fun run() {
        when (kind) {
        0 -> {
                val controller = target as VoiceTranslateController
                val latencyMs = value
                val result = payload as MethodChannel.Result

        // This can run off the main thread. The Flutter result is posted to `mainHandler` because
        // channel replies are expected on the platform thread.
        val updated = controller.playback.updatePlaybackLatency(latencyMs)
        Log.i("VoiceTranslateController", "hardware AEC playback latency update latencyMs=$latencyMs updated=$updated state=${controller.playback.aec.state.name}")
        controller.mainHandler.post { result.success(updated) }
            }
        1 -> {
                @Suppress("UNCHECKED_CAST")
                val listeners = target as CopyOnWriteArraySet<Any>
                val i = value
                @Suppress("UNCHECKED_CAST")
                val event = payload as ListenerSet.Event<Any?>
                // ListenerSet's holder class and its fields are private to media3, so they are
                // reached by name.
                fun field(holder: Any, name: String) = holder.javaClass.getDeclaredField(name).apply { isAccessible = true }

        // `CopyOnWriteArraySet` iterates over a snapshot, so listeners added or removed during
        // delivery don't change this pass.
        listeners.forEach { holder ->
            when {
                // Released holders are skipped. For the others, needsIterationFinishedEvent is set
                // before the event runs, and an index of -1 skips the flag.
                field(holder, "released").getBoolean(holder) -> return@forEach
                else -> {
                    if (i != -1) {
                        (field(holder, "flagsBuilder").get(holder) as FlagSet.Builder).add(i)
                    }
                    field(holder, "needsIterationFinishedEvent").setBoolean(holder, true)
                    event.invoke(field(holder, "listener").get(holder))
                }
            }
        }
            }
        2 -> {
                val registry = target as ActivityResultRegistry
                val i = value
                val outputResult = (payload as ActivityResultContract.SynchronousResult<*>).value

        // An index with no registered key does nothing.
        // The callback fires only if the key was still launched, so a second delivery for the
        // same key is ignored. With no callback, the output is kept as a parsed pending result.
        // The registry's maps are private, so its own dispatchResult does this.
        registry.dispatchResult(i, outputResult)
            }
        3 -> {
                val registry = target as ActivityResultRegistry
                val i = value
                val exception = payload as IntentSender.SendIntentException

        // Result code 0 with an intent carrying the exception under the intent-sender extra
        // reports the failed launch to the contract.
        registry.dispatchResult(i, 0, Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception))
            }
        4 -> {
                val session = target as VoiceTranslateSession
                val i = value
                val str = payload as String?

        if (session.closed.get()) {
            return
        }
        val voiceTranslateProvider = session.host.log
        val strOrEmpty = str.orEmpty()
        voiceTranslateProvider.info("voice_translate record_start_sent record=${strOrEmpty} gate_ms=180")
        // Any previous auxiliary executor is shut down before a fresh single-thread one is stored
        // on the session.
        session.shutdownAuxExecutor()
        val scheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(1)
        session.auxExecutor = scheduledThreadPoolExecutor
        // The 180 ms delay is the same value logged as `gate_ms`.
        scheduledThreadPoolExecutor.schedule(AudioControlTask(session, i, str, scheduledThreadPoolExecutor, 1), 180L, TimeUnit.MILLISECONDS)
            }
        5 -> {
                (target as TaskBase).a(value, payload as String?)
            }
        6 -> {
                val helper = target as HistoryRecordDbHelper
                val device = payload as BluetoothDevice
                val recordId = value

        HistoryRecordDbHelper.e(helper, device, recordId)
            }
            else -> {
                // `mDiagnostics` is private, so it is read by reflection; `value` is forwarded as
                // the result code and `payload` as its data.
                val holder = target as DeviceProfileWriter
                (DeviceProfileWriter::class.java.getDeclaredField("mDiagnostics").apply { isAccessible = true }.get(holder) as ProfileInstaller.DiagnosticsCallback).onResultReceived(value, payload)
            }
        }
    }
}
