/*
 * Each instance plays one role chosen by `variant` and keeps that role's state in four untyped
 * slots, `first` to `fourth`. Each constructor sets the tag and fills the slots, and each method
 * casts the slots back to the types its role stored, so a method may only be called on an instance
 * built by that role's constructor. The roles shown are a Flutter gallery saver, Flutter channel
 * plumbing, Kotlin metadata annotation visitors and class lookups, a PGS subtitle parser, a DASH
 * base-URL selector, a media event forwarder, an action-mode adapter, a speech translation
 * listener, a watch file cleanup callback, a run-once initializer and an accessibility span
 * builder. For the gallery saver, `onMethodCall` queues work on a single background thread, the
 * save methods copy into MediaStore or public folders, and every reply is posted back through the
 * main-thread handler.
 */
package gallery.saver

import app.glass.WallpaperUploadTask as CleanupCompletion
import app.glass.GlassSdkPlugin
import app.speech.ResultHandler as PendingWallpaper
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log
import android.util.Pair
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.webkit.MimeTypeMap
import com.jieli.jl_fatfs.model.FatFile
import com.jieli.jl_rcsp.impl.WatchOpImpl
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError
import com.getkeepsafe.relinker.ApkLibraryInstaller
import com.getkeepsafe.relinker.ReLinker
import io.flutter.view.AccessibilityBridge
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import ai.obdanix.live.SegmentResult
import ai.obdanix.protocol.AudioChunk2
import ai.obdanix.protocol.AudioSequence
import ai.obdanix.protocol.TranslationResult
import app.translate.session.ActiveRequest
import app.translate.session.RecognizedSegment
import app.translate.session.SpeechTranslator
import sdk.api.SynthesisListener
import com.tekartik.sqflite.operation.OperationResult
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.NotFoundClasses
import kotlin.reflect.jvm.internal.impl.descriptors.PackageFragmentDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
import kotlin.reflect.jvm.internal.impl.descriptors.ValueParameterDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.impl.EmptyPackageFragmentDescriptor
import kotlin.reflect.jvm.internal.impl.incremental.components.NoLookupLocation
import kotlin.reflect.jvm.internal.impl.load.java.components.DescriptorResolverUtils
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.load.kotlin.MemberSignature
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.NameResolver
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.scopes.DescriptorKindFilter
import kotlin.reflect.jvm.internal.impl.resolve.constants.AnnotationValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.ClassLiteralValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.ConstantValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.EnumValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.KClassValue
import kotlin.reflect.jvm.internal.impl.resolve.constants.TypedArrayValue
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.ClassData
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.ClassDataFinder
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.descriptors.DeserializedClassDescriptor
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.NameResolverUtilKt
import kotlin.reflect.jvm.internal.impl.storage.MemoizedFunctionToNotNull
import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.appcompat.view.menu.MenuItemWrapperICS
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.collection.ArrayMap
import androidx.collection.LongSparseArray
import androidx.collection.SimpleArrayMap
import androidx.core.internal.view.SupportMenu
import androidx.core.internal.view.SupportMenuItem
import androidx.media3.exoplayer.dash.manifest.BaseUrl
import androidx.media3.exoplayer.source.TrackGroupArray
import com.google.common.collect.Iterables
import androidx.media3.common.text.Cue
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.Util
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec

/*
 * Shared holder: `variant` selects the role an instance plays, and the four
 * slots hold that role's state.
 */
class GallerySaverHandler : KotlinJvmBinaryClass.MethodAnnotationVisitor, KotlinJvmBinaryClass.AnnotationArgumentVisitor,
    KotlinJvmBinaryClass.AnnotationArrayArgumentVisitor, ClassDataFinder, SubtitleParser, MethodChannel.MethodCallHandler, OnWatchOpCallback<Any?>, OperationResult, androidx.appcompat.view.ActionMode.Callback, MediaSourceEventListener,
    DrmSessionEventListener, SynthesisListener {
    /**
     * Role tag set by every constructor; `visitEnd` branches on it (0 for member annotations, 1
     * for nested annotations, anything else for array arguments), and the variant-only constructor
     * also uses it to pick which collections to create.
     */
    @JvmField
    var variant: Int = 0

    /**
     * First slot; for example the Activity in the saver role, the messenger in channel roles, the
     * delegate visitor in variant 1, or the value stored by `success`.
     */
    @JvmField
    var first: Any? = null

    /**
     * Second slot; for example the main-thread Handler in the saver role, the channel name in
     * channel roles, or the element list that annotation visitors append to.
     */
    @JvmField
    var second: Any? = null

    /**
     * Third slot; for example the save executor, the channel codec, or the Context for action-mode
     * wrappers.
     */
    @JvmField
    var third: Any? = null

    /**
     * Fourth slot; for example the lazy album name, the optional task queue, the ReLinker logger
     * or the reused Inflater, depending on the role.
     */
    @JvmField
    var fourth: Any? = null

    /**
     * Sets only the role tag and leaves all four slots null, so a role built this way must fill
     * its slots before any method reads them.
     */
    constructor(variant: Int, flag: Boolean) {
        this.variant = variant
    }

    /**
     * General constructor that stores the slots in order; the (messenger, name) constructor goes
     * through it with the standard codec, a null task queue and tag 25.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, variant: Int) {
        this.variant = variant
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Translation listener role (22): `onSynthesisStart`, `onAudio` and `onError` read the active
     * request from first, the segment from second, the translation from third and the translator
     * from fourth.
     */
    constructor(key: TranslationResult, state: ActiveRequest, request: RecognizedSegment, dispatcher: SpeechTranslator) {
        variant = 22
        fourth = dispatcher
        first = state
        second = request
        third = key
    }

    /**
     * Gallery saver role (8): `postError` and the success paths post through the Handler in
     * second, so Flutter results are delivered on the main looper even though the copying runs on
     * the executor.
     */
    constructor(activity: Activity) {
        variant = 8
        first = activity
        second = Handler(Looper.getMainLooper())
        // A single-thread executor runs save tasks one at a time, in the order the method calls
        // arrived.
        third = Executors.newSingleThreadExecutor()
        // The album folder under Pictures/Movies/Recordings: the app's label.
        fourth = lazy { activity.applicationInfo.loadLabel(activity.packageManager).toString() }
    }

    /**
     * Role 17: `classDescriptor` reads the memoized class lookup in fourth, and third memoizes one
     * empty package fragment per FqName, so repeated requests for a name get the same fragment
     * object.
     */
    constructor(storageManager: StorageManager, module: ModuleDescriptor) {
        variant = 17
        first = storageManager
        second = module
        third = storageManager.createMemoizedFunction<FqName, PackageFragmentDescriptor> { fqName ->
            EmptyPackageFragmentDescriptor(module, fqName)
        }
        // A stand-in descriptor for each class that can't be found, as kotlin-reflect makes it.
        fourth = storageManager.createMemoizedFunction<ClassRequest, ClassDescriptor> { request ->
            NotFoundClasses(storageManager, module).getClass(request.classId, request.typeParametersCount)
        }
    }

    /**
     * Role 6: `findClassData` serves class protos from the map built here, using the name
     * resolver, metadata version and source lookup kept in the first three slots.
     */
    constructor(proto: ProtoBuf.PackageFragment, nameResolver: NameResolver, metadataVersion: BinaryVersion, classSource: (ClassId) -> SourceElement) {
        variant = 6
        first = nameResolver
        second = metadataVersion
        third = classSource
        // Class protos keyed by their class id.
        fourth = proto.class_List.associateBy { NameResolverUtilKt.getClassId(nameResolver, (it as ProtoBuf.Class).fqName) }
    }

    /**
     * Role 5: the unbounded channel in third holds queued messages, and the hook below drains it
     * when the scope's Job completes.
     */
    constructor(scope: CoroutineScope, onComplete: (Throwable?) -> Unit, onUndeliveredElement: (Any?, Throwable?) -> Unit) {
        variant = 5
        first = scope
        second = onUndeliveredElement
        third = Channel<Any?>(Channel.UNLIMITED)
        fourth = AtomicInteger(0)
        // A scope whose context has no Job gives null here, and then no completion hook is
        // installed.
        val job = scope.coroutineContext[Job]
        // When the scope ends: report it, close the queue and hand back every message left in it.
        job?.invokeOnCompletion { ex ->
            onComplete(ex)
            // Closing first stops new sends; elements already buffered can still be received, so
            // the loop below hands each leftover message to `onUndeliveredElement` with the same
            // cause.
            val messageQueue = third as Channel<Any?>
            messageQueue.close(ex)
            while (true) {
                // After close, `tryReceive` fails once the buffer is empty, `getOrNull` turns that
                // failure into null, and the loop ends.
                val message = messageQueue.tryReceive().getOrNull() ?: break
                onUndeliveredElement(message, ex)
            }
        }
    }

    /**
     * The variant alone selects the setup: 7 builds the PGS parser buffers, 14 the base-URL
     * selector maps, 18 four empty collections, and any other value the native library loading set
     * with a null logger in fourth.
     */
    constructor(variant: Int) {
        this.variant = variant
        when (variant) {
            // PGS parser: first holds the raw sample, second the inflated copy, and third the
            // per-sample cue state; the Inflater in fourth is created on first use in `parse`.
            7 -> {
                first = ParsableByteArray()
                second = ParsableByteArray()
                third = PgsCueBuilder()
            }
            // Base-URL selector: first maps excluded service locations and second excluded
            // priorities to expiry times, third remembers the pick per priority group, and fourth
            // supplies the weighted random choice.
            14 -> {
                val random = Random()
                third = HashMap<Any?, Any?>()
                fourth = random
                first = HashMap<Any?, Any?>()
                second = HashMap<Any?, Any?>()
            }
            18 -> {
                first = ArrayMap<Any?, Any?>(0)
                second = SparseArray<Any?>()
                third = LongSparseArray<Any?>()
                fourth = ArrayMap<Any?, Any?>(0)
            }
            else -> {
                val libraryLoader = SystemLibraryLoader()
                val libraryFinder = ApkLibraryInstaller()
                first = HashSet<Any?>()
                second = libraryLoader
                third = libraryFinder
            }
        }
    }

    /**
     * Channel role 25 with the standard method codec and no task queue, so handler registration
     * uses the messenger's default thread.
     */
    constructor(messenger: BinaryMessenger, name: String) : this(messenger, name, StandardMethodCodec.INSTANCE, null, 25)

    /**
     * Member annotation role (0): third and fourth both hold the loader, first the member
     * signature, and second gathers annotations that `visitEnd` stores under the signature only
     * when at least one was found.
     */
    constructor(loader: MemberAnnotations, signature: MemberSignature) {
        variant = 0
        fourth = loader
        third = loader
        first = signature
        second = ArrayList<Any?>()
    }

    /**
     * Action-mode adapter role (16): second caches wrapped action modes and fourth caches wrapped
     * menus, so each platform callback receives the same wrapper objects for the same mode or
     * menu.
     */
    constructor(context: Context, callback: ActionMode.Callback) {
        variant = 16
        third = context
        first = callback
        second = ArrayList<Any?>()
        fourth = SimpleArrayMap<Any?, Any?>(0)
    }

    /**
     * Array argument role (2): second collects element values, and `visitEnd` turns them into one
     * typed array argument named by third on the visitor in fourth.
     */
    constructor(loader: AnnotationLoading, name: Name?, visitor: AnnotationArguments) {
        variant = 2
        first = loader
        third = name
        fourth = visitor
        second = ArrayList<Any?>()
    }

    /**
     * Nested annotation role (1): first and third are the same delegate, `elements` is the list
     * the loader fills with the resulting descriptor, and fourth is the array visitor that
     * receives the finished AnnotationValue.
     */
    constructor(visitor: KotlinJvmBinaryClass.AnnotationArgumentVisitor, parent: GallerySaverHandler, elements: ArrayList<Any?>) {
        variant = 1
        third = visitor
        fourth = parent
        second = elements
        first = visitor
    }

    /**
     * Media event forwarder role (19): both dispatchers start at window 0 with no period, and
     * `updateDispatchers` replaces them once an event maps to a different window or period.
     */
    constructor(source: ChildMediaSource, id: Any?) {
        variant = 19
        fourth = source
        second = source.createEventDispatcher(0, null)
        third = source.createDrmEventDispatcher(0, null)
        first = id
    }

    /**
     * Enum entry role (9): first maps entry names to protos, second memoizes the entry class per
     * name, and third lazily gathers the member names an entry can have.
     */
    constructor(owner: DeserializedClassDescriptor) {
        variant = 9
        fourth = owner
        // Enum entry protos keyed by their name.
        first = owner.classProto.enumEntryList.associateBy { NameResolverUtilKt.getName(owner.c.nameResolver, (it as ProtoBuf.EnumEntry).name) }
        val enumOwner = fourth as DeserializedClassDescriptor
        // The enum entry class of a name, as the owner's inner-classes scope gives it.
        second = enumOwner.c.components.storageManager.createMemoizedFunctionWithNullableValues<Name, ClassDescriptor> { name ->
            if ((first as Map<*, *>).containsKey(name)) {
                enumOwner.unsubstitutedInnerClassesScope.getContributedClassifier(name, NoLookupLocation.FROM_REFLECTION) as ClassDescriptor?
            } else {
                null
            }
        }
        val storageManager = (fourth as DeserializedClassDescriptor).c.components.storageManager
        // The names of the functions and properties an enum entry has: the supertypes' and the enum's own.
        third = storageManager.createLazyValue {
            val names = HashSet<Name>()
            // Function and property names come from every member of each supertype's scope, with
            // no kind restriction on the filter.
            for (supertype in enumOwner.typeConstructor.supertypes) {
                for (descriptor in supertype.memberScope.getContributedDescriptors(DescriptorKindFilter.ALL) { true }) {
                    if (descriptor is SimpleFunctionDescriptor || descriptor is PropertyDescriptor) {
                        names.add(descriptor.name)
                    }
                }
            }
            // Names from the enum's own function and property protos are added, and the HashSet
            // merges duplicates with the supertype names.
            enumOwner.classProto.functionList.mapTo(names) { NameResolverUtilKt.getName(enumOwner.c.nameResolver, it.name) }
            enumOwner.classProto.propertyList.mapTo(names) { NameResolverUtilKt.getName(enumOwner.c.nameResolver, it.name) }
            names
        }
    }

    /**
     * Run-once role (4): first is the lock, second marks completion, and third keeps its own copy
     * of the task list, so later changes to the caller's list are not seen.
     */
    constructor(store: InitializingStore, initTasks: List<*>) {
        variant = 4
        fourth = store
        first = Mutex()
        val completed = CompletableDeferred<Unit>()
        second = completed
        third = initTasks.toList()
    }

    /**
     * Accessibility text role (23): note the slot order, with the URL in fourth and the locale tag
     * in third, as `toSpannableString` reads them.
     */
    constructor(text: String?, attributes: List<AccessibilityBridge.StringAttribute>?, url: String?, locale: String?) {
        variant = 23
        first = text
        second = attributes
        fourth = url
        third = locale
    }

    /**
     * Role 20: third and fourth are new arrays as long as the track group, with every flag false.
     */
    constructor(group: TrackGroupArray, flags: BooleanArray) {
        variant = 20
        first = group
        second = flags
        val size = group.length
        third = BooleanArray(size)
        fourth = BooleanArray(size)
    }

    /**
     * Variant 1 forwards every argument callback unchanged to the delegate in first; only
     * `visitEnd` adds its own step.
     */
    override fun visitEnum(name: Name?, enumClassId: ClassId, enumEntryName: Name) {
        (first as KotlinJvmBinaryClass.AnnotationArgumentVisitor).visitEnum(name, enumClassId, enumEntryName)
    }

    /**
     * The mode wrapper comes from the cache in `getActionModeWrapper`, while the menu item is
     * wrapped anew on each click.
     */
    override fun onActionItemClicked(mode: androidx.appcompat.view.ActionMode, item: MenuItem): Boolean {
        return (first as ActionMode.Callback).onActionItemClicked(
            getActionModeWrapper(mode),
            MenuItemWrapperICS(third as Context, item as SupportMenuItem)
        )
    }

    /**
     * Builds a ClassRequest from the id and type-parameter counts and passes it to the memoized
     * function stored by the (storageManager, module) constructor.
     */
    fun classDescriptor(classId: ClassId, typeParametersCount: List<Int>): ClassDescriptor {
        return (fourth as MemoizedFunctionToNotNull<ClassRequest, ClassDescriptor>).invoke(ClassRequest(classId, typeParametersCount))
    }

    /**
     * `mapLibraryName` adds the platform's prefix and suffix (for example "libflutter.so" on
     * Android), and `getDir` creates the private "lib" directory when it is missing.
     */
    fun flutterLibraryFile(context: Context): File {
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", 0), libraryName)
    }

    /**
     * A nested annotation inside an array: the loader fills `elements`, and the variant-1 wrapper
     * returned here adds the result to this visitor's list in its `visitEnd`.
     */
    override fun visitAnnotation(classId: ClassId): KotlinJvmBinaryClass.AnnotationArgumentVisitor {
        val elements = ArrayList<Any?>()
        val visitor = (first as AnnotationLoading).loadAnnotation(classId, SourceElement.NO_SOURCE, elements)
        return GallerySaverHandler(visitor, this, elements)
    }

    /**
     * Header audio for a request that has already been terminated is dropped without reaching the
     * callback.
     */
    override fun onSynthesisStart(header: AudioChunk2) {
        val state = first as ActiveRequest
        if (state.terminated.get()) {
            return
        }
        state.callback.onTranslationUpdate((second as RecognizedSegment).sequence, header)
    }

    /**
     * Each media event follows the same pattern: the window and period are mapped to the parent
     * first, the event is dropped when the period cannot be mapped, and media times are translated
     * before dispatch.
     */
    override fun onLoadStarted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        if (updateDispatchers(windowIndex, mediaPeriodId)) {
            (second as MediaSourceEventListener.EventDispatcher).loadStarted(loadEventInfo, adjustMediaLoadData(mediaLoadData, mediaPeriodId))
        }
    }

    /**
     * A null callback sends the call fire-and-forget; otherwise the reply envelope is decoded with
     * the same codec that encoded the call.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: MethodChannel.Result?) {
        val codec = third as MethodCodec
        (first as BinaryMessenger).send(
            second as String,
            codec.encodeMethodCall(MethodCall(method, arguments)),
            if (callback == null) null else BinaryMessenger.BinaryReply { reply ->
                if (reply == null) {
                    // No reply bytes means no handler on the Dart side implemented the method;
                    // `incomingMethodCallHandler` produces the same null reply for
                    // `notImplemented`.
                    callback.notImplemented()
                    return@BinaryReply
                }
                try {
                    // `decodeEnvelope` throws FlutterException for an error envelope, and its
                    // code, message and details are handed to `callback.error`.
                    callback.success(codec.decodeEnvelope(reply))
                } catch (e: FlutterException) {
                    callback.error(e.code, e.message, e.details)
                }
            }
        )
    }

    override fun getCueReplacementBehavior(): Int {
        return 2
    }

    /**
     * Walks the parent chain held in first: true when this scope's descriptor in second equals the
     * argument or any ancestor holds it, false once the chain runs out.
     */
    fun containsDescriptor(descriptor: DeclarationDescriptor): Boolean {
        if (second != descriptor) {
            val parent = first as GallerySaverHandler?
            if (parent == null || !parent.containsDescriptor(descriptor)) {
                return false
            }
        }
        return true
    }

    /**
     * Formatting with Locale.US keeps numbers in the message independent of the device locale; the
     * format runs even when no logger is set.
     */
    fun log(format: String, vararg args: Any?) {
        val message = String.format(Locale.US, format, *args)
        val logger = fourth as ReLinker.Logger?
        if (logger != null) {
            logger.log(message)
        }
    }

    /**
     * Returns false to drop an event whose child period has no parent period. Otherwise the
     * dispatchers are rebuilt only when the mapped window index or period differs from the ones
     * they already carry, so events for the same period reuse them.
     */
    fun updateDispatchers(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?): Boolean {
        val id = first
        val source = fourth as ChildMediaSource
        val childPeriodId: MediaSource.MediaPeriodId?
        if (mediaPeriodId != null) {
            childPeriodId = source.getMediaPeriodIdForChildMediaPeriodId(id, mediaPeriodId)
            if (childPeriodId == null) {
                return false
            }
        } else {
            childPeriodId = null
        }
        val childWindowIndex = source.getWindowIndexForChildWindowIndex(id, windowIndex)
        val mediaSourceDispatcher = second as MediaSourceEventListener.EventDispatcher
        if (mediaSourceDispatcher.windowIndex != childWindowIndex || !Util.areEqual(mediaSourceDispatcher.mediaPeriodId, childPeriodId)) {
            second = source.createEventDispatcher(childWindowIndex, childPeriodId)
        }
        val drmDispatcher = third as DrmSessionEventListener.EventDispatcher
        if (drmDispatcher.windowIndex != childWindowIndex || !Util.areEqual(drmDispatcher.mediaPeriodId, childPeriodId)) {
            third = source.createDrmEventDispatcher(childWindowIndex, childPeriodId)
        }
        return true
    }

    /**
     * Start and end media times are both mapped through the parent; when neither changes, the same
     * MediaLoadData object is returned instead of a copy.
     */
    fun adjustMediaLoadData(mediaLoadData: MediaLoadData, mediaPeriodId: MediaSource.MediaPeriodId?): MediaLoadData {
        val source = fourth as ChildMediaSource
        val id = first
        val startTime = mediaLoadData.mediaStartTimeMs
        val adjustedStart = source.getMediaTimeForChildMediaTime(id, startTime, mediaPeriodId)
        val endTime = mediaLoadData.mediaEndTimeMs
        val adjustedEnd = source.getMediaTimeForChildMediaTime(id, endTime, mediaPeriodId)
        if (adjustedStart == startTime && adjustedEnd == endTime) {
            return mediaLoadData
        }
        return MediaLoadData(
            mediaLoadData.dataType, mediaLoadData.trackType, mediaLoadData.trackFormat,
            mediaLoadData.trackSelectionReason, mediaLoadData.trackSelectionData, adjustedStart, adjustedEnd
        )
    }

    /**
     * Arguments are checked on the calling thread, and valid saves are queued on the single-thread
     * executor, which replies later through the main-thread handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val folderName = fourth as Lazy<*>
        val executor = third as ExecutorService
        val method = call.method
        // A null method name, like any unknown name, falls through to `notImplemented`.
        if (method != null) {
            when (method) {
                "saveAudio" -> {
                    val path: String? = call.argument("path")
                    Log.d("GallerySaver", "saveAudio path: " + path)
                    // saveAudio rejects both null and empty paths, while saveImage and saveVideo
                    // below reject only null.
                    if (path != null && path.length != 0) {
                        // From API 29 audio goes to the Recordings collection, before that to
                        // Download; for an app labelled "Voice" the folders are "Recordings/Voice"
                        // and "Download/Voice".
                        val subFolder = if (Build.VERSION.SDK_INT >= 29) {
                            "Recordings/" + (folderName.value as String)
                        } else {
                            "Download/" + (folderName.value as String)
                        }
                        executor.execute(SaveAudioTask(this, path, result, subFolder))
                        return
                    }
                    result.error("INVALID_ARGUMENT", "path is required", null)
                    return
                }
                "saveImage" -> {
                    val path: String? = call.argument("path")
                    if (path == null) {
                        result.error("INVALID_ARGUMENT", "path is required", null)
                        return
                    }
                    executor.execute(SaveMediaTask(this, path, result, 0))
                    return
                }
                "saveVideo" -> {
                    val path: String? = call.argument("path")
                    if (path == null) {
                        result.error("INVALID_ARGUMENT", "path is required", null)
                        return
                    }
                    executor.execute(SaveMediaTask(this, path, result, 1))
                    return
                }
                "getAndroidSdkInt" -> {
                    // Replies synchronously with the device API level, with no background work.
                    result.success(Build.VERSION.SDK_INT)
                    return
                }
                else -> {
                }
            }
        }
        result.notImplemented()
    }

    // Runs the init tasks once, under the lock, unless initialization already completed.
    suspend fun runInitOnce() {
        if ((second as CompletableDeferred<Unit>).isCompleted) {
            return
        }
        val mutex = first as Mutex
        mutex.lock()
        try {
            if (!(second as CompletableDeferred<Unit>).isCompleted) {
                runInitTasks()
                (second as CompletableDeferred<Unit>).complete(Unit)
            }
        } finally {
            mutex.unlock(null)
        }
    }

    /**
     * Pre-API-29 save: the first path segment chooses a public directory and the rest becomes a
     * subfolder; if that copy fails, it copies into the app's own media directory under the full
     * relative path. On success the media scan callback replies to `result`, so this method posts
     * nothing itself.
     */
    fun saveLegacy(file: File, result: MethodChannel.Result, relativePath: String, mimeType: String) {
        // Splitting with limit 2 keeps deeper levels together: "Download/Voice/Clips" gives root
        // "Download" and subfolder "Voice/Clips".
        val parts = relativePath.split('/', limit = 2)
        var rootFolder = parts.firstOrNull()
        var subFolder = ""
        if (rootFolder == null) {
            rootFolder = ""
        }
        val rest = parts.getOrNull(1)
        if (rest != null) {
            subFolder = rest
        }
        // Both "Download" and "Downloads" map to the Downloads directory, and any other root, such
        // as "Recordings", lands under Documents.
        val directoryType = when (rootFolder) {
            "Movies" -> Environment.DIRECTORY_MOVIES
            "Downloads" -> Environment.DIRECTORY_DOWNLOADS
            "Pictures" -> Environment.DIRECTORY_PICTURES
            "Music" -> Environment.DIRECTORY_MUSIC
            "Download" -> Environment.DIRECTORY_DOWNLOADS
            else -> Environment.DIRECTORY_DOCUMENTS
        }
        var targetDirectory: File = Environment.getExternalStoragePublicDirectory(directoryType)
        // With no subfolder the file goes straight into the public directory.
        if (subFolder.length != 0) {
            targetDirectory = File(targetDirectory, subFolder)
        }
        if (!copyToDirectory(file, targetDirectory, mimeType, result)) {
            Log.w(
                "GallerySaver",
                "Falling back to app external media dir for " + file.name + ": " +
                    targetDirectory.absolutePath
            )
            val activity = first as Activity
            // `externalMediaDirs` can hold null entries for storage that is not available, so the
            // first non-null one is used; with none, the path is built under external storage's
            // Android/media.
            val mediaDirectory = activity.externalMediaDirs.firstOrNull { it != null }
            val appMediaDirectory = if (mediaDirectory != null) {
                File(mediaDirectory, activity.packageName)
            } else {
                File(Environment.getExternalStorageDirectory(), "Android/media/" + activity.packageName)
            }
            // Example: "Download/Voice" becomes <media dir>/<package>/Download/Voice in this
            // fallback.
            if (copyToDirectory(file, File(appMediaDirectory, relativePath), mimeType, result)) {
                return
            }
            // Reached when both copies return false, whatever the cause reported by
            // `copyToDirectory`.
            postError(result, "DIRECTORY_FAILED", "Failed to create media directory")
        }
    }

    /**
     * A class literal element in an array argument is stored as a KClassValue in the element list.
     */
    override fun visitClassLiteral(value: ClassLiteralValue) {
        (second as ArrayList<Any?>).add(KClassValue(value))
    }

    /**
     * API 29+ save: the row is inserted with is_pending=1 so it stays hidden while bytes are
     * written, then set to 0. Audio and video use their own collections; every other type, images
     * included, goes to the Files collection.
     */
    fun saveToMediaStore(file: File, result: MethodChannel.Result, relativePath: String, mimeType: String) {
        val contentResolver = (first as Activity).contentResolver
        val contentUri: Uri = if (mimeType.startsWith("audio/", false)) {
            MediaStore.Audio.Media.getContentUri("external_primary")
        } else if (mimeType.startsWith("video/", false)) {
            MediaStore.Video.Media.getContentUri("external_primary")
        } else {
            MediaStore.Files.getContentUri("external_primary")
        }
        val name = file.name
        // The title drops the extension: "clip.mp4" gives "clip" and a name without a dot stays
        // whole; ".nomedia" gives an empty base, so the title falls back to the full name.
        val baseName = name.substringBeforeLast('.', name)
        val title = if (baseName.length == 0) file.name else baseName
        val values = ContentValues()
        values.put("_display_name", file.name)
        values.put("title", title)
        values.put("mime_type", mimeType)
        values.put("relative_path", relativePath)
        values.put("is_pending", 1)
        val displayName = file.name
        val selectionArgs = arrayOf(relativePath, displayName)
        // Remove an earlier entry with the same path so the new file keeps its name.
        try {
            contentResolver.query(
                contentUri, arrayOf("_id"),
                "relative_path = ? AND _display_name = ?", selectionArgs, null
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndex("_id")
                // A missing _id column (index -1) skips the loop, and each matching row is deleted
                // by its id.
                while (idColumn != -1 && cursor.moveToNext()) {
                    val existingUri = ContentUris.withAppendedId(contentUri, cursor.getLong(idColumn))
                    contentResolver.delete(existingUri, null, null)
                }
            }
        } catch (e: Exception) {
            // Failure to delete an old entry is only logged; the insert still goes ahead.
            Log.w("GallerySaver", "Failed to delete existing MediaStore entry for " + relativePath + displayName, e)
        }
        val uri: Uri?
        try {
            uri = contentResolver.insert(contentUri, values)
        } catch (e: Exception) {
            Log.e("GallerySaver", "MediaStore insert failed for " + file.name, e)
            postError(result, "INSERT_FAILED", e.message)
            return
        }
        // The resolver can return null instead of throwing, and that case is reported with the
        // same INSERT_FAILED code.
        if (uri == null) {
            postError(result, "INSERT_FAILED", "Failed to insert into MediaStore")
            return
        }
        // Both streams are closed by `use` before the pending flag is cleared, so the row is
        // published only after the copy finished.
        try {
            FileInputStream(file).use { input ->
                val output = contentResolver.openOutputStream(uri)
                    ?: throw IOException("Failed to open MediaStore output stream")
                output.use { copyStream(input, it) }
            }
            val published = ContentValues()
            published.put("is_pending", 0)
            contentResolver.update(uri, published, null, null)
            (second as Handler).post { result.success(true) }
        } catch (e: Exception) {
            Log.e("GallerySaver", "MediaStore write failed for " + file.name, e)
            // A failed write deletes the pending row; `runCatching` keeps a failing delete from
            // replacing the original error that is reported next.
            runCatching { contentResolver.delete(uri, null, null) }
            postError(result, "SAVE_FAILED", e.message)
        }
    }

    /**
     * A plain element value becomes a constant created with this array's argument name in third.
     */
    override fun visit(value: Any?) {
        (second as ArrayList<Any?>).add((first as AnnotationLoading).createConstant(third as Name?, value))
    }

    /**
     * A missing file is reported at once; otherwise the MIME type comes from the extension or the
     * fallback, and the API level picks MediaStore or the legacy copy. Any exception thrown on the
     * way is reported as SAVE_FAILED, and every reply goes through the main-thread handler.
     */
    fun saveVideoAndAudio(path: String, result: MethodChannel.Result, subFolder: String, fallbackMimeType: String) {
        Log.d("GallerySaver", "saveVideoAndAudio: path=" + path + " subFolder=" + subFolder)
        try {
            val file = File(path)
            if (!file.exists()) {
                postError(result, "FILE_NOT_FOUND", "File does not exist")
                return
            }
            val mimeType = detectMimeType(path, fallbackMimeType)
            if (Build.VERSION.SDK_INT >= 29) {
                saveToMediaStore(file, result, subFolder, mimeType)
                return
            }
            saveLegacy(file, result, subFolder, mimeType)
        } catch (e: Exception) {
            Log.e("GallerySaver", "saveVideoAndAudio failed", e)
            postError(result, "SAVE_FAILED", e.message)
        }
    }

    /**
     * Chooses among the base URLs left after exclusions: zero or one candidate is returned
     * directly, otherwise the lowest priority group wins, and a group with several entries gets a
     * weighted random pick that is remembered for later calls.
     */
    fun selectBaseUrl(baseUrls: List<*>): BaseUrl? {
        val selectionsTaken = third as HashMap<Any?, Any?>
        val candidates = applyExclusions(baseUrls)
        // An empty list gives null and a single candidate is returned without sorting.
        if (candidates.size < 2) {
            return Iterables.getFirst(candidates, null) as BaseUrl?
        }
        // Lowest priority first, then by service location.
        Collections.sort(candidates) { a, b ->
            val compare = Integer.compare((a as BaseUrl).priority, (b as BaseUrl).priority)
            if (compare != 0) compare else a.serviceLocation.compareTo(b.serviceLocation)
        }
        // The loop collects (service location, weight) pairs for the lowest-priority group and
        // stops at the first higher priority; a group of one returns that URL at once.
        val priorityEntries = ArrayList<Any?>()
        var index = 0
        val lowestPriority = (candidates[0] as BaseUrl).priority
        var i = 0
        while (i < candidates.size) {
            val baseUrl = candidates[i] as BaseUrl
            if (lowestPriority == baseUrl.priority) {
                priorityEntries.add(Pair(baseUrl.serviceLocation, Integer.valueOf(baseUrl.weight)))
                i++
                continue
            }
            if (priorityEntries.size == 1) {
                return candidates[0] as BaseUrl
            }
            break
        }
        // The pair list is the cache key, so calls that see the same group with the same locations
        // and weights get the same URL back.
        val previous = selectionsTaken[priorityEntries] as BaseUrl?
        if (previous == null) {
            // Weighted random pick among the candidates sharing the lowest priority.
            val samePriority = candidates.subList(0, priorityEntries.size)
            var totalWeight = 0
            for (j in 0 until samePriority.size) {
                totalWeight += (samePriority[j] as BaseUrl).weight
            }
            // `nextInt` needs a positive bound, so the group's weights must add up to more than
            // zero.
            val randomWeight = (fourth as Random).nextInt(totalWeight)
            var weightSum = 0
            var selected: BaseUrl
            // Example: weights 1 and 3 give a total of 4; a draw of 0 is below the running sum 1
            // and picks the first, while draws 1 to 3 reach the sum 4 and pick the second, so the
            // second wins three times in four.
            while (true) {
                if (index >= samePriority.size) {
                    // Taken only if the running sum never exceeds the draw, in which case the last
                    // URL of the group is used.
                    selected = Iterables.getLast(samePriority) as BaseUrl
                    break
                }
                selected = samePriority[index] as BaseUrl
                weightSum += selected.weight
                if (randomWeight < weightSum) {
                    break
                }
                index++
            }
            selectionsTaken[priorityEntries] = selected
            return selected
        }
        return previous
    }

    /**
     * Message channel send: the message is encoded with the codec in third, and the reply bytes
     * are decoded with it only when a callback was given.
     */
    fun send(message: Any?, callback: BasicMessageChannel.Reply<Any?>?) {
        val codec = third as MessageCodec<Any?>
        (first as BinaryMessenger).send(
            second as String,
            codec.encodeMessage(message),
            if (callback == null) null else BinaryMessenger.BinaryReply { reply ->
                callback.reply(codec.decodeMessage(reply))
            }
        )
    }

    /**
     * Replies on the main looper through the Handler from the saver constructor, whatever thread
     * the save ran on.
     */
    fun postError(result: MethodChannel.Result, code: String, message: String?) {
        (second as Handler).post { result.error(code, message, null) }
    }

    /**
     * A null handler registers null and so removes the current one; a task queue in fourth selects
     * the overload that runs the handler on that queue.
     */
    fun setMessageHandler(handler: BasicMessageChannel.MessageHandler<Any?>?) {
        val name = second as String
        val messenger = first as BinaryMessenger
        val taskQueue = fourth as BinaryMessenger.TaskQueue?
        if (taskQueue != null) {
            messenger.setMessageHandler(name, if (handler != null) incomingMessageHandler(handler) else null, taskQueue)
            return
        }
        messenger.setMessageHandler(name, if (handler != null) incomingMessageHandler(handler) else null)
    }

    /**
     * Same registration as `setMessageHandler`, but incoming bytes are decoded as method calls and
     * answered with result envelopes.
     */
    fun setMethodCallHandler(handler: MethodChannel.MethodCallHandler?) {
        val name = second as String
        val messenger = first as BinaryMessenger
        val taskQueue = fourth as BinaryMessenger.TaskQueue?
        if (taskQueue != null) {
            messenger.setMessageHandler(name, if (handler != null) incomingMethodCallHandler(handler) else null, taskQueue)
            return
        }
        messenger.setMessageHandler(name, if (handler != null) incomingMethodCallHandler(handler) else null)
    }

    // Decodes each message with the channel's codec and encodes the handler's reply.
    fun incomingMessageHandler(handler: BasicMessageChannel.MessageHandler<Any?>) =
        BinaryMessenger.BinaryMessageHandler { message, reply ->
            val codec = third as MessageCodec<Any?>
            handler.onMessage(codec.decodeMessage(message)) { answer -> reply.reply(codec.encodeMessage(answer)) }
        }

    // Decodes each method call and answers it with a success or error envelope, or null when
    // the handler does not implement the method.
    fun incomingMethodCallHandler(handler: MethodChannel.MethodCallHandler) =
        BinaryMessenger.BinaryMessageHandler { message, reply ->
            val codec = third as MethodCodec
            // Each Result method sends exactly one reply: an encoded success value, an encoded
            // error, or null bytes for notImplemented.
            handler.onMethodCall(codec.decodeMethodCall(message), object : MethodChannel.Result {
                override fun success(result: Any?) {
                    reply.reply(codec.encodeSuccessEnvelope(result))
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
                }

                override fun notImplemented() {
                    reply.reply(null)
                }
            })
        }

    /**
     * Stores the reported value in first; `error` uses the other three slots, so this result role
     * keeps both outcomes side by side.
     */
    override fun success(value: Any?) {
        first = value
    }

    /**
     * Returns false, without replying, when the directory cannot be created, an existing file
     * cannot be removed or the copy throws, which lets `saveLegacy` try its fallback. On true, the
     * media scan callback is given `result` and is the one that replies.
     */
    fun copyToDirectory(file: File, directory: File, mimeType: String, result: MethodChannel.Result): Boolean {
        if (!directory.exists() && !directory.mkdirs()) {
            Log.w("GallerySaver", "Failed to create directory: " + directory.absolutePath)
            return false
        }
        val target = File(directory, file.name)
        try {
            // An existing file with the same name is deleted first so the copy replaces it instead
            // of failing or keeping old bytes.
            if (target.exists() && !target.delete()) {
                Log.w("GallerySaver", "Failed to replace existing file: " + target.absolutePath)
                return false
            }
            FileInputStream(file).use { input ->
                FileOutputStream(target).use { output -> copyStream(input, output) }
            }
            // The scan registers the new file with the media database so galleries can list it.
            MediaScannerConnection.scanFile(
                first as Activity, arrayOf(target.absolutePath),
                arrayOf(mimeType), ScanDoneCallback(this, result)
            )
            return true
        } catch (e: Exception) {
            Log.e("GallerySaver", "Legacy copy failed for " + file.name, e)
            return false
        }
    }

    /**
     * Wrapped menus are cached by their original menu, so `onCreateActionMode` and
     * `onPrepareActionMode` hand the delegate the same wrapper for one menu.
     */
    override fun onCreateActionMode(mode: androidx.appcompat.view.ActionMode, menu: Menu): Boolean {
        val callback = first as ActionMode.Callback
        val wrapper = getActionModeWrapper(mode)
        val menus = fourth as SimpleArrayMap<Any?, Any?>
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapperICS(third as Context, menu as SupportMenu)
            menus.put(menu, wrappedMenu)
        }
        return callback.onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * Builds the signature for parameter `index` and creates its annotation list once in the
     * shared map, so several annotations on one parameter collect into the same list; the loader's
     * result, which can be null, is returned as the visitor.
     */
    override fun visitParameterAnnotation(index: Int, classId: ClassId, source: SourceElement): KotlinJvmBinaryClass.AnnotationArgumentVisitor? {
        val signature = first as MemberSignature
        val parameterSignature = ParameterSignatures.of(signature, index)
        val loader = fourth as MemberAnnotations
        val memberAnnotations = loader.memberAnnotations as HashMap<Any?, Any?>
        var annotations = memberAnnotations[parameterSignature] as MutableList<Any?>?
        if (annotations == null) {
            annotations = ArrayList()
            memberAnnotations[parameterSignature] = annotations
        }
        return loader.loader.loadAnnotationIfNotSpecial(classId, source, annotations)
    }

    // Decodes one PGS subtitle sample (optionally zlib-compressed) into bitmap cues.
    override fun parse(data: ByteArray, offset: Int, length: Int, outputOptions: SubtitleParser.OutputOptions, output: Consumer<CuesWithTiming>) {
        val cueBuilder = third as PgsCueBuilder
        val buffer = first as ParsableByteArray
        // Limit and position frame exactly the bytes from offset to offset + length.
        buffer.reset(data, offset + length)
        buffer.setPosition(offset)
        val inflatedBuffer = second as ParsableByteArray
        // A first byte of 120 (0x78) is taken as the start of a zlib stream; any other sample is
        // parsed as it stands.
        if (buffer.bytesLeft() > 0 && (buffer.data[buffer.position].toInt() and 0xff) == 120) {
            // The Inflater is created once and kept in fourth; it is reset after every sample in
            // the finally block.
            if ((fourth as Inflater?) == null) {
                fourth = Inflater()
            }
            var inflater = fourth as Inflater?
            if (buffer.bytesLeft() > 0) {
                // When the inflated buffer is smaller than the input it gets twice the input size:
                // 1000 compressed bytes give room for 2000.
                if (inflatedBuffer.data.size < buffer.bytesLeft()) {
                    inflatedBuffer.ensureCapacity(buffer.bytesLeft() * 2)
                }
                if (inflater == null) {
                    inflater = Inflater()
                }
                inflater.setInput(buffer.data, buffer.position, buffer.bytesLeft())
                var inflated = false
                try {
                    var outputSize = 0
                    while (true) {
                        val target = inflatedBuffer.data
                        // Each pass inflates into the unused tail of the buffer, and the buffer
                        // doubles whenever output fills it, for example from 2000 to 4000 bytes.
                        outputSize += inflater.inflate(target, outputSize, target.size - outputSize)
                        if (inflater.finished()) {
                            inflatedBuffer.setLimit(outputSize)
                            inflated = true
                            break
                        }
                        // A stream that stops early because it needs a dictionary or more input
                        // leaves `inflated` false, so the raw bytes are parsed.
                        if (inflater.needsDictionary() || inflater.needsInput()) {
                            break
                        }
                        val current = inflatedBuffer.data
                        if (outputSize == current.size) {
                            inflatedBuffer.ensureCapacity(current.size * 2)
                        }
                    }
                } catch (e: DataFormatException) {
                    // Not valid zlib data: parse the sample as it is.
                } finally {
                    inflater.reset()
                }
                // Only a finished inflation replaces the buffer contents with the inflated bytes
                // and their length.
                if (inflated) {
                    buffer.reset(inflatedBuffer.data, inflatedBuffer.limit())
                }
            }
        }
        // Cue state is cleared at the start of each sample so nothing from the previous sample
        // leaks into this one.
        cueBuilder.planeWidth = 0
        val colors = cueBuilder.colors
        val bitmapData = cueBuilder.bitmapData
        cueBuilder.planeHeight = 0
        cueBuilder.bitmapX = 0
        cueBuilder.bitmapY = 0
        cueBuilder.bitmapWidth = 0
        cueBuilder.bitmapHeight = 0
        bitmapData.reset(0)
        cueBuilder.colorsSet = false
        val cues = ArrayList<Any?>()
        // Each section starts with a 1-byte type and a 2-byte length, so fewer than 3 bytes left
        // ends the loop.
        while (buffer.bytesLeft() >= 3) {
            val limit = buffer.limit()
            val sectionType = buffer.readUnsignedByte()
            val sectionLength = buffer.readUnsignedShort()
            val nextSectionPosition = buffer.position + sectionLength
            val cue: Cue?
            if (nextSectionPosition > limit) {
                buffer.setPosition(limit)
                cue = null
            } else {
                // Type 128 closes a display set and builds the cue; 20, 21 and 22 only gather
                // palette, bitmap and placement data, and other types are skipped by length.
                if (sectionType != 128) {
                    when (sectionType) {
                        // A palette is 2 header bytes plus 5 bytes per entry, hence the length
                        // check: length 12 gives 12 / 5 = 2 entries.
                        20 -> if (sectionLength % 5 == 2) {
                            // Palette: YCrCb entries converted to ARGB.
                            buffer.skipBytes(2)
                            Arrays.fill(colors, 0)
                            val entryCount = sectionLength / 5
                            for (entry in 0 until entryCount) {
                                val entryIndex = buffer.readUnsignedByte()
                                val luma = buffer.readUnsignedByte()
                                val chromaRed = buffer.readUnsignedByte()
                                val chromaBlue = buffer.readUnsignedByte()
                                val alpha = buffer.readUnsignedByte()
                                val lumaValue = luma.toDouble()
                                val redOffset = (chromaRed - 128).toDouble()
                                val blueOffset = (chromaBlue - 128).toDouble()
                                // Each channel is clamped to 0..255 and packed as ARGB; for
                                // example luma 128 with both chroma bytes 128 gives zero offsets
                                // and grey 128,128,128 with the entry's alpha.
                                colors[entryIndex] =
                                    (Util.constrainValue((1.402 * redOffset + lumaValue).toInt(), 0, 255) shl 16) or
                                        (alpha shl 24) or
                                        (Util.constrainValue((lumaValue - 0.34414 * blueOffset - redOffset * 0.71414).toInt(), 0, 255) shl 8) or
                                        Util.constrainValue((blueOffset * 1.772 + lumaValue).toInt(), 0, 255)
                            }
                            cueBuilder.colorsSet = true
                        }
                        21 -> if (sectionLength >= 4) {
                            // Bitmap data, possibly split over several sections.
                            buffer.skipBytes(3)
                            // The high bit marks the section that carries the 24-bit total length
                            // and the bitmap size; sections without it add more bytes to the
                            // bitmap already started.
                            val isBaseSection = (0x80 and buffer.readUnsignedByte()) != 0
                            var remaining = sectionLength - 4
                            var readData = true
                            if (isBaseSection) {
                                if (remaining < 7) {
                                    readData = false
                                } else {
                                    var totalLength = buffer.readUnsignedInt24()
                                    if (totalLength < 4) {
                                        readData = false
                                    } else {
                                        cueBuilder.bitmapWidth = buffer.readUnsignedShort()
                                        cueBuilder.bitmapHeight = buffer.readUnsignedShort()
                                        // The total length counts the 4 width and height bytes, so
                                        // they are removed before sizing the bitmap buffer; 11
                                        // header bytes are used, leaving sectionLength - 11 of
                                        // pixel data.
                                        totalLength -= 4
                                        bitmapData.reset(totalLength)
                                        remaining = sectionLength - 11
                                    }
                                }
                            }
                            if (readData) {
                                val position = bitmapData.position
                                val bitmapLimit = bitmapData.limit()
                                if (position < bitmapLimit && remaining > 0) {
                                    // Copies no more than the section holds or the bitmap still
                                    // lacks, so extra bytes never overflow it.
                                    val bytesToRead = Math.min(remaining, bitmapLimit - position)
                                    buffer.readBytes(bitmapData.data, position, bytesToRead)
                                    bitmapData.setPosition(position + bytesToRead)
                                }
                            }
                        }
                        // 19 bytes cover the 4-byte plane size, the 11 skipped bytes and the
                        // 4-byte bitmap position.
                        22 -> if (sectionLength >= 19) {
                            cueBuilder.planeWidth = buffer.readUnsignedShort()
                            cueBuilder.planeHeight = buffer.readUnsignedShort()
                            buffer.skipBytes(11)
                            cueBuilder.bitmapX = buffer.readUnsignedShort()
                            cueBuilder.bitmapY = buffer.readUnsignedShort()
                        }
                        else -> {
                        }
                    }
                    cue = null
                } else {
                    val bitmapLimit = bitmapData.limit()
                    // A cue is built only when plane size, bitmap size and palette are set and the
                    // whole declared bitmap has arrived.
                    if (cueBuilder.planeWidth != 0 && cueBuilder.planeHeight != 0 && cueBuilder.bitmapWidth != 0 && cueBuilder.bitmapHeight != 0 &&
                        bitmapLimit != 0 && bitmapData.position == bitmapLimit && cueBuilder.colorsSet
                    ) {
                        bitmapData.setPosition(0)
                        val pixelCount = cueBuilder.bitmapWidth * cueBuilder.bitmapHeight
                        val argbPixels = IntArray(pixelCount)
                        var pixelIndex = 0
                        // Run-length decoded palette indices.
                        while (pixelIndex < pixelCount) {
                            val colorIndex = bitmapData.readUnsignedByte()
                            val nextIndex: Int
                            if (colorIndex != 0) {
                                nextIndex = pixelIndex + 1
                                argbPixels[pixelIndex] = colors[colorIndex]
                            } else {
                                val switchBits = bitmapData.readUnsignedByte()
                                if (switchBits == 0) {
                                    continue
                                }
                                val runLength = if ((switchBits and 0x40) == 0) {
                                    switchBits and 0x3f
                                } else {
                                    ((switchBits and 0x3f) shl 8) or bitmapData.readUnsignedByte()
                                }
                                val runColor = if ((switchBits and 0x80) == 0) 0 else colors[bitmapData.readUnsignedByte()]
                                nextIndex = runLength + pixelIndex
                                Arrays.fill(argbPixels, pixelIndex, nextIndex, runColor)
                            }
                            pixelIndex = nextIndex
                        }
                        val bitmap = Bitmap.createBitmap(argbPixels, cueBuilder.bitmapWidth, cueBuilder.bitmapHeight, Bitmap.Config.ARGB_8888)
                        val bitmapX = cueBuilder.bitmapX.toFloat()
                        val planeWidth = cueBuilder.planeWidth.toFloat()
                        val bitmapY = cueBuilder.bitmapY.toFloat()
                        val planeHeight = cueBuilder.planeHeight.toFloat()
                        // Placement is given as fractions of the plane: a 960x120 bitmap at (480,
                        // 900) on 1920x1080 gives position 0.25, line about 0.833, size 0.5 and
                        // bitmap height about 0.111.
                        val widthFraction = cueBuilder.bitmapWidth / planeWidth
                        val heightFraction = cueBuilder.bitmapHeight / planeHeight
                        cue = Cue.Builder()
                            .setBitmap(bitmap)
                            .setPosition(bitmapX / planeWidth)
                            .setPositionAnchor(Cue.ANCHOR_TYPE_START)
                            .setLine(bitmapY / planeHeight, Cue.LINE_TYPE_FRACTION)
                            .setLineAnchor(Cue.ANCHOR_TYPE_START)
                            .setSize(widthFraction)
                            .setBitmapHeight(heightFraction)
                            .build()
                    } else {
                        cue = null
                    }
                    // Cue state is cleared after every end section, whether or not a cue was
                    // built, so the next display set starts empty.
                    cueBuilder.planeWidth = 0
                    cueBuilder.planeHeight = 0
                    cueBuilder.bitmapX = 0
                    cueBuilder.bitmapY = 0
                    cueBuilder.bitmapWidth = 0
                    cueBuilder.bitmapHeight = 0
                    bitmapData.reset(0)
                    cueBuilder.colorsSet = false
                }
                buffer.setPosition(nextSectionPosition)
            }
            if (cue != null) {
                cues.add(cue)
            }
        }
        // All cues of the sample are delivered in one call, even when the list is empty.
        output.accept(CuesWithTiming(cues as List<Cue>, -9223372036854775807L, -9223372036854775807L))
    }

    /**
     * Keeps the error code, message and details in the last three slots; first stays as `success`
     * left it.
     */
    override fun error(errorCode: String, message: String?, details: Any?) {
        second = errorCode
        third = message
        fourth = details
    }

    override fun onLoadCompleted(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        if (updateDispatchers(windowIndex, mediaPeriodId)) {
            (second as MediaSourceEventListener.EventDispatcher).loadCompleted(loadEventInfo, adjustMediaLoadData(mediaLoadData, mediaPeriodId))
        }
    }

    /**
     * Member annotations are appended to the list in second, which `visitEnd` stores under the
     * member signature.
     */
    override fun visitAnnotation(classId: ClassId, source: SourceElement): KotlinJvmBinaryClass.AnnotationArgumentVisitor? {
        return (third as MemberAnnotations).loader.loadAnnotationIfNotSpecial(classId, source, second as ArrayList<Any?>)
    }

    override fun onUpstreamDiscarded(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId, mediaLoadData: MediaLoadData) {
        if (updateDispatchers(windowIndex, mediaPeriodId)) {
            (second as MediaSourceEventListener.EventDispatcher).upstreamDiscarded(adjustMediaLoadData(mediaLoadData, mediaPeriodId))
        }
    }

    /**
     * Uses the same menu wrapper cache as `onCreateActionMode`.
     */
    override fun onPrepareActionMode(mode: androidx.appcompat.view.ActionMode, menu: Menu): Boolean {
        val callback = first as ActionMode.Callback
        val wrapper = getActionModeWrapper(mode)
        val menus = fourth as SimpleArrayMap<Any?, Any?>
        var wrappedMenu = menus.get(menu) as Menu?
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapperICS(third as Context, menu as SupportMenu)
            menus.put(menu, wrappedMenu)
        }
        return callback.onPrepareActionMode(wrapper, wrappedMenu)
    }

    /**
     * For a terminated request only the processing flag is cleared. Otherwise the audio is
     * reported, then the combined segment result with recognition and translation; the flag is
     * cleared before the completion check and before the translator moves on.
     */
    override fun onAudio(response: AudioSequence) {
        val request = second as RecognizedSegment
        val state = first as ActiveRequest
        val store = state.callback
        val inProgress = state.processing
        if (state.terminated.get()) {
            inProgress.set(false)
            return
        }
        store.onSynthesis(request.sequence, response)
        store.onResult(SegmentResult(request.sequence, request.recognition, third as TranslationResult, response))
        inProgress.set(false)
        state.checkCompletion()
        SpeechTranslator.continueProcessing(fourth as SpeechTranslator, state)
    }

    /**
     * Expired exclusions are removed first; a URL is kept only when neither its service location
     * nor its priority is still excluded.
     */
    fun applyExclusions(baseUrls: List<*>): ArrayList<Any?> {
        val now = SystemClock.elapsedRealtime()
        val excludedServiceLocations = first as HashMap<Any?, Long>
        removeExpired(now, excludedServiceLocations)
        val excludedPriorities = second as HashMap<Any?, Long>
        removeExpired(now, excludedPriorities)
        val included = ArrayList<Any?>()
        for (i in 0 until baseUrls.size) {
            val baseUrl = baseUrls[i] as BaseUrl
            if (!excludedServiceLocations.containsKey(baseUrl.serviceLocation) && !excludedPriorities.containsKey(baseUrl.priority)) {
                included.add(baseUrl)
            }
        }
        return included
    }

    /**
     * Finishes the visit according to the role: variant 0 records non-empty member annotations,
     * variant 1 hands its loaded annotation to the parent list, and every other variant turns the
     * collected elements into an array argument.
     */
    override fun visitEnd() {
        when (variant) {
            0 -> {
                // Nothing is recorded for a member without annotations, so the map only holds
                // members that have at least one.
                val annotations = second as ArrayList<*>
                if (!annotations.isEmpty()) {
                    ((third as MemberAnnotations).memberAnnotations as HashMap<Any?, Any?>).put(first as MemberSignature, annotations)
                }
            }
            // The delegate is finished first so it can fill `elements`; `single()` then requires
            // exactly one descriptor and throws otherwise.
            1 -> {
                (third as KotlinJvmBinaryClass.AnnotationArgumentVisitor).visitEnd()
                ((fourth as GallerySaverHandler).second as ArrayList<Any?>)
                    .add(AnnotationValue((second as ArrayList<*>).single() as AnnotationDescriptor))
            }
            else -> {
                val visitor = fourth as AnnotationArguments
                val name = third as Name?
                val elements = second as ArrayList<*>
                // An unnamed array argument is dropped.
                if (name != null) {
                    val parameter = DescriptorResolverUtils.getAnnotationParameterByName(name, visitor.annotationClass)
                    // When the annotation class declares a parameter of this name, the elements
                    // become a TypedArrayValue of that parameter's type.
                    if (parameter != null) {
                        val arguments = visitor.arguments as HashMap<Any?, Any?>
                        val values = kotlin.reflect.jvm.internal.impl.utils.CollectionsKt.compact(elements as ArrayList<ConstantValue<*>>)
                        val type = (parameter as ValueParameterDescriptor).getType()
                        arguments.put(name, TypedArrayValue(values, type))
                    } else if (visitor.loader.isImplicitRepeatableContainer(visitor.annotationClassId) && name.asString() == "value") {
                        val annotationValues = elements.filterIsInstance<AnnotationValue>()
                        val result = visitor.result as MutableCollection<Any?>
                        for (annotationValue in annotationValues) {
                            result.add(annotationValue.value as AnnotationDescriptor)
                        }
                    }
                }
            }
        }
    }

    override fun visitAnnotation(name: Name?, classId: ClassId): KotlinJvmBinaryClass.AnnotationArgumentVisitor? {
        return (first as KotlinJvmBinaryClass.AnnotationArgumentVisitor).visitAnnotation(name, classId)
    }

    override fun onLoadCanceled(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        if (updateDispatchers(windowIndex, mediaPeriodId)) {
            (second as MediaSourceEventListener.EventDispatcher).loadCanceled(loadEventInfo, adjustMediaLoadData(mediaLoadData, mediaPeriodId))
        }
    }

    /**
     * Null text gives null. Attributes of the first kind get a verbatim TTS span and those of the
     * second kind a locale span over their ranges; other kinds are skipped. A non-empty URL and a
     * non-empty locale tag each add a span over the whole text.
     */
    fun toSpannableString(): SpannableString? {
        if ((first as String?) == null) {
            return null
        }
        val string = SpannableString(first as String)
        val attributes = second as List<AccessibilityBridge.StringAttribute>?
        if (attributes != null) {
            for (attribute in attributes) {
                val kind = attribute.type.ordinal
                if (kind != 0) {
                    if (kind != 1) {
                        continue
                    }
                    val locale = Locale.forLanguageTag((attribute as AccessibilityBridge.LocaleStringAttribute).locale)
                    string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    continue
                }
                string.setSpan(
                    TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                    attribute.start, attribute.end, 0
                )
            }
        }
        val url = fourth as String?
        if (url != null && !url.isEmpty()) {
            string.setSpan(URLSpan(fourth as String), 0, (first as String).length, 0)
        }
        val localeTag = third as String?
        if (localeTag != null && !localeTag.isEmpty()) {
            val locale = Locale.forLanguageTag(third as String)
            string.setSpan(LocaleSpan(locale), 0, (first as String).length, 0)
        }
        return string
    }

    override fun visitEnum(enumClassId: ClassId, enumEntryName: Name) {
        (second as ArrayList<Any?>).add(EnumValue(enumClassId, enumEntryName))
    }

    override fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, mediaLoadData: MediaLoadData) {
        if (updateDispatchers(windowIndex, mediaPeriodId)) {
            (second as MediaSourceEventListener.EventDispatcher).downstreamFormatChanged(adjustMediaLoadData(mediaLoadData, mediaPeriodId))
        }
    }

    override fun onError(error: Throwable) {
        (first as ActiveRequest).fail(error)
    }

    /**
     * Falls back to a fixed message when there is no error or it has no message.
     */
    override fun onFailed(error: BaseError?) {
        val onFailure = fourth as PendingWallpaper
        val message = error?.message ?: "Unable to inspect existing wallpaper resources."
        onFailure.invoke(message)
    }

    /**
     * Collects files whose name or path ends in ".TMP", ignoring case, and prefers the path over
     * the name while skipping blank values. Duplicates that differ only in case are dropped,
     * keeping the first, so "/A.TMP" and "/a.tmp" are deleted once. With nothing to delete,
     * completion is reported at once; otherwise deletion starts at index 0 with the same
     * completion and failure handlers.
     */
    override fun onSuccess(result: Any?) {
        val onDone = first as CleanupCompletion
        val files = (result as ArrayList<FatFile>?) ?: emptyList<FatFile>()
        val staleFiles = files.filter { file ->
            val name = file.name
            (name != null && name.endsWith(".TMP", true)) ||
                (file.path?.endsWith(".TMP", true) == true)
        }
        val stalePaths = staleFiles.mapNotNull { file ->
            file.path?.takeUnless { it.isBlank() }
                ?: file.name?.takeUnless { it.isBlank() }?.let { "" + it }
        }
        val uniquePaths = stalePaths.distinctBy { it.uppercase(Locale.ROOT) }
        if (uniquePaths.isEmpty()) {
            onDone.invoke()
            return
        }
        Log.d("GlassSdkPlugin", "Cleaning stale wallpaper files: " + uniquePaths)
        GlassSdkPlugin.deleteStaleWallpapers(second as GlassSdkPlugin, third as WatchOpImpl, ArrayList(uniquePaths), 0, onDone, fourth as PendingWallpaper)
    }

    override fun visitArray(name: Name?): KotlinJvmBinaryClass.AnnotationArrayArgumentVisitor? {
        return (first as KotlinJvmBinaryClass.AnnotationArgumentVisitor).visitArray(name)
    }

    override fun onDestroyActionMode(mode: androidx.appcompat.view.ActionMode) {
        (first as ActionMode.Callback).onDestroyActionMode(getActionModeWrapper(mode))
    }

    override fun visit(name: Name?, value: Any?) {
        (first as KotlinJvmBinaryClass.AnnotationArgumentVisitor).visit(name, value)
    }

    /**
     * Ids missing from this package fragment's map give null, so the caller can look elsewhere.
     */
    override fun findClassData(classId: ClassId): ClassData? {
        val classProto = (fourth as Map<*, *>).get(classId) as ProtoBuf.Class? ?: return null
        val nameResolver = first as NameResolver
        val metadataVersion = second as BinaryVersion
        val source: SourceElement = (third as (ClassId) -> SourceElement).invoke(classId)
        return ClassData(nameResolver, classProto, metadataVersion, source)
    }

    // Loads the data through the init tasks when there are any, then publishes it.
    suspend fun runInitTasks() {
        val store = fourth as InitializingStore
        val initTasks = third as List<*>?
        val data = if (initTasks != null && !initTasks.isEmpty()) {
            // With init tasks present, the data is read under the coordinator's lock; without them
            // it is read directly and corruption is handled without running tasks.
            store.coordinator.lock { store.readDataWithInitTasks(this) }
        } else {
            store.readDataOrHandleCorruption(false)
        }
        (fourth as InitializingStore).tryUpdateCache(data)
    }

    /**
     * Wrappers are matched by identity with the support mode, so each mode gets one wrapper that
     * is created on first use and reused afterwards.
     */
    fun getActionModeWrapper(mode: androidx.appcompat.view.ActionMode): WrappedActionMode {
        val wrappers = second as ArrayList<Any?>
        val size = wrappers.size
        for (i in 0 until size) {
            val wrapper = wrappers[i] as WrappedActionMode?
            if (wrapper != null && wrapper.wrapped === mode) {
                return wrapper
            }
        }
        val wrapper = WrappedActionMode(third as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    override fun onLoadError(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean
    ) {
        if (updateDispatchers(windowIndex, mediaPeriodId)) {
            (second as MediaSourceEventListener.EventDispatcher).loadError(loadEventInfo, adjustMediaLoadData(mediaLoadData, mediaPeriodId), error, wasCanceled)
        }
    }

    override fun visitClassLiteral(name: Name?, value: ClassLiteralValue) {
        (first as KotlinJvmBinaryClass.AnnotationArgumentVisitor).visitClassLiteral(name, value)
    }

    companion object {
        @JvmStatic
        fun removeExpired(now: Long, map: HashMap<Any?, Long>) {
            val expiredKeys = ArrayList<Any?>()
            for ((key, expiry) in map) {
                if (expiry <= now) {
                    expiredKeys.add(key)
                }
            }
            for (i in 0 until expiredKeys.size) {
                map.remove(expiredKeys[i])
            }
        }

        @JvmStatic
        fun copyStream(input: FileInputStream, output: OutputStream) {
            val chunk = ByteArray(8192)
            while (true) {
                val read = input.read(chunk)
                if (read <= 0) {
                    break
                }
                output.write(chunk, 0, read)
            }
            output.flush()
        }

        @JvmStatic
        fun detectMimeType(path: String, fallback: String): String {
            try {
                var extension = ""
                if (path.length != 0) {
                    var dotIndex = path.lastIndexOf('.')
                    if (dotIndex != -1 && dotIndex < path.length - 1) {
                        dotIndex++
                        extension = path.substring(dotIndex).lowercase(Locale.ROOT)
                    }
                }
                if (extension.length != 0) {
                    val mimeType = MimeTypeMap.getSingleton()?.getMimeTypeFromExtension(extension)
                    if (mimeType != null) {
                        return mimeType
                    }
                }
                return fallback
            } catch (e: Exception) {
                Log.e("GallerySaver", "detectMimeType error", e)
                return fallback
            }
        }
    }
}
