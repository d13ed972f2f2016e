package app.bridge

import viewcompat.WindowInsetsCompat
import viewcompat.WindowInsetsListener
import formatting.MessageFormatter
import timeline.TimelineChunk
import media.MediaEntry
import text.ForegroundSpanData
import text.SpanCodec
import text.SpannedTextState
import text.StyleSpanMarker
import text.UrlSpanData
import checks.StateChecks
import callbacks.ResultCallback
import messaging.MessageHandler
import messaging.ReplyCallback
import focus.FocusCheck
import transform.ValueTransformer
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
import com.telmeza.obtunesdk.service.provider.telmeza.internal.InternalProviderApi
import com.jieli.bluetooth.impl.BluetoothOperationImpl
import com.jieli.bluetooth.interfaces.JieLiLibLoader
import com.jieli.bluetooth.interfaces.bluetooth.OnWriteDataCallback
import com.jieli.bluetooth.tool.callback.CbBasicHelper
import com.jieli.bluetooth_connect.impl.BluetoothManager
import com.jieli.filebrowse.interfaces.FileObserver
import com.jieli.filebrowse.interfaces.lrc.LrcReadObserver
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager
import http.DnsResolution
import httpclient.HttpClientFactory
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.UUID
import okhttp3.Dns

/**
 * Each override picks its target from kind, which is fixed at construction. The else branch serves
 * every kind not named, so any other value takes that path.
 */
class ApiHandler(val kind: Int) : ReplyCallback, MessageHandler, WindowInsetsListener, FocusCheck,
    PlaybackGainController, CbBasicHelper.ICallbackHandler, ValueTransformer, BaseCallbackManager.CallbackImpl,
    AecLogger, Dns, OnWriteDataCallback, JieLiLibLoader,
    com.jieli.bluetooth_connect.interfaces.listener.OnWriteDataCallback {
    /**
     * extra is not kept; only kind affects behaviour.
     */
    constructor(kind: Int, extra: Any?) : this(kind)

    override fun onCallback(obj: Any?) = when (kind) {
        15 -> (obj as FileObserver).onFileReadStart()
        else -> (obj as LrcReadObserver).onLrcReadStart()
    }
    override fun onPost(obj: Any?) = when (kind) {
        22 -> (obj as com.jieli.jl_filebrowse.interfaces.FileObserver).onFileReadStart()
        else -> (obj as com.jieli.jl_filebrowse.interfaces.lrc.LrcReadObserver).onLrcReadStart()
    }
    override fun log(tag: String, message: String) = when (kind) {
        24 -> AecLogger.logAndroid(tag, message)
        else -> AecLogger.logNone(tag, message)
    }
    override fun loadLibrary(name: String) = System.loadLibrary(name)
    override fun onBleResult(device: BluetoothDevice?, service: UUID?, characteristic: UUID?, success: Boolean, data: ByteArray?) = when (kind) {
        27 -> BluetoothOperationImpl.a(device, service, characteristic, success, data)
        else -> BluetoothManager.b(device, service, characteristic, success, data)
    }
    /**
     * Insets pass through unchanged.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets
    override fun isFocused(view: View) = view.hasFocus()
    /**
     * Replies follow a list protocol. Success is a one-element list (null or the result), and
     * failure is a three-element list of code, message and details. Catching Throwable means a
     * reply is always sent.
     */
    override fun handleMessage(message: Any?, reply: ResultCallback) = when (kind) {
        6 -> {
            val args = message as List<*>
            val pigeon_instanceArg = args[0] as WebViewClient
            val doNotUseCacheArg = args[1] as Boolean
            val pigeonVar_wrapped = try {
                val webViewClient = pigeon_instanceArg
                // Only WebViewClientArgs instances hold this flag. Any other client gets an
                // IllegalStateException, which the catch turns into an error reply.
                if (webViewClient !is WebViewClientArgs) {
                    throw IllegalStateException("This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.")
                }
                webViewClient.returnValueForShouldOverrideUrlLoading = doNotUseCacheArg
                listOf(null)
            } catch (err: Throwable) {
                // CachedAudio errors keep their own code, message and details. Any other throwable
                // reports its simple class name, its toString, and its cause with the stack trace.
                if (err is CachedAudio) {
                    listOf(err.code, err.errorMessage, err.details)
                } else {
                    listOf(err.javaClass.simpleName, err.toString(), "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err))
                }
            }
            reply.send(pigeonVar_wrapped)
        }
        else -> {
            val args = message as List<*>
            val flag = args[0] as String
            val res = try {
                // The result is sent as a one-element list holding the flag's state.
                listOf(InternalProviderApi.isFeatureEnabled(flag))
            } catch (err: Throwable) {
                if (err is CachedAudio) {
                    listOf(err.code, err.errorMessage, err.details)
                } else {
                    listOf(err.javaClass.simpleName, err.toString(), "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err))
                }
            }
            reply.send(res)
        }
    }
    override fun setGain(gain: Float) {}
    /**
     * Handles the reply to an outgoing call. A list with more than one element is an error triple
     * passed to HttpClientFactory.failure, and every path returns WebViewClientArgs.defaultMode.
     */
    override fun onPageEvent(obj: Any?) {
        when (kind) {
            0 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val headersArg = obj[0] as String
                        val etagArg = obj[1] as String
                        HttpClientFactory.failure(CachedAudio(headersArg, etagArg, obj[2] as String?))
                    }
                } else {
                    MessageFormatter.createError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onPageFinished'.", "")
                }
                WebViewClientArgs.defaultMode
            }
            1 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val etagArg = obj[0] as String
                        HttpClientFactory.failure(CachedAudio(etagArg, obj[1] as String, obj[2] as String?))
                    }
                } else {
                    MessageFormatter.createError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest'.", "")
                }
                WebViewClientArgs.defaultMode
            }
            2 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        HttpClientFactory.failure(CachedAudio((obj[0] as String), (obj[1] as String), (obj[2] as String?)))
                    }
                } else {
                    MessageFormatter.createError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission'.", "")
                }
                WebViewClientArgs.defaultMode
            }
            3 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val etagArg = obj[1] as String
                        HttpClientFactory.failure(CachedAudio(obj[0] as String, etagArg, obj[2] as String?))
                    }
                } else {
                    MessageFormatter.createError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError'.", "")
                }
                WebViewClientArgs.defaultMode
            }
            4 -> {
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        HttpClientFactory.failure(CachedAudio(obj[0] as String, obj[1] as String, obj[2] as String?))
                    }
                } else {
                    MessageFormatter.createError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.onScaleChanged'.", "")
                }
                WebViewClientArgs.defaultMode
            }
            else -> {
                val visitedList = obj as? List<*>
                if (visitedList != null) {
                    if (visitedList.size > 1) {
                        val etagArg = visitedList[0] as String
                        HttpClientFactory.failure(CachedAudio(etagArg, visitedList[1] as String, visitedList[2] as String?))
                    }
                } else {
                    MessageFormatter.createError("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.doUpdateVisitedHistory'.", "")
                }
                WebViewClientArgs.defaultMode
            }
        }
    }
    override fun lookup(hostname: String): List<InetAddress> = DnsResolution.resolve(hostname)
    override fun apply(obj: Any?): Any? = when (kind) {
        // Kind 18 only casts, so an object of the wrong type throws ClassCastException.
        18 -> obj as MediaEntry
        19 -> {
            obj as Bundle
            val text = obj.getCharSequence(SpannedTextState.FIELD_TEXT).let { charSequence ->
                if (charSequence != null) {
                    // Without a span list the stored text is returned as it is, not wrapped in a
                    // SpannableString.
                    val spanList = obj.getParcelableArrayList<Bundle>(SpannedTextState.FIELD_SPANS)
                    if (spanList != null) {
                        // Spans are applied in list order, each with its saved flags.
                        val spannable = SpannableString.valueOf(charSequence)
                        for (item in spanList) {
                            val start = item.getInt(SpanCodec.FIELD_START)
                            val end = item.getInt(SpanCodec.FIELD_END)
                            val flags = item.getInt(SpanCodec.FIELD_FLAGS)
                            // A missing type reads as -1 and, like any code other than 1–3, drops
                            // the span without an error.
                            val spanType = item.getInt(SpanCodec.FIELD_TYPE, -1)
                            val data = item.getBundle(SpanCodec.FIELD_DATA)
                            // Codes 1, 2 and 3 must match the ones kind 20 passes to spanToBundle.
                            // Types 1 and 2 need the data bundle (and type 1 its URL string) and
                            // throw if it is absent; type 3 carries no data.
                            val parsedSpan = when (spanType) {
                                1 -> UrlSpanData(data!!.getString(UrlSpanData.FIELD_URL)!!, data.getInt(UrlSpanData.FIELD_MODE))
                                2 -> ForegroundSpanData(data!!.getInt(ForegroundSpanData.FIELD_COLOR), data.getInt(ForegroundSpanData.FIELD_STYLE), data.getInt(ForegroundSpanData.FIELD_POSITION))
                                3 -> StyleSpanMarker()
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
            val alignment = obj.getSerializable(SpannedTextState.FIELD_ALIGNMENT) as Layout.Alignment?
            val alignment2 = obj.getSerializable(SpannedTextState.FIELD_SECONDARY_ALIGNMENT) as Layout.Alignment?
            val bitmap = obj.getParcelable<Bitmap>(SpannedTextState.FIELD_BITMAP) ?: obj.getByteArray(SpannedTextState.FIELD_BITMAP_BYTES)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // Multiplier and extra are read only as a pair. If either key is missing, both fall
            // back to their sentinels (-Float.MAX_VALUE and Int.MIN_VALUE), so a half-written pair
            // counts as unset.
            val lineSpacingMultiplier = if (obj.containsKey(SpannedTextState.FIELD_LINE_SPACING_MULTIPLIER) && obj.containsKey(SpannedTextState.FIELD_LINE_SPACING_EXTRA)) {
                obj.getFloat(SpannedTextState.FIELD_LINE_SPACING_MULTIPLIER)
            } else -3.4028235E38f
            val lineSpacingExtra = if (obj.containsKey(SpannedTextState.FIELD_LINE_SPACING_MULTIPLIER) && obj.containsKey(SpannedTextState.FIELD_LINE_SPACING_EXTRA)) obj.getInt(SpannedTextState.FIELD_LINE_SPACING_EXTRA) else Int.MIN_VALUE
            // Int.MIN_VALUE here, and -3.4028235E38f (-Float.MAX_VALUE) in the float fields, stand
            // for an absent value. Kind 20 writes these sentinels back as they are, so unset
            // fields survive a round trip.
            val backgroundColor = if (obj.containsKey(SpannedTextState.FIELD_BACKGROUND_COLOR)) obj.getInt(SpannedTextState.FIELD_BACKGROUND_COLOR) else Int.MIN_VALUE
            val backgroundCornerRadius = if (obj.containsKey(SpannedTextState.FIELD_BACKGROUND_CORNER_RADIUS)) obj.getFloat(SpannedTextState.FIELD_BACKGROUND_CORNER_RADIUS) else -3.4028235E38f
            val backgroundPadding = if (obj.containsKey(SpannedTextState.FIELD_BACKGROUND_PADDING)) obj.getInt(SpannedTextState.FIELD_BACKGROUND_PADDING) else Int.MIN_VALUE
            // Translation uses the same pairing, with Y a float and Z an int. Both drop to
            // sentinels unless both keys exist.
            val translationY = if (obj.containsKey(SpannedTextState.FIELD_TRANSLATION_Y) && obj.containsKey(SpannedTextState.FIELD_TRANSLATION_Z)) {
                obj.getFloat(SpannedTextState.FIELD_TRANSLATION_Y)
            } else -3.4028235E38f
            val translationZ = if (obj.containsKey(SpannedTextState.FIELD_TRANSLATION_Y) && obj.containsKey(SpannedTextState.FIELD_TRANSLATION_Z)) {
                obj.getInt(SpannedTextState.FIELD_TRANSLATION_Z)
            } else Int.MIN_VALUE
            val textSize = if (obj.containsKey(SpannedTextState.FIELD_TEXT_SIZE)) obj.getFloat(SpannedTextState.FIELD_TEXT_SIZE) else -3.4028235E38f
            val letterSpacing = if (obj.containsKey(SpannedTextState.FIELD_LETTER_SPACING)) obj.getFloat(SpannedTextState.FIELD_LETTER_SPACING) else -3.4028235E38f
            val hasTextColor = obj.containsKey(SpannedTextState.FIELD_TEXT_COLOR)
            // A missing text colour defaults to Color.BLACK rather than a sentinel.
            val textColor = if (hasTextColor) obj.getInt(SpannedTextState.FIELD_TEXT_COLOR) else Color.BLACK
            // Only honoured when a text colour was stored as well
            val strokeVisible = obj.getBoolean(SpannedTextState.FIELD_STROKE_VISIBLE, false) && hasTextColor
            val borderColor = if (obj.containsKey(SpannedTextState.FIELD_BORDER_COLOR)) obj.getInt(SpannedTextState.FIELD_BORDER_COLOR) else Int.MIN_VALUE
            // A missing border width defaults to 0f, not a sentinel.
            val borderWidthPx = if (obj.containsKey(SpannedTextState.FIELD_BORDER_WIDTH)) obj.getFloat(SpannedTextState.FIELD_BORDER_WIDTH) else 0f
            SpannedTextState(text, alignment, alignment2, bitmap, lineSpacingMultiplier, lineSpacingExtra, backgroundColor, backgroundCornerRadius, backgroundPadding, translationZ, translationY, textSize, letterSpacing, strokeVisible, textColor, borderColor, borderWidthPx)
        }
        // This is the inverse of kind 19. It writes every scalar field unconditionally, so a
        // bundle from here always carries both keys of each pair that kind 19 checks.
        20 -> {
            obj as SpannedTextState
            val bitmap = obj.bitmap
            val bundle = Bundle()
            val text = obj.text
            if (text != null) {
                bundle.putCharSequence(SpannedTextState.FIELD_TEXT, text)
                if (text is Spanned) {
                    SpanCodec.FIELD_START
                    val spans = ArrayList<Bundle>()
                    // URL, foreground and marker spans are written in that order, grouped by type
                    // rather than by position in the text.
                    for (span in text.getSpans(0, text.length, UrlSpanData::class.java)) {
                        val spanData = Bundle()
                        spanData.putString(UrlSpanData.FIELD_URL, span.url)
                        spanData.putInt(UrlSpanData.FIELD_MODE, span.mode)
                        spans.add(SpanCodec.spanToBundle(text, span, 1, spanData))
                    }
                    for (span in text.getSpans(0, text.length, ForegroundSpanData::class.java)) {
                        val spanData = Bundle()
                        spanData.putInt(ForegroundSpanData.FIELD_COLOR, span.color)
                        spanData.putInt(ForegroundSpanData.FIELD_STYLE, span.style)
                        spanData.putInt(ForegroundSpanData.FIELD_POSITION, span.position)
                        spans.add(SpanCodec.spanToBundle(text, span, 2, spanData))
                    }
                    for (span in text.getSpans(0, text.length, StyleSpanMarker::class.java)) {
                        spans.add(SpanCodec.spanToBundle(text, span, 3, null))
                    }
                    // The list is left out when no span of the three handled types exists; spans
                    // of other classes are never written.
                    if (spans.isNotEmpty()) {
                        bundle.putParcelableArrayList(SpannedTextState.FIELD_SPANS, spans)
                    }
                }
            }
            bundle.putSerializable(SpannedTextState.FIELD_ALIGNMENT, obj.alignment)
            bundle.putSerializable(SpannedTextState.FIELD_SECONDARY_ALIGNMENT, obj.secondaryAlignment)
            bundle.putFloat(SpannedTextState.FIELD_LINE_SPACING_MULTIPLIER, obj.lineSpacingMultiplier)
            bundle.putInt(SpannedTextState.FIELD_LINE_SPACING_EXTRA, obj.lineSpacingExtra)
            bundle.putInt(SpannedTextState.FIELD_BACKGROUND_COLOR, obj.backgroundColor)
            bundle.putFloat(SpannedTextState.FIELD_BACKGROUND_CORNER_RADIUS, obj.backgroundCornerRadius)
            bundle.putInt(SpannedTextState.FIELD_BACKGROUND_PADDING, obj.backgroundPadding)
            bundle.putInt(SpannedTextState.FIELD_TRANSLATION_Z, obj.translationZ)
            bundle.putFloat(SpannedTextState.FIELD_TRANSLATION_Y, obj.translationY)
            bundle.putFloat(SpannedTextState.FIELD_TEXT_SIZE, obj.textSize)
            bundle.putFloat(SpannedTextState.FIELD_LETTER_SPACING, obj.letterSpacing)
            bundle.putBoolean(SpannedTextState.FIELD_STROKE_VISIBLE, obj.strokeVisible)
            bundle.putInt(SpannedTextState.FIELD_TEXT_COLOR, obj.textColor)
            bundle.putInt(SpannedTextState.FIELD_BORDER_COLOR, obj.borderColor)
            bundle.putFloat(SpannedTextState.FIELD_BORDER_WIDTH, obj.borderWidth)
            // The bitmap goes out only as PNG bytes, never parcelled. PNG is lossless, so the
            // quality argument 0 is ignored, and StateChecks.check receives the result of
            // compress.
            if (bitmap != null) {
                val byteArrayOutputStream = ByteArrayOutputStream()
                StateChecks.check(bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream))
                bundle.putByteArray(SpannedTextState.FIELD_BITMAP_BYTES, byteArrayOutputStream.toByteArray())
            }
            bundle
        }
        else -> {
            // The value compared below is Long.MIN_VALUE + 1; every other value, negatives
            // included, passes through unchanged.
            val timestamp = (obj as TimelineChunk).timestamp
            // An unset time is reported as 0
            if (timestamp == -9223372036854775807L) 0L else timestamp
        }
    }
}
