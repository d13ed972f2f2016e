/*
 * Connects Flutter method-channel calls to the Jieli RCSP Bluetooth stack and the
 * GlassSdk/GlassController layer for the glasses. It covers connecting and disconnecting, status
 * queries, custom command frames, EQ and ANC settings, translation recording with Opus audio,
 * storage checks, OTA and Wi-Fi. Construction initialises GlassSdk and checks whether optional SDK
 * classes load. If they do, it registers a bridge listener on GlassController; otherwise it
 * registers a fallback RCSP event callback. It then publishes itself in `instance`. The static
 * helpers take the plugin as an explicit argument and change its shared counters and flags.
 * Results and events go back to Flutter on the main looper through `handler` and dispatchEvent. An
 * OTA run is bracketed by suspendMainCallbacksForBleOta and resumeMainCallbacksAfterBleOta, and
 * destroy undoes every registration.
 */
package app.glass

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.jieli.bluetooth.bean.command.translation.TranslationModeCmd
import com.jieli.bluetooth.bean.translation.TranslationMode
import com.jieli.bluetooth.impl.rcsp.RCSPController
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl
import com.jieli.bluetooth.impl.rcsp.record.RecordOpImpl
import com.jieli.bluetooth.impl.rcsp.translation.TranslationImpl
import com.jieli.bluetooth.utils.CHexConver
import com.jieli.bluetooth_connect.util.BluetoothUtil
import com.jieli.jl_audio_decode.opus.OpusManager
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_rcsp.impl.WatchOpImpl
import app.dispatch.CustomCmdParser
import app.glass.sdk.EarbudsAudio
import app.glass.sdk.FileTaskManager
import app.glass.sdk.GlassController
import app.glass.sdk.GlassSdk
import app.glass.sdk.WallpaperCallback
import app.speech.ResultHandler
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import prilaza.sdk.action.PluginActionHandler
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The context is used to look up system services, start the Wi-Fi settings activity and resolve
 * Bluetooth devices from a MAC address.
 */
class GlassSdkPlugin(val context: Context) {

    companion object {
        private const val TAG = "GlassSdkPlugin"

        /** Active instance, set on construction and cleared in destroy(). */
        @Volatile
        @JvmField
        var instance: GlassSdkPlugin? = null

        /** Audio session that receives the device's Opus packets. */
        @Volatile
        @JvmField
        var audioSession: SpeakerRegistry? = null

        /**
         * The flag is written under the commander's monitor so readers that take the same lock see
         * a consistent value. Both the flag and the send apply only while RCSP reports a device in
         * use; with no device the call still answers true.
         */
        @JvmStatic
        fun pauseDeviceStream(result: MethodChannel.Result) {
            try {
                // Each sender touches the GlassSdk singleton before any EarbudsAudio call, and
                // every sender in this class keeps that order.
                GlassSdk.getInstance()
                val commander = EarbudsAudio.getInstance()
                if (RCSPController.getInstance().usingDevice != null) {
                    synchronized(commander.monitor) {
                        commander.immersiveAudioEnabled = true
                    }
                    EarbudsAudio.sendCustomData(byteArrayOf(), null)
                }
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        /**
         * Any exception from the SDK is answered as an "ERROR" result; otherwise the answer is
         * true whether or not the device acts on the frame.
         */
        @JvmStatic
        fun sendEmptyCommand(result: MethodChannel.Result) {
            try {
                GlassSdk.getInstance()
                EarbudsAudio.sendCustomData(byteArrayOf(), null)
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        @JvmStatic
        fun sendBlankCommand(result: MethodChannel.Result) {
            try {
                GlassSdk.getInstance()
                EarbudsAudio.sendCustomData(byteArrayOf(), null)
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        /**
         * The frame is 13 bytes: three fixed leading bytes, then timeBytes[0] through timeBytes[7]
         * in order, then two fixed trailing bytes.
         */
        @JvmStatic
        fun sendTimeSync(result: MethodChannel.Result) {
            try {
                GlassSdk.getInstance()
                val timeBytes = byteArrayOf()
                EarbudsAudio.sendCustomData(
                    byteArrayOf(
                        -86, -16, -77,
                        timeBytes[0], timeBytes[1], timeBytes[2], timeBytes[3],
                        timeBytes[4], timeBytes[5], timeBytes[6], timeBytes[7],
                        -76, 85
                    ),
                    null
                )
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        /**
         * Unlike the other senders, failures answer false instead of a Flutter error, so callers
         * only ever get a boolean back. An empty array answers false before anything is sent.
         */
        @JvmStatic
        fun sendCustomData(data: ByteArray, result: MethodChannel.Result) {
            if (data.isEmpty()) {
                result.success(false)
                return
            }
            try {
                // "%02X" formats a negative Byte as its unsigned value, so byteArrayOf(1, -1) logs
                // as "01 FF".
                Log.d(TAG, "sendCustomData: data=" + data.joinToString(" ") { "%02X".format(it) })
                GlassSdk.getInstance()
                EarbudsAudio.sendCustomData(data, null)
                result.success(true)
            } catch (e: Exception) {
                Log.w(TAG, "sendCustomData failed: " + e.message)
                result.success(false)
            }
        }

        @JvmStatic
        fun sendDownloadComplete(index: Int, result: MethodChannel.Result) {
            try {
                GlassSdk.getInstance()
                EarbudsAudio.sendCustomData(byteArrayOf(), null)
                Log.d("", "\u4e0b\u8f7d\u5b8c\u6210\u53d1\u9001\u547d\u4ee4")
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        /**
         * Action names become mode codes 1 to 7, and any unknown name becomes 8. For example,
         * "TAKE_PHOTO" leads to applyMode(1) and "STOP_RECORD_AUDIO" to applyMode(5), the same
         * code that stopRecording uses.
         */
        @JvmStatic
        fun sendDeviceAction(action: String, result: MethodChannel.Result) {
            try {
                val command = when (action) {
                    "OTA_UPDATE" -> 7
                    "AI_RECOGNIZE" -> 6
                    "TAKE_PHOTO" -> 1
                    "STOP_RECORD_AUDIO" -> 5
                    "STOP_RECORD_VIDEO" -> 4
                    "RECORD_AUDIO" -> 3
                    "RECORD_VIDEO" -> 2
                    else -> 8
                }
                GlassSdk.getInstance()
                EarbudsAudio.applyMode(command)
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        @JvmStatic
        fun sendOptionCommand(option: Int, result: MethodChannel.Result) {
            try {
                GlassSdk.getInstance()
                EarbudsAudio.sendCustomData(byteArrayOf(), null)
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        /**
         * The frame is 7 bytes, with the two bytes from CHexConver.int2byte2(value) placed at
         * indices 3 and 4 between fixed leading and trailing bytes.
         */
        @JvmStatic
        fun sendValueCommand(value: Int, result: MethodChannel.Result) {
            try {
                GlassSdk.getInstance()
                val valueBytes = CHexConver.int2byte2(value)
                EarbudsAudio.sendCustomData(
                    byteArrayOf(-86, -16, -74, valueBytes[0], valueBytes[1], -73, 85),
                    null
                )
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        /**
         * The boolean returned by the SDK's stopReconnect is passed through to Flutter unchanged.
         */
        @JvmStatic
        fun stopReconnect(result: MethodChannel.Result) {
            try {
                result.success(RCSPController.getInstance().bluetoothManager.stopReconnect())
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        /** Feeds a payload of 40-byte Opus frames into the local decoder. */
        @JvmStatic
        fun queueOpusPayload(plugin: GlassSdkPlugin, data: ByteArray) {
            // Only whole 40-byte frames are accepted: a 120-byte payload is written as three
            // frames at offsets 0, 40 and 80, while a 100-byte payload is dropped with a warning
            // and nothing is decoded.
            if (data.isEmpty()) return
            if (data.size % 40 != 0) {
                Log.w(TAG, "Jieli OPUS payload is not 40-byte aligned: ${data.size} bytes")
                return
            }
            // With no decoder attached the payload is dropped before the byte counter moves, so
            // inputByteCount only counts bytes that actually reached the decoder.
            val manager = plugin.opusManager ?: return
            plugin.inputByteCount += data.size
            for (offset in data.indices step 40) {
                val packet = data.copyOfRange(offset, offset + 40)
                // The first byte is masked to 0..255 before the hex conversion, so a negative byte
                // logs as "FF" rather than a signed value.
                val head = (packet[0].toInt() and 0xff).toString(16).uppercase(Locale.ROOT)
                Log.d(TAG, "Jieli OPUS packet: offset=$offset packetLen=${packet.size} packet[0]=$head")
                manager.writeAudioStream(packet)
            }
            Log.d(TAG, "Jieli OPUS queued: ${data.size / 40} x 40-byte frames")
        }

        /** Deletes the stale wallpaper files one by one, then runs [onDone]. */
        @JvmStatic
        fun deleteStaleWallpapers(
            plugin: GlassSdkPlugin,
            watchOp: WatchOpImpl,
            paths: ArrayList<String>,
            index: Int,
            onDone: WallpaperUploadTask,
            request: ResultHandler
        ) {
            // Indexes past the end finish the chain, so an empty list runs onDone at once with no
            // deletion. Each delete call is handed a callback that carries the list, the index and
            // onDone, so the chain can continue from inside the SDK callback.
            if (index >= paths.size) {
                onDone.invoke()
                return
            }
            val path = paths[index]
            Log.d(TAG, "Deleting stale wallpaper file: $path")
            watchOp.deleteWatchFile(
                path,
                StaleFileDeleteCallback(path, plugin, watchOp, paths, index, onDone, request)
            )
        }

        /** Converts EQ commands to a map of unsigned-free Int lists keyed by the index as text. */
        @JvmStatic
        fun toIntListMap(plugin: GlassSdkPlugin, map: HashMap<Int, ByteArray>): Map<String, List<Int>> {
            // Each key becomes its decimal text and each byte becomes a signed Int through toInt.
            // For example, {3: [0x10, 0xFF]} becomes {"3": [16, -1]}.
            return map.entries.associate { (key, value) ->
                key.toString() to value.map { it.toInt() }
            }
        }

        @JvmStatic
        fun resetOpusSession(plugin: GlassSdkPlugin) {
            // The decoder is stopped first, and the totals are logged before the counters are
            // zeroed so the log shows the finished session's values.
            plugin.stopOpusDecode()
            Log.i(
                TAG,
                "Jieli OPUS totals: input=${plugin.inputByteCount} bytes, output=${plugin.outputByteCount} bytes"
            )
            plugin.frameCounter = 0
            plugin.streamPrimed = false
            plugin.packetCount = 0
            plugin.inputByteCount = 0
            plugin.outputByteCount = 0
            plugin.recording = false
            // The volatile session is read once into a local so every later step works on the same
            // object even if it is replaced concurrently.
            val session = audioSession
            if (session != null) {
                // The stream id is read and the stream is cleared inside one lock, so
                // forwardOpusPayload, which also locks on session.lock, stops queuing chunks for
                // it.
                val streamId = synchronized(session.lock) {
                    val id = session.activeStream?.id
                    session.activeStream = null
                    id
                }
                if (streamId != null) {
                    val client = session.client
                    if (client != null) {
                        synchronized(client.lock) {
                            // The pending stream is cleared only when its id matches the stream
                            // just ended, so a newer stream already waiting on the client is kept.
                            val pending = client.pendingStream as PendingStream?
                            if (pending?.stream?.id == streamId) {
                                client.pendingStream = null
                            }
                        }
                    }
                }
            }
            // Flutter is told that device recording has stopped once the local and session state
            // is reset.
            plugin.dispatchEvent(false, "onDeviceRecordState")
        }

        @JvmStatic
        fun completeOnce(
            done: AtomicBoolean,
            plugin: GlassSdkPlugin,
            result: MethodChannel.Result,
            message: String?,
            error: Throwable?
        ) {
            // The first caller wins the flag; every later call returns without posting, so the
            // Flutter result is answered at most once.
            if (!done.compareAndSet(false, true)) {
                return
            }
            // Answers go through the main-thread handler because a MethodChannel.Result must be
            // answered on the platform thread.
            plugin.handler.post(ErrorReporter(result, message, error, 0))
        }

        /** Hands BLE data to the OTA manager when it comes from the OTA target device. */
        @JvmStatic
        fun forwardBleOtaData(plugin: GlassSdkPlugin, device: BluetoothDevice?, data: ByteArray?) {
            // Null or empty input is ignored without logging.
            if (device == null || data == null || data.isEmpty()) return
            // The OTA manager's target device takes priority, and the connected-device lookup is
            // used only when no manager or target exists. If neither yields a device, the address
            // comparison fails and the data is ignored.
            val targetDevice = plugin.otaManager?.targetDevice ?: plugin.resolveConnectedDevice()
            if (targetDevice?.address != device.address) {
                Log.d(
                    TAG,
                    "forwardBleOtaData ignored: device=${device.address}, target=${targetDevice?.address}"
                )
                return
            }
            // The first byte is masked to unsigned for the log line only; the data is passed on
            // untouched.
            val first = data.firstOrNull()?.let { it.toInt() and 0xff }
            Log.d(TAG, "forwardBleOtaData: device=${device.address}, len=${data.size}, first=$first")
            plugin.otaManager?.onReceiveDeviceData(device, data)
        }

        /** Splits device Opus audio into 40-byte packets and queues them on the active stream. */
        @JvmStatic
        fun forwardOpusPayload(plugin: GlassSdkPlugin, data: ByteArray) {
            // With no audio session registered, device audio is silently discarded.
            val session = audioSession ?: return
            // An empty or misaligned payload ends the active stream and fails it on the client
            // with "invalid_opus_payload", so the consumer is not left waiting for packets. For
            // example, a 90-byte payload fails the stream, while an 80-byte one yields two
            // packets.
            if (data.isEmpty() || data.size % 40 != 0) {
                val message = "Device Opus payload is not aligned to 40-byte packets: ${data.size}"
                val streamId = synchronized(session.lock) {
                    val id = session.activeStream?.id
                    session.activeStream = null
                    id
                }
                if (streamId != null) {
                    session.client?.failStream(streamId, "invalid_opus_payload", message)
                }
                return
            }
            // The active stream is re-read under the lock for every packet, so a stream that ends
            // part way through a payload receives no further packets.
            for (offset in data.indices step 40) {
                val packet = data.copyOfRange(offset, offset + 40)
                if (packet.isNotEmpty()) {
                    val stream = synchronized(session.lock) { session.activeStream }
                    if (stream != null) {
                        // The sequence is pre-incremented under the lock, so a counter at 0 gives
                        // the first chunk sequence 1, and concurrent callers never share a number.
                        val sequence = synchronized(session.lock) { ++session.chunkSequence }
                        val client = session.client
                        if (client != null) {
                            // The packet is copied again so the chunk owns its bytes after the
                            // send is handed to the client's executor thread.
                            val chunk = AudioChunk(stream.id, sequence, packet.copyOf())
                            (client.executor as ExecutorService).execute { client.sendChunk(chunk) }
                        }
                    }
                }
            }
        }

        /** Removes the RCSP envelope around an Opus frame, if present. */
        @JvmStatic
        fun stripOpusEnvelope(plugin: GlassSdkPlugin, data: ByteArray): ByteArray {
            // The envelope is accepted only with at least 10 bytes and fixed values at indices 0
            // to 6 and 8. Index 7 is not checked.
            if (data.size >= 10 &&
                (data[0].toInt() and 0xff) == 0xFE &&
                (data[1].toInt() and 0xff) == 0xDC &&
                (data[2].toInt() and 0xff) == 0xBA &&
                (data[3].toInt() and 0xff) == 0x80 &&
                (data[4].toInt() and 0xff) == 0x01 &&
                (data[5].toInt() and 0xff) == 0x00 &&
                (data[6].toInt() and 0xff) == 0xCA &&
                (data[8].toInt() and 0xff) == 0x04
            ) {
                // The trailing byte must also match. The payload is indices 9 through size-2, so a
                // 50-byte envelope yields 40 bytes. Input that does not match is returned as the
                // same array, unchanged.
                if ((data.last().toInt() and 0xff) == 0xEF) {
                    val payload = data.copyOfRange(9, data.size - 1)
                    Log.d(
                        TAG,
                        "Jieli RCSP Opus frame envelope stripped: ${data.size} -> ${payload.size} bytes"
                    )
                    return payload
                }
            }
            return data
        }

        /** Forwards 6-byte custom packets, dropping repeats that arrive within 300 ms. */
        @JvmStatic
        fun handleCustomData(plugin: GlassSdkPlugin, data: ByteArray) {
            // Only 6-byte frames with the expected first and last bytes are handled; everything
            // else is ignored without logging.
            if (data.size == 6 &&
                (data[0].toInt() and 0xff) == 0xAA &&
                (data[data.size - 1].toInt() and 0xff) == 0x55
            ) {
                val now = System.currentTimeMillis()
                val last = plugin.lastCustomData
                // A frame is forwarded if it differs from the last one forwarded, or if at least
                // 300 ms have passed since then. The time is only updated on forwarded frames. For
                // repeats at 0, 200 and 400 ms, the frames at 0 and 400 pass and the one at 200 is
                // dropped.
                if (last == null || !last.contentEquals(data) || now - plugin.lastCustomDataTime >= 300L) {
                    // A copy is stored so the comparison does not change if the caller reuses its
                    // buffer.
                    plugin.lastCustomData = data.copyOf()
                    plugin.lastCustomDataTime = now
                    Log.d(TAG, "onCustomDataReceived: data=" + data.joinToString(" ") { "%02X".format(it) })
                    plugin.dispatchEvent(data.copyOf(), "onCustomDataReceived")
                }
            }
        }

        @JvmStatic
        fun ensureBleOtaDataProcessor(manager: BluetoothOTAManager, device: BluetoothDevice) {
            try {
                // If the internal object cannot be read, the call returns quietly and OTA setup
                // continues unchanged.
                val internal = getOtaInternal(manager) ?: return
                val field = internal.javaClass.getDeclaredField("")
                field.isAccessible = true
                // A field that is already set means the processor exists, so the setup method is
                // not invoked a second time.
                if (field.get(internal) != null) {
                    Log.d(TAG, "ensureBleOtaDataProcessor: already ready for ${device.address}")
                    return
                }
                val method = internal.javaClass.getDeclaredMethod("", BluetoothDevice::class.java)
                method.isAccessible = true
                // After the private method is invoked with the device, the log reports whether the
                // field became non-null. Any Throwable, including reflection failures, is only
                // logged.
                method.invoke(internal, device)
                Log.d(
                    TAG,
                    "ensureBleOtaDataProcessor: initialized for ${device.address}, ready=${field.get(internal) != null}"
                )
            } catch (e: Throwable) {
                Log.w(TAG, "ensureBleOtaDataProcessor failed: ${e.message}")
            }
        }

        @JvmStatic
        fun forceBleOtaTargetDevice(manager: BluetoothOTAManager, device: BluetoothDevice) {
            try {
                // The internal target-device field is overwritten by reflection; if that fails,
                // only a warning is logged and the manager keeps its previous target.
                val internal = getOtaInternal(manager) ?: return
                val field = internal.javaClass.getDeclaredField("")
                field.isAccessible = true
                field.set(internal, device)
                Log.d(TAG, "forceBleOtaTargetDevice: ${device.address}")
            } catch (e: Throwable) {
                Log.w(TAG, "forceBleOtaTargetDevice failed: ${e.message}")
            }
        }

        @JvmStatic
        fun sendSilentCommand(result: MethodChannel.Result) {
            try {
                GlassSdk.getInstance()
                EarbudsAudio.sendCustomData(byteArrayOf(), null)
                // This sender answers null on success, where the other senders answer true.
                result.success(null)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }

        /** Reads an internal object of the OTA manager by reflection. */
        @JvmStatic
        fun getOtaInternal(manager: BluetoothOTAManager): Any? {
            // Any Throwable during the reflective read gives null, and both callers treat null as
            // a reason to stop early.
            return try {
                val field = BluetoothOTAManager::class.java.getDeclaredField("")
                field.isAccessible = true
                field.get(manager)
            } catch (e: Throwable) {
                Log.w(TAG, "" + e.message)
                null
            }
        }

        @JvmStatic
        fun sendPlainCommand(result: MethodChannel.Result) {
            try {
                GlassSdk.getInstance()
                EarbudsAudio.sendCustomData(byteArrayOf(), null)
                result.success(true)
            } catch (e: Exception) {
                result.error("ERROR", e.message, null)
            }
        }
    }

    /**
     * Opus session counters. resetOpusSession zeroes all three, and releaseEncodedStream, destroy
     * and the failure path of startTranslation zero packetCount.
     */
    @JvmField var packetCount = 0
    @JvmField var inputByteCount = 0
    @JvmField var outputByteCount = 0
    @JvmField var opusManager: OpusManager? = null
    @JvmField var rcspOp: RcspOpImpl? = null
    /**
     * True while rcspOpCallback is registered on the RcspOpImpl held in rcspOp.
     */
    @JvmField var translationRegistered = false
    @JvmField var wifiCallbackA: PluginActionHandler? = null
    @JvmField var wifiCallbackB: PluginActionHandler? = null
    @JvmField var wifiCallbackC: PluginActionHandler? = null
    /**
     * Flutter event sink. While it is null, dispatchEvent drops events without error.
     */
    @JvmField var eventSink: EventChannel.EventSink? = null
    @JvmField var pendingObject: Any? = null
    @JvmField var pendingData: Any? = null
    @JvmField var pendingInteger: Int? = null

    // Target device MAC address
    @JvmField var macAddress: String? = null

    // OTA upgrade module
    @JvmField var otaManager: BleOtaManager? = null
    /**
     * These flags make registration idempotent and tell the unregister paths whether there is
     * anything to remove.
     */
    @JvmField var otaRcspCallbackRegistered = false
    @JvmField var otaBluetoothCallbackRegistered = false
    @JvmField var otaEventRegistered = false

    // ── Custom data forwarder state ─────────────────────────────
    @JvmField var lastCustomData: ByteArray? = null
    /**
     * Wall-clock time in milliseconds of the last forwarded custom frame, used for the 300 ms
     * repeat window.
     */
    @JvmField var lastCustomDataTime = 0L
    /**
     * Set only after a complete suspend and cleared in the finally block of resume, so a failed
     * resume does not block the next suspend.
     */
    @JvmField var otaCallbacksSuspended = false
    @JvmField var bridgeCallbackRegistered = false  // fallback RcspCallbackHandler on RCSPController
    @JvmField var mandatoryUpgrade = false
    @JvmField var translationImpl: TranslationImpl? = null
    @JvmField var recordOpImpl: RecordOpImpl? = null
    /**
     * stopRecording does nothing unless this is true; every reset path sets it back to false.
     */
    @JvmField var recording = false
    @JvmField var frameCounter = 0
    /**
     * Incremented when a translation starts and on destroy.
     */
    @JvmField var operationId = 0L
    @JvmField var streamPrimed = false
    @JvmField var bleBridgeRegistered = false  // JieliPluginHolder on GlassController

    /**
     * Main-looper handler used for every posted Flutter answer, event and timeout.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Connection state reported by getConnectionState only when RCSP reports no connection and the
     * bridge is unavailable; connectBleDevice sets it to 1 or 0.
     */
    @JvmField var connectionState = 2
    /**
     * Set once by the first init block and cleared for the rest of this instance's life whenever a
     * LinkageError shows an SDK class cannot be linked.
     */
    @JvmField var bleBridgeAvailable = false

    /**
     * Kotlin runs property initialisers and init blocks in file order, so this check finishes
     * before any callback object below is created.
     */
    init {
        // The BLE bridge needs these optional SDK classes on the class path.
        val missingDependencies = listOf(
            "com.jieli.jl_rcsp.impl.WatchOpImpl",
            "com.jieli.bmp_convert.BmpConvert",
            "com.jieli.bmp_convert.OnConvertListener",
            "com.jieli.lib.gif.GifConverter",
            "com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener"
        ).filter { className ->
            runCatching { Class.forName(className, false, context.classLoader) }.isFailure
        }
        if (missingDependencies.isNotEmpty()) {
            Log.e(
                TAG,
                "JieLi BLE bridge dependencies are missing: " + missingDependencies.joinToString()
            )
        }
        bleBridgeAvailable = missingDependencies.isEmpty()
    }

    /**
     * These callbacks are created after the dependency check and before the second init block,
     * which registers several of them.
     */
    @JvmField val rcspOpCallback = RcspConnectionCallback(this)
    @JvmField val translationCallback = TranslationEventCallback(this)
    @JvmField val recordStateCallback = RecordStateHandler(this)
    @JvmField val sdkClickListener = GlassCallbackHandler(this)
    @JvmField val otaDeviceCallback = ConnectionStateHandler(this)

    /** Fallback RCSP callback; only used when the optional BLE bridge is unavailable. */
    @JvmField val fallbackRcspEventCallback = RcspEventCallbacks(2, this)
    @JvmField val bridgeListener = PluginHolder(this)

    /**
     * Order matters here. The SDK is initialised before its listener is set. registerBleBridge may
     * itself disable the bridge and fall back. Only then is the connection listener added, and
     * only if the bridge is still available.
     */
    init {
        GlassSdk.getInstance().initialize(context)
        GlassSdk.setListener(sdkClickListener)
        registerBleBridge()
        if (bleBridgeAvailable) {
            try {
                val listeners = GlassController.getInstance().listeners
                // The contains check keeps the listener from being added twice to the controller's
                // list.
                if (!listeners.contains(otaDeviceCallback)) {
                    listeners.add(otaDeviceCallback)
                }
            } catch (e: LinkageError) {
                bleBridgeAvailable = false
                bleBridgeRegistered = false
                Log.e(
                    TAG,
                    "JieLi BLE bridge disabled because an optional SDK dependency is missing",
                    e
                )
                registerFallbackCallback()
            }
        } else {
            registerFallbackCallback()
        }
        // This attempts translation setup against whatever device is already connected; with none,
        // it returns null without error.
        ensureEncodedStream(null)
        instance = this
    }

    /**
     * These callbacks are initialised after the second init block, so that block and anything it
     * calls must not use them, because they are still null at that point.
     */
    @JvmField val rcspEventCallback = RcspEventCallbacks(1, this)
    @JvmField val operationCallback = BluetoothCallbacks(1, this)
    @JvmField val otaRcspEventCallback = RcspEventCallbacks(0, this)
    @JvmField val otaBluetoothCallback = BluetoothCallbacks(0, this)

    /** Returns the TranslationImpl for the device, creating it and hooking the RCSP callback when needed. */
    fun ensureEncodedStream(device: BluetoothDevice?): TranslationImpl? {
        return try {
            val rcspController = RCSPController.getInstance()
            // The class hierarchy is walked from the runtime class upward, and the first declared
            // field whose type is RcspOpImpl or a subtype is used. If no class has one, rcspImpl
            // is null and the method returns null.
            val rcspOpImplField = generateSequence<Class<*>>(rcspController.javaClass) { it.superclass }
                .mapNotNull { type ->
                    type.declaredFields.firstOrNull { RcspOpImpl::class.java.isAssignableFrom(it.type) }
                }
                .firstOrNull()
            rcspOpImplField?.isAccessible = true
            val fieldValue = rcspOpImplField?.get(rcspController)
            val rcspImpl = fieldValue as? RcspOpImpl ?: return null

            // The callback is moved when the controller's RcspOpImpl is a different object from
            // before (compared by identity), so the old instance stops delivering to this plugin.
            if (!translationRegistered || rcspOp !== rcspImpl) {
                rcspOp?.unregisterOnRcspCallback(rcspOpCallback)
                rcspImpl.registerOnRcspCallback(rcspOpCallback)
                rcspOp = rcspImpl
                translationRegistered = true
            }

            val targetDevice = device ?: rcspImpl.connectedDevice ?: return null

            val current = translationImpl
            // An existing TranslationImpl is reused only for the same device address; a different
            // device causes a full release and rebuild.
            if (current != null && current.device?.address == targetDevice.address) {
                return current
            }

            // The release also drops recordOpImpl and resets recording flags, so no record state
            // from the previous device carries over.
            releaseEncodedStream()
            val created = TranslationImpl(rcspImpl, null, targetDevice)
            created.addTranslationCallback(translationCallback)
            translationImpl = created
            Log.d(TAG, "Jieli TranslationImpl initialized for ${targetDevice.address}")
            created
        } catch (error: Throwable) {
            Log.w(TAG, "Jieli TranslationImpl is unavailable", error)
            null
        }
    }

    fun openWifiSettings(result: MethodChannel.Result) {
        try {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity may be started from a
            // non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "openWifiSettings failed", e)
            result.success(false)
        }
    }

    fun getDeviceStatus(result: MethodChannel.Result) {
        try {
            val rcsp = RCSPController.getInstance()
            val device = resolveConnectedDevice()
            // The device counts as authenticated only when a device is resolved, btOperation
            // exists and its check returns true; any exception counts as false.
            val isAuthDevice = if (device != null) {
                runCatching { rcsp.btOperation?.checkDeviceIsCertify(device) ?: false }
                    .getOrDefault(false)
            } else {
                false
            }

            // Get device version name if available
            val versionName: String? = if (bleBridgeAvailable) {
                runCatching {
                    GlassController.getInstance()
                    if (RCSPController.getInstance().isDeviceConnected()) {
                        RCSPController.getInstance().deviceInfo.versionName
                    } else {
                        ""
                    }
                }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            } else {
                null
            }

            val status = mapOf(
                "isDeviceConnected" to (device != null),
                "" to (otaManager?.isOTA() ?: false),
                "isMandatoryUpgrade" to mandatoryUpgrade,
                "isAuthDevice" to isAuthDevice,
                "" to null,
                "receiveMtu" to null,
                "versionName" to versionName
            )
            result.success(status)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    /** Registers the listeners on the BLE bridge after OTA completes. */
    fun registerCallbacksAfterOta() {
        GlassSdk.setListener(sdkClickListener)
        // The flag stops the two callbacks from being added again on repeated calls. If
        // registration throws, the flag stays false and the next call retries.
        if (!otaEventRegistered) {
            try {
                RCSPController.getInstance().addBTRcspEventCallback(rcspEventCallback)
                RCSPController.getInstance().btOperation.registerBluetoothCallback(operationCallback)
                otaEventRegistered = true
            } catch (error: Throwable) {
                Log.w(TAG, "registerCustomDataForwarder failed: ${error.message}")
            }
        }
        if (bleBridgeAvailable) {
            registerBleBridge()
        } else {
            registerFallbackCallback()
        }
    }

    fun registerFallbackCallback() {
        // Guarded by its flag, so the fallback callback is added once however many paths call
        // this; destroy removes it and clears the flag.
        if (bridgeCallbackRegistered) return
        RCSPController.getInstance().addBTRcspEventCallback(fallbackRcspEventCallback)
        bridgeCallbackRegistered = true
    }

    fun registerBleBridge() {
        // This does nothing once registered or when the optional SDK is missing. The contains
        // check keeps bridgeListener unique in eventSinks.
        if (bleBridgeRegistered || !bleBridgeAvailable) return
        try {
            GlassSdk.getInstance()
            val controller = GlassController.getInstance()
            val listeners = controller.eventSinks
            if (!listeners.contains(bridgeListener)) {
                listeners.add(bridgeListener)
            }
            controller.registerCallbacks()
            bleBridgeRegistered = true
        } catch (e: LinkageError) {
            bleBridgeAvailable = false
            bleBridgeRegistered = false
            Log.e(TAG, "JieLi BLE bridge disabled because an optional SDK dependency is missing", e)
            registerFallbackCallback()
        }
    }

    fun requestSystemWifiReconnect(result: MethodChannel.Result) {
        try {
            // Below API 29, WifiManager.reconnect is used. From API 29 on, a network request for
            // Wi-Fi with internet capability is made, with a 5000 ms timeout, and its outcome goes
            // to WifiNetworkCallback.
            if (Build.VERSION.SDK_INT < 29) {
                val wifiManager =
                    context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wifiManager.reconnect()
            } else {
                val request = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build()
                connectivityManager.requestNetwork(request, WifiNetworkCallback(this), 5000)
            }
            // True only means the request was issued, not that Wi-Fi has connected.
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "requestSystemWifiReconnect failed", e)
            result.success(false)
        }
    }

    /**
     * A false return means the result has already been answered with an error, so the caller must
     * return without answering it again.
     */
    fun checkBleAvailable(result: MethodChannel.Result): Boolean {
        if (bleBridgeAvailable) {
            return true
        }
        result.error("JL_BLE_UNAVAILABLE", "JieLi BLE bridge dependencies are missing.", null)
        return false
    }

    /** Restores callbacks after OTA and releases the OTA session. */
    fun resumeMainCallbacksAfterBleOta() {
        // OTA-only callbacks are removed first. Main callbacks are restored only if a suspend
        // actually completed, so calling resume without a suspend only releases the OTA manager.
        unregisterOtaCallbacks()
        if (otaCallbacksSuspended) {
            try {
                if (bleBridgeAvailable) {
                    GlassController.getInstance().registerCallbacks()
                } else {
                    registerFallbackCallback()
                }
                GlassSdk.setListener(sdkClickListener)
                registerBleBridge()
            } catch (error: Throwable) {
                Log.w(TAG, "resumeMainCallbacksAfterBleOta failed: ${error.message}")
            } finally {
                otaCallbacksSuspended = false
            }
        }
        val manager = otaManager
        // The field is cleared before release, so a release that throws still leaves no OTA
        // manager attached.
        if (manager != null) {
            otaManager = null
            try {
                manager.release()
            } catch (error: Throwable) {
                Log.w(TAG, "resetBleOtaSession release failed: ${error.message}")
            }
        }
    }

    /**
     * Resolve the active connected device.
     *
     * Priority:
     *  1. RCSPController.getUsingDevice()
     *  2. RCSPController.getConnectedDeviceList()
     *  3. macAddress fallback
     */
    fun resolveConnectedDevice(): BluetoothDevice? {
        val rcsp = RCSPController.getInstance()
        val usingDevice = rcsp.usingDevice
        if (usingDevice != null && rcsp.isDeviceConnected(usingDevice)) {
            return usingDevice
        }
        // The device list may be null, and only a device that RCSP still reports as connected is
        // returned.
        val listedDevice = rcsp.connectedDeviceList?.firstOrNull { rcsp.isDeviceConnected(it) }
        if (listedDevice != null) {
            return listedDevice
        }
        val mac = macAddress ?: return null
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            ?: return null
        val adapter = manager.adapter ?: return null
        // getRemoteDevice throws on a malformed MAC, and runCatching turns that into null. A
        // remote device is returned only if RCSP also reports it as connected.
        val remoteDevice = runCatching { adapter.getRemoteDevice(mac) }.getOrNull()
        return if (remoteDevice != null && rcsp.isDeviceConnected(remoteDevice)) remoteDevice else null
    }

    /** Sends an event to the event sink on the main thread. */
    fun dispatchEvent(data: Any?, event: String) {
        // Every event reaches Flutter as a map with "event" and "data" keys.
        val payload = mapOf("event" to event, "data" to data)
        // On the main thread the event is sent immediately. Otherwise it is posted, and the sink
        // is read when the post runs, so a sink cleared in the meantime drops the event.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            eventSink?.success(payload)
            return
        }
        handler.post { eventSink?.success(payload) }
    }

    fun setAncMode(mode: Int, result: MethodChannel.Result) {
        // Modes rejected by EarbudsAudio get an INVALID_ARGUMENT error before any device traffic
        // or timeout is started.
        if (!EarbudsAudio.isValidMode(mode)) {
            result.error("INVALID_ARGUMENT", "Unsupported ANC mode: $mode", null)
            return
        }
        runDeviceCommand(result, AncModeSetter(mode))
    }

    fun startTranslation(result: MethodChannel.Result) {
        operationId += 1L
        val tImpl = ensureEncodedStream(null)
        // If no TranslationImpl could be built, the RCSP device in use is the target. rcspOp is
        // still null when ensureEncodedStream failed before registering, and then the call answers
        // false.
        val targetDevice = tImpl?.device ?: RCSPController.getInstance().usingDevice
        val opImpl = rcspOp

        if (targetDevice != null && opImpl != null) {
            try {
                // Mode 1 with encoding 2 is requested, as one channel at 16000 Hz with recording
                // strategy 1, matching the log line below.
                val modeAttr = TranslationMode(1, 2)
                    .setChannel(1)
                    .setSampleRate(16000)
                    .setRecordingStrategy(1)
                Log.i(TAG, "Jieli SET_MODE mode=1 encode=2 channel=1 sampleRate=16000")
                // RecordModeCallback answers the result later, so the method returns here without
                // answering it.
                opImpl.sendRcspCommand(
                    targetDevice,
                    TranslationModeCmd.buildSetModeCmd(modeAttr),
                    RecordModeCallback(this, result)
                )
                return
            } catch (error: Throwable) {
                Log.w(TAG, "Jieli recording failed", error)
                stopOpusDecode()
                frameCounter = 0
                streamPrimed = false
                packetCount = 0
                recording = false
                result.success(false)
                return
            }
        }
        result.success(false)
    }

    fun runFileTask(path: String, result: MethodChannel.Result) {
        try {
            // Double-checked locking on the FileTaskManager class creates the shared manager once
            // even if several threads arrive together.
            if (FileTaskManager.instance == null) {
                synchronized(FileTaskManager::class.java) {
                    if (FileTaskManager.instance == null) {
                        FileTaskManager.instance = FileTaskManager()
                    }
                }
            }
            val manager = FileTaskManager.instance!!
            // Each task gets a new GlassCallbackHandler bound to this plugin; true only means the
            // task was started.
            manager.start(context, path, GlassCallbackHandler(this))
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    fun stopRecording(result: MethodChannel.Result) {
        val device = translationImpl?.device ?: RCSPController.getInstance().usingDevice
        val recordOp = recordOpImpl
        // The record operation's stopRecord is preferred, and RecordActionCallback answers the
        // result. Without a record operation, mode 5 is applied instead, the same code
        // sendDeviceAction uses for "STOP_RECORD_AUDIO".
        if (device != null && recordOp != null && recording) {
            recordOp.stopRecord(device, 1, RecordActionCallback(this, result, 1))
            return
        }
        if (device != null && recording) {
            try {
                GlassSdk.getInstance()
                EarbudsAudio.applyMode(5)
                result.success(true)
            } catch (error: Throwable) {
                Log.w(TAG, "Glass device microphone stop failed", error)
                result.success(false)
            }
            return
        }
        // No device, or no recording in progress, answers false.
        result.success(false)
    }

    fun stopOpusDecode() {
        val manager = opusManager ?: return
        // Failures are ignored, and the manager is kept rather than released, so decoding can
        // start again; only destroy releases it.
        runCatching { manager.stopDecodeStream() }
    }

    /** Stops BLE bridge callbacks during OTA while keeping them available for resume. */
    fun suspendMainCallbacksForBleOta() {
        // Repeated calls are no-ops once suspended.
        if (otaCallbacksSuspended) return
        try {
            GlassSdk.getInstance()
            // Clearing the parser listener stops custom commands from being handled while OTA owns
            // the link.
            CustomCmdParser.getInstance().listener = null
            EarbudsAudio.getInstance()
            unregisterBleBridge()
            if (bleBridgeAvailable) {
                GlassController.getInstance().unregisterCallbacks()
            }
            // The flag is set only after every step succeeds. After a failure, resume skips
            // restoring callbacks and only releases the OTA manager.
            otaCallbacksSuspended = true
        } catch (throwable: Throwable) {
            Log.w(TAG, "suspendMainCallbacksForBleOta failed: ${throwable.message}")
        }
    }

    fun unregisterOtaCallbacks() {
        // Each flag is cleared only when its callback is actually removed, so a second call does
        // nothing.
        if (otaRcspCallbackRegistered) {
            RCSPController.getInstance().removeBTRcspEventCallback(otaRcspEventCallback)
            otaRcspCallbackRegistered = false
        }
        if (otaBluetoothCallbackRegistered) {
            RCSPController.getInstance().btOperation.unregisterBluetoothCallback(otaBluetoothCallback)
            otaBluetoothCallbackRegistered = false
        }
    }

    fun unregisterBleBridge() {
        // The finally block clears the flag whether or not removal succeeded, so a later
        // registerBleBridge adds the listener again.
        if (!bleBridgeRegistered) return
        try {
            GlassSdk.getInstance()
            GlassController.getInstance().eventSinks.remove(bridgeListener)
        } catch (e: LinkageError) {
            bleBridgeAvailable = false
            bleBridgeRegistered = false
            Log.e(TAG, "JieLi BLE bridge disabled because an optional SDK dependency is missing", e)
            registerFallbackCallback()
        } finally {
            bleBridgeRegistered = false
        }
    }

    fun checkStorageSpace(needSize: Long, result: MethodChannel.Result) {
        if (needSize < 0L) {
            result.error("INVALID_ARGUMENT", "needSize must be greater than or equal to zero.", null)
            return
        }
        // After the argument check, a missing bridge answers with JL_BLE_UNAVAILABLE.
        if (!checkBleAvailable(result)) return
        // Shared flag so that only the first of the storage callback, a missing device or an
        // exception answers the result.
        val done = AtomicBoolean(false)
        try {
            val controller = GlassController.getInstance()
            val callback = StartGuard(done, this, result)
            val watchOp = controller.deviceDataNotifier
            if (needSize < 0L) {
                if (done.compareAndSet(false, true)) {
                    handler.post(MainThreadError(2, "Required storage size must not be negative", result))
                }
                return
            }
            val usingDevice = RCSPController.getInstance().usingDevice
            if (usingDevice != null) {
                // The watch operations are pointed at the device in use and told it is connected
                // before free space is queried. StorageSizeCallback receives needSize to compare
                // against the reported space.
                watchOp.switchConnectedDevice(usingDevice)
                watchOp.notifyBtDeviceConnection(usingDevice, 1)
                watchOp.getWatchSysLeftSize(StorageSizeCallback(callback, needSize))
                return
            }
            // With no device in use, the error is posted only if nothing has answered yet.
            if (done.compareAndSet(false, true)) {
                handler.post(MainThreadError(2, "Device is null", result))
            }
        } catch (e: Throwable) {
            val message = e.message
            if (done.compareAndSet(false, true)) {
                handler.post(MainThreadError(2, message, result))
            }
        }
    }

    fun releaseEncodedStream() {
        val current = translationImpl
        val hadStream = current != null
        if (current != null) {
            // Removal and destroy failures are ignored so the rest of the cleanup always runs.
            runCatching { current.removeTranslationCallback(translationCallback) }
            runCatching { current.destroy() }
        }
        translationImpl = null
        // The record operation is dropped only when a translation stream existed; the recording
        // flags below are reset in every case.
        if (hadStream) {
            val recordOp = recordOpImpl
            if (recordOp != null) {
                runCatching { recordOp.removeOnRecordStateCallback(recordStateCallback) }
            }
            recordOpImpl = null
        }
        recording = false
        streamPrimed = false
        packetCount = 0
    }

    fun setEqInfo(eqInfoMap: Map<String, List<Number>>?, result: MethodChannel.Result) {
        // A null or empty map is rejected before the bridge check.
        if (eqInfoMap == null || eqInfoMap.isEmpty()) {
            result.error("INVALID_ARGUMENT", "eqInfoMap is required", null)
            return
        }

        if (!checkBleAvailable(result)) return

        try {
            registerBleBridge()
            // Keys must parse as Int, or NumberFormatException is reported as "ERROR". Values are
            // truncated with toByte: {"0": [1, 300]} becomes {0: [1, 44]}, because 300 - 256 = 44.
            val byteMap = eqInfoMap.entries.associate { (key, values) ->
                key.toInt() to ByteArray(values.size) { index -> values[index].toInt().toByte() }
            }
            // Wrapping the map in a LinkedHashMap keeps the entry order that associate preserved
            // from the input.
            GlassController.getInstance().setEqInfo(LinkedHashMap(byteMap))
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }

    fun connectDevice(mac: String, result: MethodChannel.Result) {
        try {
            // The MAC is stored first so resolveConnectedDevice and disconnectDevice can fall back
            // to it later.
            macAddress = mac

            if (bleBridgeAvailable) {
                GlassController.getInstance().registerCallbacks()
                val remoteDevice = BluetoothUtil.getRemoteDevice(context, mac)
                // True only means the connection attempt was started; connection state arrives
                // later through the registered callbacks.
                RCSPController.getInstance().bluetoothManager.connect(remoteDevice, 0)
            } else {
                connectBleDevice(mac, false)
            }
            result.success(true)
        } catch (error: Throwable) {
            result.error("ERROR", error.message, null)
        }
    }

    fun connectOta(mac: String, result: MethodChannel.Result) {
        try {
            macAddress = mac

            if (bleBridgeAvailable) {
                GlassController.getInstance().registerCallbacks()
                val remoteDevice = BluetoothUtil.getRemoteDevice(context, mac)
                Log.d("", "Connect OTA: ${remoteDevice?.address}")
                // The OTA path uses connectDevice without the extra argument the normal connect
                // passes.
                RCSPController.getInstance().connectDevice(remoteDevice)
            } else {
                connectBleDevice(mac, true)
            }
            result.success(true)
        } catch (error: Throwable) {
            result.error("ERROR", error.message, null)
        }
    }

    fun connectBleDevice(macAddr: String, isOta: Boolean) {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // getRemoteDevice throws on a malformed MAC; both callers catch that and answer an error.
        val bleDevice = btManager.adapter.getRemoteDevice(macAddr)
        val rcspController = RCSPController.getInstance()
        // An already connected device is reported as state 1 and no second connection is
        // attempted.
        if (rcspController.isDeviceConnected(bleDevice)) {
            connectionState = 1
            otaDeviceCallback.handleConnectionState(bleDevice, 1)
            return
        }
        connectionState = 0
        otaDeviceCallback.handleConnectionState(bleDevice, 0)
        // The fallback callback is registered before connecting so RCSP events from the new
        // connection are delivered.
        registerFallbackCallback()
        if (isOta) {
            rcspController.connectDevice(bleDevice)
        } else {
            rcspController.connectDevice(bleDevice, 0)
        }
    }

    fun destroy() {
        try {
            // Steps run in one try block, so an Exception in any of them skips every later step
            // and is only logged.
            operationId += 1L
            translationImpl?.removeTranslationCallback(translationCallback)
            translationImpl?.destroy()
            translationImpl = null
            unregisterOtaCallbacks()
            unregisterBleBridge()
            if (bridgeCallbackRegistered) {
                RCSPController.getInstance().removeBTRcspEventCallback(fallbackRcspEventCallback)
                bridgeCallbackRegistered = false
            }
            if (translationRegistered) {
                rcspOp?.unregisterOnRcspCallback(rcspOpCallback)
                translationRegistered = false
                rcspOp = null
            }
            recordOpImpl?.removeOnRecordStateCallback(recordStateCallback)
            recordOpImpl?.destroy()
            recordOpImpl = null
            opusManager?.release()
            opusManager = null
            frameCounter = 0
            streamPrimed = false
            packetCount = 0
            recording = false
            otaManager?.release()
            otaManager = null
            GlassSdk.getInstance().destroy()
            // The instance is cleared only if it still points at this object, so a newer instance
            // is not unpublished.
            if (instance === this) instance = null
            if (bleBridgeAvailable) GlassController.getInstance().unregisterCallbacks()
        } catch (e: Exception) {
            Log.e(TAG, "destroy error: ${e.message}")
        }
    }

    fun disconnectDevice(mac: String?, result: MethodChannel.Result) {
        // A null or blank argument falls back to the stored MAC; if both are missing,
        // INVALID_ARGUMENT is answered.
        val macAddrParam: String? = mac?.takeIf { !it.isBlank() } ?: macAddress

        if (macAddrParam == null || macAddrParam.isBlank()) {
            result.error("INVALID_ARGUMENT", "mac is required to disconnect device", null)
            return
        }

        try {
            if (bleBridgeAvailable) {
                GlassController.disconnectDevice(context, macAddrParam)
            } else {
                val btManager =
                    context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val device = btManager.adapter.getRemoteDevice(macAddrParam)
                RCSPController.getInstance().disconnectDevice(device)
            }
            result.success(true)
        } catch (e: Throwable) {
            result.error("disconnect device ERROR:", e.message, null)
        }
    }

    /** Runs [action] and reports its outcome once, failing after a 10 s timeout. */
    fun sendBarrage(content: String, result: MethodChannel.Result, action: (PendingCallHolder) -> Any?) {
        // Blank content is rejected before the bridge check and before any timeout is started.
        if (content.isBlank()) {
            result.error("INVALID_ARGUMENT", "Barrage content is required.", null)
            return
        }
        if (!checkBleAvailable(result)) return

        val invoked = AtomicBoolean(false)
        // The timeout is posted before the action runs, and the shared flag lets only one of the
        // timeout and a thrown error answer. If the action throws first, the timeout is removed
        // and ErrorReporter is posted with code 2.
        val timeoutTask = TimeoutReporter(invoked, result, 2)
        handler.postDelayed(timeoutTask, 10000L)
        try {
            action(PendingCallHolder(invoked, this, timeoutTask, result))
        } catch (error: Throwable) {
            val detail = error.message
            if (!invoked.compareAndSet(false, true)) {
                return
            }
            handler.removeCallbacks(timeoutTask)
            handler.post(ErrorReporter(result, detail, error, 2))
        }
    }

    /** Runs [action] and reports its outcome once, failing after a 10 s timeout. */
    fun runDeviceCommand(result: MethodChannel.Result, action: (AncModeDebouncer) -> Any?) {
        // This uses the same single-answer pattern as sendBarrage, with code 1. A synchronous
        // throw posts MainThreadError only if nothing has answered yet.
        val invoked = AtomicBoolean(false)
        val timeoutTask = TimeoutReporter(invoked, result, 1)
        handler.postDelayed(timeoutTask, 10000L)
        try {
            action(AncModeDebouncer(invoked, this, timeoutTask, result))
        } catch (error: Throwable) {
            val detail = error.message
            if (invoked.compareAndSet(false, true)) {
                handler.removeCallbacks(timeoutTask)
                handler.post(MainThreadError(1, detail, result))
            }
        }
    }

    /**
     * The OTA manager is created lazily and stored, so later calls and forwardBleOtaData see the
     * same one until it is released.
     */
    fun getOrCreateOtaManager(): BluetoothOTAManager {
        val current = otaManager
        if (current != null) {
            return current
        }
        return BleOtaManager(this, context).also { otaManager = it }
    }

    fun getConnectionState(result: MethodChannel.Result) {
        try {
            // An RCSP connection counts as 1 first. Otherwise the bridge's state is used when
            // available, and the locally stored state last.
            val state = when {
                RCSPController.getInstance().isDeviceConnected() -> 1
                bleBridgeAvailable -> GlassController.getInstance().connectionState
                else -> connectionState
            }
            result.success(state)
        } catch (e: Throwable) {
            result.error("ERROR", e.message, null)
        }
    }

    fun queryDeviceSettings(result: MethodChannel.Result) {
        if (!checkBleAvailable(result)) return
        try {
            registerBleBridge()
            val controller = GlassController.getInstance()
            val rcsp = RCSPController.getInstance()
            // True only means the query was sent; the settings arrive through WallpaperCallback
            // bound to the controller.
            rcsp.getDeviceSettingsInfo(rcsp.usingDevice, -1, WallpaperCallback(controller, 4))
            result.success(true)
        } catch (e: Exception) {
            result.error("ERROR", e.message, null)
        }
    }
}
