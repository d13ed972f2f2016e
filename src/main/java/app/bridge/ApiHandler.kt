/*
 * Bridges channel messages, callbacks and conversions through one class whose integer kind, fixed
 * at construction, picks the branch in every method that has more than one. Incoming channel
 * messages are decoded from an argument list, acted on, and answered with a one-element success
 * list or a three-element error list. Outgoing replies are checked for that same error shape. The
 * apply method converts media3 cues to and from Bundles, reaching the library's private key
 * constants, span bundler and cue constructor by reflection through the private helpers at the end
 * of the file. A Bundle written by kind 20 can be read back by kind 19, since both use the same
 * keys and span type tags.
 */
package app.bridge

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.text.Cue
import androidx.media3.common.text.HorizontalTextInVerticalContextSpan
import androidx.media3.common.text.RubySpan
import androidx.media3.common.text.TextEmphasisSpan
import androidx.media3.common.util.Assertions
import androidx.media3.exoplayer.source.chunk.Chunk
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.util.ViewUtils
import android.bluetooth.BluetoothDevice
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.View
import android.webkit.WebViewClient
import com.telmeza.obtunesdk.audio.aec.AecLogger
import com.telmeza.obtunesdk.audio.aec.PlaybackGainController
import com.telmeza.obtunesdk.service.provider.telmeza.internal.HttpDiagnostics
import com.jieli.bluetooth.impl.BluetoothOperationImpl
import com.jieli.bluetooth.interfaces.JieLiLibLoader
import com.jieli.bluetooth.interfaces.bluetooth.OnWriteDataCallback
import com.jieli.bluetooth.tool.callback.CbBasicHelper
import com.jieli.bluetooth_connect.impl.BluetoothManager
import com.jieli.filebrowse.interfaces.FileObserver
import com.jieli.filebrowse.interfaces.lrc.LrcReadObserver
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager
import http.DnsResolution
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.UUID
import okhttp3.Dns

/**
 * Methods that switch on kind send every unlisted value to their else branch. For example, an
 * instance of kind 6 passed to onCallback reaches the LrcReadObserver cast and throws
 * ClassCastException if the argument is something else.
 */
class ApiHandler(val kind: Int) : BasicMessageChannel.Reply<Any?>, BasicMessageChannel.MessageHandler<Any?>,
    OnApplyWindowInsetsListener, ViewUtils.ViewVisitor,
    PlaybackGainController, CbBasicHelper.ICallbackHandler, com.google.common.base.Function<Any?, Any?>,
    BaseCallbackManager.CallbackImpl,
    AecLogger, Dns, OnWriteDataCallback, JieLiLibLoader,
    com.jieli.bluetooth_connect.interfaces.listener.OnWriteDataCallback {
    /**
     * The extra argument is accepted and dropped, so the instance depends only on kind.
     */
    constructor(kind: Int, extra: Any?) : this(kind)

    /**
     * Kind 15 casts to the filebrowse FileObserver and every other kind casts to LrcReadObserver;
     * either call starts a read on the cast observer.
     */
    override fun onCallback(obj: Any?) = when (kind) {
        15 -> (obj as FileObserver).onFileReadStart()
        else -> (obj as LrcReadObserver).onLrcReadStart()
    }
    /**
     * Same split as onCallback, but for the jl_filebrowse observer types and keyed on kind 22.
     */
    override fun onPost(obj: Any?) = when (kind) {
        22 -> (obj as com.jieli.jl_filebrowse.interfaces.FileObserver).onFileReadStart()
        else -> (obj as com.jieli.jl_filebrowse.interfaces.lrc.LrcReadObserver).onLrcReadStart()
    }
    /**
     * Kind 24 forwards to AecLogger.ANDROID, all other kinds to AecLogger.NONE.
     */
    override fun log(tag: String, message: String) = when (kind) {
        24 -> AecLogger.ANDROID.log(tag, message)
        else -> AecLogger.NONE.log(tag, message)
    }
    /**
     * Ignores kind; System.loadLibrary throws UnsatisfiedLinkError when the named native library
     * cannot be found.
     */
    override fun loadLibrary(name: String) = System.loadLibrary(name)
    /**
     * Kind 27 routes the write result to BluetoothOperationImpl.a and any other kind to
     * BluetoothManager.b, with all five arguments passed unchanged.
     */
    override fun onBleResult(device: BluetoothDevice?, service: UUID?, characteristic: UUID?, success: Boolean, data: ByteArray?) = when (kind) {
        27 -> BluetoothOperationImpl.a(device, service, characteristic, success, data)
        else -> BluetoothManager.b(device, service, characteristic, success, data)
    }
    /**
     * Returns the insets as received, neither altered nor consumed.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets
    override fun run(view: View) = view.hasFocus()
    /**
     * Kind 6 sets the should-override return value on a WebViewClient, and other kinds answer a
     * feature query. On success the reply is a one-element list.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) = when (kind) {
        6 -> {
            // These casts run before the try, so a message that is not a list of the expected
            // types throws out of onMessage instead of being answered with an error list.
            val args = message as List<*>
            val pigeon_instanceArg = args[0] as WebViewClient
            val doNotUseCacheArg = args[1] as Boolean
            val pigeonVar_wrapped = try {
                val webViewClient = pigeon_instanceArg
                // Only a WebViewClientArgs carries the writable property. Any other client raises
                // IllegalStateException, which the catch below turns into an error reply.
                if (webViewClient !is WebViewClientArgs) {
                    throw IllegalStateException("This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.")
                }
                webViewClient.returnValueForShouldOverrideUrlLoading = doNotUseCacheArg
                listOf(null)
            } catch (err: Throwable) {
                // CachedAudio keeps its own code, message and details. Any other Throwable becomes
                // its class name, its toString text and a cause-plus-stack-trace string.
                if (err is CachedAudio) {
                    listOf(err.code, err.errorMessage, err.details)
                } else {
                    listOf(err.javaClass.simpleName, err.toString(), "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err))
                }
            }
            reply.reply(pigeonVar_wrapped)
        }
        else -> {
            val args = message as List<*>
            // For example, a message ["x"] is answered with a one-element list holding whatever
            // HttpDiagnostics.isFeatureSupported returns for "x".
            val flag = args[0] as String
            val res = try {
                listOf(HttpDiagnostics.isFeatureSupported(flag))
            } catch (err: Throwable) {
                if (err is CachedAudio) {
                    listOf(err.code, err.errorMessage, err.details)
                } else {
                    listOf(err.javaClass.simpleName, err.toString(), "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err))
                }
            }
            reply.reply(res)
        }
    }
    override fun setGain(gain: Float) {}
    /**
     * Handles the reply to an outgoing call. A list with more than one element is an error triple
     * made into a failed Result, and every path ends in Unit.
     */
    override fun reply(obj: Any?) {
        // kind names the WebViewClient callback channel this reply belongs to: 0 onPageFinished, 1
        // onReceivedHttpAuthRequest, 2 onFormResubmission, 3 onReceivedSslError, 4 onScaleChanged,
        // anything else doUpdateVisitedHistory. The name appears only in the connection error
        // message.
        when (kind) {
            0 -> {
                if (obj is List<*>) {
                    // A list of zero or one element counts as success. A longer one is read as
                    // code, message and optional details.
                    if (obj.size > 1) {
                        val headersArg = obj[0] as String
                        val etagArg = obj[1] as String
                        Result.failure<Unit>(CachedAudio(headersArg, etagArg, obj[2] as String?))
                    }
                } else {
                    // Any reply that is not a list, null included, is treated as a failure to
                    // reach the channel, with empty details.
                    Result.failure<Unit>(CachedAudio("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onPageFinished'.", ""))
                }
                Unit
            }
            1 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val etagArg = obj[0] as String
                        Result.failure<Unit>(CachedAudio(etagArg, obj[1] as String, obj[2] as String?))
                    }
                } else {
                    Result.failure<Unit>(CachedAudio("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest'.", ""))
                }
                Unit
            }
            2 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        Result.failure<Unit>(CachedAudio((obj[0] as String), (obj[1] as String), (obj[2] as String?)))
                    }
                } else {
                    Result.failure<Unit>(CachedAudio("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission'.", ""))
                }
                Unit
            }
            3 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val etagArg = obj[1] as String
                        Result.failure<Unit>(CachedAudio(obj[0] as String, etagArg, obj[2] as String?))
                    }
                } else {
                    Result.failure<Unit>(CachedAudio("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError'.", ""))
                }
                Unit
            }
            4 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        Result.failure<Unit>(CachedAudio(obj[0] as String, obj[1] as String, obj[2] as String?))
                    }
                } else {
                    Result.failure<Unit>(CachedAudio("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onScaleChanged'.", ""))
                }
                Unit
            }
            else -> {
                val visitedList = obj as? List<*>
                if (visitedList != null) {
                    if (visitedList.size > 1) {
                        val etagArg = visitedList[0] as String
                        Result.failure<Unit>(CachedAudio(etagArg, visitedList[1] as String, visitedList[2] as String?))
                    }
                } else {
                    Result.failure<Unit>(CachedAudio("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'.", ""))
                }
                Unit
            }
        }
    }
    /**
     * Hostname resolution is handed entirely to DnsResolution.resolve, whatever the kind.
     */
    override fun lookup(hostname: String): List<InetAddress> = DnsResolution.resolve(hostname)
    /**
     * Kind 18 casts to MediaItem and returns the same object. Kind 19 builds a Cue from a Bundle,
     * kind 20 flattens a Cue into a Bundle, and every other kind reads a Chunk's start time.
     */
    override fun apply(obj: Any?): Any? = when (kind) {
        18 -> obj as MediaItem
        19 -> {
            obj as Bundle
            // Every key is read at run time from the private static constants of Cue,
            // CustomSpanBundler and the span classes, so the strings match what the library itself
            // uses.
            val text = obj.getCharSequence(mediaKey(Cue::class.java, "FIELD_TEXT")).let { charSequence ->
                if (charSequence != null) {
                    // Spans are restored only when both the text and the span list are present.
                    // Without a list, the stored text is returned as it is.
                    val spanList = obj.getParcelableArrayList<Bundle>(mediaKey(Cue::class.java, "FIELD_CUSTOM_SPANS"))
                    if (spanList != null) {
                        val spannable = SpannableString.valueOf(charSequence)
                        for (item in spanList) {
                            val start = item.getInt(mediaKey(customSpanBundler, "FIELD_START_INDEX"))
                            val end = item.getInt(mediaKey(customSpanBundler, "FIELD_END_INDEX"))
                            val flags = item.getInt(mediaKey(customSpanBundler, "FIELD_FLAGS"))
                            // FIELD_TYPE defaults to -1, so a span bundle without it falls to the
                            // else case and is skipped, as is any unknown type. Types 1 and 2 need
                            // their parameter bundle, and type 1 needs its ruby text, or the !!
                            // throws.
                            val spanType = item.getInt(mediaKey(customSpanBundler, "FIELD_TYPE"), -1)
                            val data = item.getBundle(mediaKey(customSpanBundler, "FIELD_PARAMS"))
                            // Tags 1, 2 and 3 must agree with those given to spanToBundle in kind
                            // 20. For example, an item with type 2, start 0 and end 3 becomes a
                            // TextEmphasisSpan over the first three characters, built from its
                            // shape, fill and position and set with its stored flags.
                            val parsedSpan = when (spanType) {
                                1 -> RubySpan(data!!.getString(mediaKey(RubySpan::class.java, "FIELD_TEXT"))!!, data.getInt(mediaKey(RubySpan::class.java, "FIELD_POSITION")))
                                2 -> TextEmphasisSpan(data!!.getInt(mediaKey(TextEmphasisSpan::class.java, "FIELD_MARK_SHAPE")), data.getInt(mediaKey(TextEmphasisSpan::class.java, "FIELD_MARK_FILL")), data.getInt(mediaKey(TextEmphasisSpan::class.java, "FIELD_POSITION")))
                                3 -> HorizontalTextInVerticalContextSpan()
                                else -> null
                            }
                            if (parsedSpan != null) {
                                spannable.setSpan(parsedSpan, start, end, flags)
                            }
                        }
                        spannable
                    } else {
                        charSequence
                    }
                } else {
                    null
                }
            }
            // getSerializable returns null for an absent key, so missing alignment keys give null
            // alignments.
            val alignment = obj.getSerializable(mediaKey(Cue::class.java, "FIELD_TEXT_ALIGNMENT")) as Layout.Alignment?
            val alignment2 = obj.getSerializable(mediaKey(Cue::class.java, "FIELD_MULTI_ROW_ALIGNMENT")) as Layout.Alignment?
            val bitmap = obj.getParcelable<Bitmap>(mediaKey(Cue::class.java, "FIELD_BITMAP_PARCELABLE")) ?: obj.getByteArray(mediaKey(Cue::class.java, "FIELD_BITMAP_BYTES"))?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // FIELD_LINE and FIELD_LINE_TYPE are read only as a pair. For example, FIELD_LINE 0.9
            // stored without FIELD_LINE_TYPE gives -Float.MAX_VALUE (the literal below) and
            // Int.MIN_VALUE, not 0.9.
            val lineSpacingMultiplier = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_LINE")) && obj.containsKey(mediaKey(Cue::class.java, "FIELD_LINE_TYPE"))) {
                obj.getFloat(mediaKey(Cue::class.java, "FIELD_LINE"))
            } else -3.4028235E38f
            val lineSpacingExtra = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_LINE")) && obj.containsKey(mediaKey(Cue::class.java, "FIELD_LINE_TYPE"))) obj.getInt(mediaKey(Cue::class.java, "FIELD_LINE_TYPE")) else Int.MIN_VALUE
            // Fields read from a single key fall back to Int.MIN_VALUE for ints and
            // -Float.MAX_VALUE for floats when the key is missing.
            val backgroundColor = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_LINE_ANCHOR"))) obj.getInt(mediaKey(Cue::class.java, "FIELD_LINE_ANCHOR")) else Int.MIN_VALUE
            val backgroundCornerRadius = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_POSITION"))) obj.getFloat(mediaKey(Cue::class.java, "FIELD_POSITION")) else -3.4028235E38f
            val backgroundPadding = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_POSITION_ANCHOR"))) obj.getInt(mediaKey(Cue::class.java, "FIELD_POSITION_ANCHOR")) else Int.MIN_VALUE
            // The text-size pair follows the same both-or-neither rule: translationY takes
            // FIELD_TEXT_SIZE and translationZ takes FIELD_TEXT_SIZE_TYPE.
            val translationY = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_TEXT_SIZE")) && obj.containsKey(mediaKey(Cue::class.java, "FIELD_TEXT_SIZE_TYPE"))) {
                obj.getFloat(mediaKey(Cue::class.java, "FIELD_TEXT_SIZE"))
            } else -3.4028235E38f
            val translationZ = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_TEXT_SIZE")) && obj.containsKey(mediaKey(Cue::class.java, "FIELD_TEXT_SIZE_TYPE"))) {
                obj.getInt(mediaKey(Cue::class.java, "FIELD_TEXT_SIZE_TYPE"))
            } else Int.MIN_VALUE
            val textSize = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_SIZE"))) obj.getFloat(mediaKey(Cue::class.java, "FIELD_SIZE")) else -3.4028235E38f
            val letterSpacing = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_BITMAP_HEIGHT"))) obj.getFloat(mediaKey(Cue::class.java, "FIELD_BITMAP_HEIGHT")) else -3.4028235E38f
            val hasTextColor = obj.containsKey(mediaKey(Cue::class.java, "FIELD_WINDOW_COLOR"))
            val textColor = if (hasTextColor) obj.getInt(mediaKey(Cue::class.java, "FIELD_WINDOW_COLOR")) else Color.BLACK
            // Only honoured when a text colour was stored as well
            val strokeVisible = obj.getBoolean(mediaKey(Cue::class.java, "FIELD_WINDOW_COLOR_SET"), false) && hasTextColor
            val borderColor = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_VERTICAL_TYPE"))) obj.getInt(mediaKey(Cue::class.java, "FIELD_VERTICAL_TYPE")) else Int.MIN_VALUE
            // FIELD_SHEAR_DEGREES falls back to 0f rather than the -Float.MAX_VALUE used for the
            // other floats.
            val borderWidthPx = if (obj.containsKey(mediaKey(Cue::class.java, "FIELD_SHEAR_DEGREES"))) obj.getFloat(mediaKey(Cue::class.java, "FIELD_SHEAR_DEGREES")) else 0f
            // The values go by position to whichever 17-parameter Cue constructor newCue finds, so
            // this order must match that constructor. Here translationZ, the FIELD_TEXT_SIZE_TYPE
            // int, comes before translationY, the FIELD_TEXT_SIZE float.
            newCue(text, alignment, alignment2, bitmap, lineSpacingMultiplier, lineSpacingExtra, backgroundColor, backgroundCornerRadius, backgroundPadding, translationZ, translationY, textSize, letterSpacing, strokeVisible, textColor, borderColor, borderWidthPx)
        }
        // Every scalar field is written unconditionally, so a Bundle from this branch has every
        // key whose presence kind 19 checks. Only the text, the custom spans and the bitmap may be
        // absent.
        20 -> {
            obj as Cue
            val bitmap = obj.bitmap
            val bundle = Bundle()
            val text = obj.text
            if (text != null) {
                bundle.putCharSequence(mediaKey(Cue::class.java, "FIELD_TEXT"), text)
                if (text is Spanned) {
                    mediaKey(customSpanBundler, "FIELD_START_INDEX")
                    val spans = ArrayList<Bundle>()
                    // Spans are gathered in a fixed order: ruby, then emphasis, then
                    // horizontal-in-vertical. Each is tagged with the type number that kind 19
                    // switches on.
                    for (span in text.getSpans(0, text.length, RubySpan::class.java)) {
                        val spanData = Bundle()
                        spanData.putString(mediaKey(RubySpan::class.java, "FIELD_TEXT"), span.rubyText)
                        spanData.putInt(mediaKey(RubySpan::class.java, "FIELD_POSITION"), span.position)
                        spans.add(spanToBundle(text, span, 1, spanData))
                    }
                    for (span in text.getSpans(0, text.length, TextEmphasisSpan::class.java)) {
                        val spanData = Bundle()
                        spanData.putInt(mediaKey(TextEmphasisSpan::class.java, "FIELD_MARK_SHAPE"), span.markShape)
                        spanData.putInt(mediaKey(TextEmphasisSpan::class.java, "FIELD_MARK_FILL"), span.markFill)
                        spanData.putInt(mediaKey(TextEmphasisSpan::class.java, "FIELD_POSITION"), span.position)
                        spans.add(spanToBundle(text, span, 2, spanData))
                    }
                    for (span in text.getSpans(0, text.length, HorizontalTextInVerticalContextSpan::class.java)) {
                        spans.add(spanToBundle(text, span, 3, null))
                    }
                    // An empty list is not written, so unstyled text leaves FIELD_CUSTOM_SPANS
                    // absent and kind 19 returns that text as stored.
                    if (spans.isNotEmpty()) {
                        bundle.putParcelableArrayList(mediaKey(Cue::class.java, "FIELD_CUSTOM_SPANS"), spans)
                    }
                }
            }
            bundle.putSerializable(mediaKey(Cue::class.java, "FIELD_TEXT_ALIGNMENT"), obj.textAlignment)
            bundle.putSerializable(mediaKey(Cue::class.java, "FIELD_MULTI_ROW_ALIGNMENT"), obj.multiRowAlignment)
            bundle.putFloat(mediaKey(Cue::class.java, "FIELD_LINE"), obj.line)
            bundle.putInt(mediaKey(Cue::class.java, "FIELD_LINE_TYPE"), obj.lineType)
            bundle.putInt(mediaKey(Cue::class.java, "FIELD_LINE_ANCHOR"), obj.lineAnchor)
            bundle.putFloat(mediaKey(Cue::class.java, "FIELD_POSITION"), obj.position)
            bundle.putInt(mediaKey(Cue::class.java, "FIELD_POSITION_ANCHOR"), obj.positionAnchor)
            bundle.putInt(mediaKey(Cue::class.java, "FIELD_TEXT_SIZE_TYPE"), obj.textSizeType)
            bundle.putFloat(mediaKey(Cue::class.java, "FIELD_TEXT_SIZE"), obj.textSize)
            bundle.putFloat(mediaKey(Cue::class.java, "FIELD_SIZE"), obj.size)
            bundle.putFloat(mediaKey(Cue::class.java, "FIELD_BITMAP_HEIGHT"), obj.bitmapHeight)
            bundle.putBoolean(mediaKey(Cue::class.java, "FIELD_WINDOW_COLOR_SET"), obj.windowColorSet)
            bundle.putInt(mediaKey(Cue::class.java, "FIELD_WINDOW_COLOR"), obj.windowColor)
            bundle.putInt(mediaKey(Cue::class.java, "FIELD_VERTICAL_TYPE"), obj.verticalType)
            bundle.putFloat(mediaKey(Cue::class.java, "FIELD_SHEAR_DEGREES"), obj.shearDegrees)
            // The bitmap goes out only as PNG bytes, never parcelled. PNG is lossless, so the
            // quality argument 0 is ignored, and Assertions.checkState receives the result of
            // compress.
            if (bitmap != null) {
                val byteArrayOutputStream = ByteArrayOutputStream()
                Assertions.checkState(bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream))
                bundle.putByteArray(mediaKey(Cue::class.java, "FIELD_BITMAP_BYTES"), byteArrayOutputStream.toByteArray())
            }
            bundle
        }
        else -> {
            // Any value other than Long.MIN_VALUE + 1, the literal below, is returned as it is,
            // negatives included.
            val timestamp = (obj as Chunk).startTimeUs
            // An unset time is reported as 0
            if (timestamp == -9223372036854775807L) 0L else timestamp
        }
    }
}

/*
 * media3 keeps the Bundle keys of a cue and its spans, the span bundler and the cue constructor
 * private; the merged lambdas above were shrunk together with them. They are reached by name in
 * the served classes.
 */
private val customSpanBundler: Class<*> = Class.forName("androidx.media3.common.text.CustomSpanBundler")

/**
 * Looks up the named static String field on owner by reflection on every call, with no caching. A
 * missing field throws NoSuchFieldException, and a value that is not a String throws
 * ClassCastException. The first call to any of these helpers also initialises customSpanBundler
 * through Class.forName, so a failure there surfaces on that call.
 */
private fun mediaKey(owner: Class<*>, name: String): String =
    owner.getDeclaredField(name).apply { isAccessible = true }.get(null) as String

/**
 * Calls the static spanToBundle(Spanned, Object, int, Bundle) of CustomSpanBundler with a null
 * receiver, passing the type tag and the optional parameter bundle through. data is null for type
 * 3.
 */
private fun spanToBundle(spanned: Spanned, span: Any, spanType: Int, data: Bundle?): Bundle =
    customSpanBundler
        .getDeclaredMethod("spanToBundle", Spanned::class.java, Any::class.java, Int::class.javaPrimitiveType, Bundle::class.java)
        .apply { isAccessible = true }
        .invoke(null, spanned, span, spanType, data) as Bundle

/**
 * Picks the first declared Cue constructor whose parameter count equals the number of values,
 * whatever its parameter types. declaredConstructors has no guaranteed order, and first throws
 * NoSuchElementException when none matches. A null in a primitive slot makes newInstance throw
 * IllegalArgumentException.
 */
private fun newCue(vararg values: Any?): Cue =
    Cue::class.java.declaredConstructors.first { it.parameterCount == values.size }
        .apply { isAccessible = true }
        .newInstance(*values) as Cue
