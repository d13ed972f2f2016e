/*
 * Implements many unrelated callback, visitor and builder interfaces in one class, and every
 * method acts on the single target object cast to the type that interface needs. A caller must
 * pair each instance with a target of the right type for the methods it will call; a mismatched
 * target fails with ClassCastException at the call. The kind code picks the default container in
 * the one-argument constructor and chooses the branch in onError. Session-style methods such as
 * start, sendAudio and close forward to a RealtimeSession. The descriptor visitor builds Kotlin
 * reflection objects, and the file methods read content through an ActivityPluginBinding.
 */
package app.media;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import androidx.profileinstaller.ProfileInstallReceiver;

import com.telmeza.obtunesdk.service.provider.telmeza.internal.TtsService;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.command.custom.CustomCmd;
import com.jieli.bluetooth.bean.response.CustomResponse;
import com.jieli.bluetooth.interfaces.bluetooth.RcspCommandCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations;
import app.glass.AncModeDebouncer;
import app.glass.sdk.CommandCallback2;
import app.glass.sdk.EarbudsAudio;
import app.glass.sdk.HexUtil;
import app.intent.Dispatcher;
import app.intent.IntentRecognitionConfig;
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.dash.DashSegmentIndex;
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError;
import androidx.media3.decoder.CryptoConfig;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ClassifierDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DeclarationDescriptorVisitor;
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibility;
import kotlin.reflect.jvm.internal.impl.descriptors.ConstructorDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.TypeAliasDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.PackageFragmentDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.PackageViewDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.PropertyGetterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.PropertySetterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ReceiverParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.Modality;
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ValueParameterDescriptor;
import app.bridge.LibraryAccess;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import files.ActivityResultListener;
import files.ErrorCode;
import files.FileError;
import files.FileInfo;
import files.FileResultHandler;
import files.FileSelectorParams;
import files.ResultCallback;
import ai.obdanix.live.RealtimeSession;
import kotlin.reflect.jvm.internal.impl.builtins.jvm.JvmBuiltInsCustomizer;
import androidx.appcompat.widget.MenuItemHoverListener;
import androidx.appcompat.view.menu.MenuBuilder;
import kotlin.reflect.jvm.internal.impl.types.TypeSubstitution;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableDescriptor;
import kotlin.reflect.jvm.internal.impl.storage.SimpleLock;
import kotlin.reflect.jvm.internal.impl.load.java.lazy.descriptors.LazyJavaClassDescriptor;
import kotlin.reflect.jvm.internal.impl.name.Name;
import androidx.profileinstaller.ProfileInstaller;
import paths.PathResolver;
import androidx.media3.exoplayer.hls.HlsMediaPeriod;
import java.util.LinkedHashMap;
import androidx.media3.exoplayer.hls.HlsSampleStreamWrapper;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.FlagSet;
import kotlin.reflect.jvm.internal.KFunctionImpl;
import kotlin.reflect.jvm.internal.KDeclarationContainerImpl;
import kotlin.reflect.jvm.internal.KProperty0Impl;
import kotlin.reflect.jvm.internal.KProperty1Impl;
import kotlin.reflect.jvm.internal.KProperty2Impl;
import kotlin.reflect.jvm.internal.KMutableProperty0Impl;
import kotlin.reflect.jvm.internal.KMutableProperty1Impl;
import kotlin.reflect.jvm.internal.KMutableProperty2Impl;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.reflect.jvm.internal.impl.utils.DFS;
import androidx.media3.exoplayer.dash.manifest.RangedUri;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.common.C;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.SequenceableLoader;
import kotlin.reflect.jvm.internal.impl.types.error.ErrorFunctionDescriptor;
import stream.EventSinkHolder;
import tasks.MessageTask;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ProxyAdapter implements EventChannel.StreamHandler, ProfileInstaller.DiagnosticsCallback, Dispatcher, Callback, FunctionDescriptor.CopyBuilder, ResultCallback, DeclarationDescriptorVisitor, CommandCallback2, RcspCommandCallback, MenuItemHoverListener, SimpleLock, DFS.Neighbors, SequenceableLoader.Callback, DashSegmentIndex {
    /**
     * kind matters only to the one-argument constructor and to onError. target is public and
     * mutable, and every other method casts it and delegates to it.
     */
    public final int kind;
    public Object target;

    /**
     * Binds an existing target. kind then affects only onError, where 4 means the target is a
     * MethodChannel.Result and any other value means an EarbudsAudio.
     */
    public ProxyAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Creates an empty container as target according to kind: 21 gives a HashSet, 23 a
     * LinkedHashMap, 25 a SparseArray, 28 a SparseIntArray, and every other value a
     * FlagSet.Builder, which is the type updateSlot expects.
     */
    public ProxyAdapter(int kind) {
        Object sparseArray;
        this.kind = kind;
        switch (kind) {
            case 21:
                sparseArray = new HashSet();
                break;
            case 22:
            case 24:
            case 26:
            case 27:
            default:
                sparseArray = new FlagSet.Builder();
                break;
            case 23:
                // Capacity 5 with load factor 1.0 holds five entries before resizing, and false
                // keeps iteration in insertion order rather than access order.
                sparseArray = new LinkedHashMap(5, 1.0f, false);
                break;
            case 25:
                sparseArray = new SparseArray();
                break;
            case 28:
                sparseArray = new SparseIntArray();
                break;
        }
        this.target = sparseArray;
    }

    // Number of chunks of the given size needed to hold count items.
    public static int countChunks(int count, int chunkSize) {
        int position = 0;
        int chunks = 0;
        // For a positive chunkSize the position resets to 0 on reaching it, so the second branch
        // never fires and the result is count / chunkSize rounded up. For example, count 7 and
        // size 3 give full chunks at items 3 and 6, position 1 is left over, and the result is 3.
        // A count of 0 or less returns 0.
        for (int i = 0; i < count; i++) {
            if (++position == chunkSize) {
                chunks++;
                position = 0;
            } else if (position > chunkSize) {
                chunks++;
                position = 1;
            }
        }
        return position > 0 ? chunks + 1 : chunks;
    }

    // Digits 0-9, '#' and '*'.
    public static boolean isDtmfChar(int c) {
        // Takes an int code, so a char argument widens to its character code. A letter such as 'A'
        // (65) falls outside every range and returns false.
        return (48 <= c && c <= 57) || c == 35 || c == 42;
    }

    public static void applyMimeTypes(Intent intent, FileSelectorParams fileSelectorParams) {
        // A set removes duplicates, so accepting image/png and also the extension png leaves one
        // type and takes the single-type branch.
        HashSet hashSet = new HashSet();
        hashSet.addAll(fileSelectorParams.acceptedTypes);
        List list = fileSelectorParams.extensions;
        List list2 = Collections.EMPTY_LIST;
        if (!list.isEmpty()) {
            MimeTypeMap singleton = MimeTypeMap.getSingleton();
            HashSet hashSet2 = new HashSet();
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                String mimeTypeFromExtension = singleton.getMimeTypeFromExtension(str);
                if (mimeTypeFromExtension != null) {
                    hashSet2.add(mimeTypeFromExtension);
                } else {
                    Log.w("FileSelectorApiImpl", "Extension not supported: " + str);
                }
            }
            list2 = new ArrayList(hashSet2);
        }
        hashSet.addAll(list2);
        if (hashSet.isEmpty()) {
            intent.setType("*/*");
        } else if (hashSet.size() == 1) {
            intent.setType((String) hashSet.iterator().next());
        } else {
            // One setType cannot express several types, so the wildcard is paired with the extra,
            // which carries the actual list for the picker to filter on.
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", (String[]) hashSet.toArray(new String[0]));
        }
    }

    @Override
    public void configure(IntentRecognitionConfig intentRecognitionConfig) {
        ((RealtimeSession) this.target).configure(intentRecognitionConfig.toRequest());
    }

    /**
     * Every CopyBuilder method in this class ignores its argument and returns this. A chain of
     * setters therefore changes nothing, and build hands back the ErrorFunctionDescriptor already
     * held in target.
     */
    @Override
    public FunctionDescriptor.CopyBuilder setSignatureChange() {
        return this;
    }

    /**
     * Logs the name of the ProfileInstaller diagnostic at debug level. An unknown code logs an
     * empty message, and data is not read.
     */
    @Override
    public void onDiagnosticReceived(int code, Object data) {
        String str;
        switch (code) {
            case ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_EXISTS:
                str = "DIAGNOSTIC_CURRENT_PROFILE_EXISTS";
                break;
            case ProfileInstaller.DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST:
                str = "DIAGNOSTIC_CURRENT_PROFILE_DOES_NOT_EXIST";
                break;
            case ProfileInstaller.DIAGNOSTIC_REF_PROFILE_EXISTS:
                str = "DIAGNOSTIC_REF_PROFILE_EXISTS";
                break;
            case ProfileInstaller.DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST:
                str = "DIAGNOSTIC_REF_PROFILE_DOES_NOT_EXIST";
                break;
            case ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED:
                str = "DIAGNOSTIC_PROFILE_IS_COMPRESSED";
                break;
            default:
                str = "";
                break;
        }
        Log.d("ProfileInstaller", str);
    }

    /**
     * This visitor returns null for package fragments, package views, receiver parameters,
     * classes, type aliases, value parameters, type parameters and modules. Only functions,
     * constructors, accessors and properties produce a reflection object.
     */
    @Override
    public Object visitPackageFragmentDescriptor(PackageFragmentDescriptor packageFragmentDescriptor, Object data) {
        return null;
    }

    /**
     * Maps the install result code to its name and logs it, then stores the code as the receiver's
     * result code. Codes 9 and any unlisted value log an empty name but are still stored.
     */
    @Override
    public void onResultReceived(int code, Object data) {
        String str;
        switch (code) {
            case 1:
                str = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                str = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                str = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                str = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                str = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                str = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                str = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                str = "RESULT_PARSE_EXCEPTION";
                break;
            case 9:
            default:
                str = "";
                break;
            case 10:
                str = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                str = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
        }
        // Only these three results are logged with data cast to Throwable. For other codes data is
        // never cast, so any value there is acceptable.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", str, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    /**
     * Cancels hover tasks that onItemHoverEnter posted with this same menu as token, so a pointer
     * leaving before the 200 ms delay stops the submenu change. The handler is fetched from target
     * by the name mSubMenuHoverHandler.
     */
    @Override
    public void onItemHoverExit(MenuBuilder messageToken, MenuItem menuItem) {
        ((Handler) LibraryAccess.libraryValue(this.target, "mSubMenuHoverHandler")).removeCallbacksAndMessages(messageToken);
    }

    @Override
    public Object visitPackageViewDescriptor(PackageViewDescriptor packageViewDescriptor, Object data) {
        return null;
    }

    @Override
    public Object visitReceiverParameterDescriptor(ReceiverParameterDescriptor receiverDescriptor, Object data) {
        return null;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setPreserveSourceElement() {
        return this;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setDropOriginalInContainingParts() {
        return this;
    }

    /**
     * The DashSegmentIndex methods together describe one segment, number 0, that starts at time 0,
     * lasts the whole period duration and maps to the RangedUri in target. Any position therefore
     * resolves to that single segment.
     */
    @Override
    public long getSegmentNum(long position, long duration) {
        return 0L;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setHiddenToOvercomeSignatureClash() {
        return this;
    }

    /**
     * Builds the Kotlin reflection property for a descriptor. The number of receivers, extension
     * plus dispatch, picks the 0, 1 or 2 arity class, and isVar picks the mutable variant. All
     * results are bound to the container in target.
     */
    @Override
    public Object visitPropertyDescriptor(PropertyDescriptor propertyDescriptor, Object data) {
        Object deferredClassPropertyDescriptor;
        KDeclarationContainerImpl descriptorContext = (KDeclarationContainerImpl) this.target;
        ReceiverParameterDescriptor receiverDescriptor = propertyDescriptor.getExtensionReceiverParameter();
        // Example: a member extension property has both receivers, so receiverCount is 2, and a
        // val becomes a KProperty2Impl while a var becomes a KMutableProperty2Impl.
        int receiverCount = (receiverDescriptor != null ? 1 : 0) + (propertyDescriptor.getDispatchReceiverParameter() != null ? 1 : 0);
        if (propertyDescriptor.isVar()) {
            if (receiverCount == 0) {
                deferredClassPropertyDescriptor = new KMutableProperty0Impl(descriptorContext, propertyDescriptor);
            } else if (receiverCount == 1) {
                deferredClassPropertyDescriptor = new KMutableProperty1Impl(descriptorContext, propertyDescriptor);
            } else {
                if (receiverCount != 2) {
                    throw new KotlinReflectionInternalError("Unsupported property: " + propertyDescriptor);
                }
                deferredClassPropertyDescriptor = new KMutableProperty2Impl(descriptorContext, propertyDescriptor);
            }
        } else if (receiverCount == 0) {
            deferredClassPropertyDescriptor = new KProperty0Impl(descriptorContext, propertyDescriptor);
        } else if (receiverCount == 1) {
            deferredClassPropertyDescriptor = new KProperty1Impl(descriptorContext, propertyDescriptor);
        } else {
            if (receiverCount != 2) {
                throw new KotlinReflectionInternalError("Unsupported property: " + propertyDescriptor);
            }
            deferredClassPropertyDescriptor = new KProperty2Impl(descriptorContext, propertyDescriptor);
        }
        return deferredClassPropertyDescriptor;
    }

    /**
     * Constructors, getters, setters and plain functions all become a KFunctionImpl through
     * visitFunction, bound to the same container.
     */
    @Override
    public Object visitConstructorDescriptor(ConstructorDescriptor constructorDescriptor, Object data) {
        return visitFunction(constructorDescriptor, data);
    }

    @Override
    public FunctionDescriptor.CopyBuilder setVisibility(DescriptorVisibility visibility) {
        return this;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setExtensionReceiverParameter(ReceiverParameterDescriptor receiverDescriptor) {
        return this;
    }

    /**
     * Stores the Flutter sink so the holder can push events. onCancel resets it to null, so users
     * of the holder must check for null between a cancel and the next listen.
     */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        ((EventSinkHolder) this.target).sink = eventSink;
    }

    @Override
    public Object visitClassDescriptor(ClassDescriptor scriptDescriptor, Object data) {
        return null;
    }

    @Override
    public Object visitPropertyGetterDescriptor(PropertyGetterDescriptor propertyGetterDescriptor, Object data) {
        return visitFunction(propertyGetterDescriptor, data);
    }

    @Override
    public FunctionDescriptor.CopyBuilder setHiddenForResolutionEverywhereBesideSupercalls() {
        return this;
    }

    @Override
    public Object visitTypeAliasDescriptor(TypeAliasDescriptor enumEntryDescriptor, Object data) {
        return null;
    }

    public FunctionDescriptor.CopyBuilder withReified() {
        return this;
    }

    /**
     * Returns true, marking the segments as listed explicitly rather than generated from a
     * template.
     */
    @Override
    public boolean isExplicit() {
        return true;
    }

    /**
     * Ignores which loader asked and forwards a continue-loading request for the whole
     * HlsMediaPeriod to its owner callback.
     */
    @Override
    public void onContinueLoadingRequested(SequenceableLoader treeNode) {
        HlsMediaPeriod playbackQueue = (HlsMediaPeriod) this.target;
        playbackQueue.owner.onContinueLoadingRequested(playbackQueue);
    }

    @Override
    public long getFirstSegmentNum() {
        return 0L;
    }

    @Override
    public void sendParams(Map map) {
        ((RealtimeSession) this.target).sendParams(map);
    }

    @Override
    public FunctionDescriptor.CopyBuilder setModality(Modality modality) {
        return this;
    }

    /**
     * Reports only whether the session is connected. Whether a response is in progress is checked
     * separately by isReady.
     */
    @Override
    public boolean isActive() {
        return ((RealtimeSession) this.target).isConnected();
    }

    @Override
    public Object visitPropertySetterDescriptor(PropertySetterDescriptor propertySetterDescriptor, Object data) {
        return visitFunction(propertySetterDescriptor, data);
    }

    /**
     * Returns the prebuilt descriptor held in target, not one assembled from the setter calls,
     * which are all ignored.
     */
    @Override
    public FunctionDescriptor build() {
        return (ErrorFunctionDescriptor) this.target;
    }

    @Override
    public void start() {
        ((RealtimeSession) this.target).start();
    }

    @Override
    public long getSegmentCount(long duration) {
        return 1L;
    }

    @Override
    public void close() {
        ((RealtimeSession) this.target).close();
    }

    @Override
    public void sendAudioRange(byte[] bytes, int offset, int length) {
        ((RealtimeSession) this.target).sendAudioRange(bytes, offset, length);
    }

    @Override
    public Object visitValueParameterDescriptor(ValueParameterDescriptor valueParameterDescriptor, Object data) {
        return null;
    }

    @Override
    public void sendAudio(byte[] bytes) {
        ((RealtimeSession) this.target).sendAudio(bytes);
    }

    @Override
    public long getAvailableSegmentCount(long duration, long now) {
        return 1L;
    }

    /**
     * Only finishes the audio input; the session stays open until close is called.
     */
    @Override
    public void shutdown() {
        ((RealtimeSession) this.target).finishAudio();
    }

    /**
     * With kind 4, the message is reported to a Flutter MethodChannel result under a fixed error
     * code. Every other kind treats target as EarbudsAudio and completes its pending
     * AncModeDebouncer with the message.
     */
    @Override
    public void onError(String message) {
        switch (this.kind) {
            case 4:
                ((MethodChannel.Result) this.target).error("QUERY_MEETING_SUMMARY_ERROR", message, null);
                break;
            default:
                AncModeDebouncer ancModeDebouncer;
                // Taking and clearing cache under the spatializer lock lets only one caller obtain
                // the pending debouncer. completeOnce then runs outside the lock with whatever was
                // taken, which may be null if another caller got there first.
                synchronized (((EarbudsAudio) this.target).spatializer) {
                    EarbudsAudio earbudsAudio = (EarbudsAudio) this.target;
                    ancModeDebouncer = (AncModeDebouncer) earbudsAudio.cache;
                    earbudsAudio.cache = null;
                }
                EarbudsAudio.completeOnce(ancModeDebouncer, message);
                break;
        }
    }

    @Override
    public void setModel(String model) {
        ((RealtimeSession) this.target).setModel(model);
    }

    /**
     * Wraps the descriptor in a KFunctionImpl bound to the container in target. The data argument
     * is unused, so every function-like descriptor maps the same way.
     */
    public Object visitFunction(FunctionDescriptor functionDescriptor, Object data) {
        return new KFunctionImpl((KDeclarationContainerImpl) this.target, functionDescriptor);
    }

    @Override
    public long getTimeUs(long index) {
        return 0L;
    }

    @Override
    public Object visitTypeParameterDescriptor(TypeParameterDescriptor typeParameterDescriptor, Object data) {
        return null;
    }

    @Override
    public void setVoice(String voice) {
        ((RealtimeSession) this.target).setVoice(voice);
    }

    @Override
    public Object visitModuleDeclaration(ModuleDescriptor moduleFragment, Object data) {
        return null;
    }

    @Override
    public boolean isClosed() {
        return ((RealtimeSession) this.target).isClosed();
    }

    @Override
    public boolean isReady() {
        return ((RealtimeSession) this.target).isResponding();
    }

    public FunctionDescriptor.CopyBuilder withSuspend() {
        return this;
    }

    public void attach(DrmSessionEventListener.EventDispatcher dispatcher) {
    }

    @Override
    public int getEventCount() {
        return ((RealtimeSession) this.target).getEventCount();
    }

    /**
     * With acquire true the slot bit is added to the FlagSet.Builder target. With false nothing
     * happens, so the builder only ever gains slots.
     */
    public void updateSlot(int slot, boolean acquire) {
        FlagSet.Builder slotPool = (FlagSet.Builder) this.target;
        if (acquire) {
            slotPool.add(slot);
        }
    }

    /**
     * lock and unlock delegate to a ReentrantLock target, so each lock needs a matching unlock on
     * the same thread, as that lock requires.
     */
    @Override
    public void lock() {
        ((ReentrantLock) this.target).lock();
    }

    /**
     * Sends the key and value as tool output rather than as a session parameter; sendParams is the
     * route for parameters.
     */
    @Override
    public void putParam(String key, String value) {
        ((RealtimeSession) this.target).sendToolOutput(key, value);
    }

    public CryptoConfig getConfig() {
        return null;
    }

    @Override
    public String getSessionId() {
        return ((RealtimeSession) this.target).getSessionId();
    }

    /**
     * Returns the target itself as the DRM error, so the target must be a DrmSessionException or
     * null when this is called.
     */
    public DrmSession.DrmSessionException getError() {
        return (DrmSession.DrmSessionException) this.target;
    }

    @Override
    public long getDurationUs(long index, long totalDuration) {
        // Gives the whole totalDuration to the single segment, whatever index is asked for.
        return totalDuration;
    }

    public UUID getServiceUuid() {
        return C.UUID_NIL;
    }

    @Override
    public void onCancel(Object arguments) {
        ((EventSinkHolder) this.target).sink = null;
    }

    /**
     * Handles a Bluetooth command reply. A null reply reports an error to the callback in target.
     * A nonzero status is turned into a BaseError and routed through onErrCode. Status 0 reports
     * success, then logs any custom response payload.
     */
    @Override
    public void onCommandResponse(BluetoothDevice bluetoothDevice, CommandBase commandBase) {
        CommandCallback2 commandCallback2 = (CommandCallback2) this.target;
        if (commandBase == null) {
            if (commandCallback2 != null) {
                commandCallback2.onError("Command response is null");
                return;
            }
            return;
        }
        if (commandBase.getParam() != null) {
            Log.d("行为控制", "--发送到普通耳机[" + bluetoothDevice.getAddress() + "]成功- " + commandBase.getParam());
        } else {
            Log.d("行为控制", "--发送到普通耳机[" + bluetoothDevice.getAddress() + "]成功- commandBase error");
        }
        // Any nonzero status takes the failure path before onSuccess, so the callback receives
        // exactly one outcome per reply.
        if (commandBase.getStatus() != 0) {
            BaseError baseError = new BaseError(12296, "Device response an bad status : " + commandBase.getStatus());
            baseError.setOpCode(255);
            onErrCode(bluetoothDevice, baseError);
            return;
        }
        if (commandCallback2 != null) {
            commandCallback2.onSuccess();
        }
        // The cast assumes successful replies reaching here are CustomCmd instances; it runs after
        // onSuccess, so the callback has already been told of success.
        CustomCmd customCmd = (CustomCmd) commandBase;
        // Only replies of type 0 or 2 have their response payload logged, as hex; other types skip
        // the payload.
        if (commandBase.getType() == 2 || commandBase.getType() == 0) {
            CustomResponse response = (CustomResponse) customCmd.getResponse();
            if (response != null) {
                Log.d("处理数据", HexUtil.toHexString(response.getData()));
            }
        }
    }

    /**
     * Reports a failure to the callback target. A fixed text replaces the message when the error
     * is null or its message is null or empty, so the callback never receives an empty message.
     * The device address and error are then logged.
     */
    @Override
    public void onErrCode(BluetoothDevice bluetoothDevice, BaseError baseError) {
        CommandCallback2 commandCallback2 = (CommandCallback2) this.target;
        if (commandCallback2 != null) {
            String message = baseError == null ? "Send command failed" : baseError.getMessage();
            if (message == null || message.isEmpty()) {
                message = "Send command failed";
            }
            commandCallback2.onError(message);
        }
        Log.d("行为控制", "--发送到普通耳机[" + bluetoothDevice.getAddress() + "]失败：" + baseError);
    }

    /**
     * Clears the prewarm-busy flag before logging, so the flag is reset even though no response
     * exists to close.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        TtsService ttsService = (TtsService) this.target;
        TtsService.routePrewarmBusyOf(ttsService).set(false);
        TtsService.loggerOf(ttsService).error("tts route prewarm failed: " + e.getMessage());
    }

    /**
     * The finally block closes the response and clears the busy flag even if logging throws, so
     * the flag is reset on both the success and failure paths.
     */
    @Override
    public void onResponse(Call call, Response response) {
        TtsService ttsService = (TtsService) this.target;
        try {
            TtsService.loggerOf(ttsService).info("tts_route_prewarm_ready code=" + response.code());
        } finally {
            response.close();
            TtsService.routePrewarmBusyOf(ttsService).set(false);
        }
    }

    @Override
    public void onSuccess() {
    }

    /**
     * Clears all pending hover tasks and finds which showing menu owns the hovered MenuBuilder. It
     * then schedules a MessageTask 200 ms later with the next showing menu, or null if the hovered
     * one is last.
     */
    @Override
    public void onItemHoverEnter(MenuBuilder messageToken, MenuItem queueResult) {
        Object messageQueue = this.target;
        Handler handler = (Handler) LibraryAccess.libraryValue(messageQueue, "mSubMenuHoverHandler");
        handler.removeCallbacksAndMessages(null);
        List arrayList = (List) LibraryAccess.libraryValue(messageQueue, "mShowingMenus");
        int size = arrayList.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (messageToken == LibraryAccess.libraryValue(arrayList.get(i), "menu")) {
                index = i;
                break;
            }
        }
        // A menu not found in mShowingMenus schedules nothing, though the earlier clear has
        // already cancelled any pending tasks.
        if (index == -1) {
            return;
        }
        int next = index + 1;
        // Posting with messageToken as the token lets onItemHoverExit cancel exactly this task if
        // the pointer leaves first. Example: hovering the menu at index 0 of two passes the menu
        // at index 1.
        handler.postAtTime(new MessageTask(this, next < arrayList.size() ? arrayList.get(next) : null, queueResult, messageToken, 1), messageToken, SystemClock.uptimeMillis() + 200L);
    }

    @Override
    public FunctionDescriptor.CopyBuilder setValueParameters(List list) {
        return this;
    }

    public int getFormatVersion() {
        return 1;
    }

    /**
     * Supplies DFS with a class's neighbours. Each direct supertype's original class descriptor is
     * mapped through getJavaAnalogue on the target. Supertypes that are not classes, or that have
     * no analogue, are left out, so a class whose supertypes have no analogue has no neighbours.
     */
    @Override
    public Iterable getNeighbors(Object obj) {
        JvmBuiltInsCustomizer supertypeMapper = (JvmBuiltInsCustomizer) this.target;
        Iterable<KotlinType> supertypes = ((ClassDescriptor) obj).getTypeConstructor().getSupertypes();
        ArrayList arrayList = new ArrayList();
        for (KotlinType kotlinType : supertypes) {
            ClassifierDescriptor declarationDescriptor = kotlinType.getConstructor().getDeclarationDescriptor();
            ClassifierDescriptor original = declarationDescriptor != null ? declarationDescriptor.getOriginal() : null;
            ClassDescriptor classDescriptor = original instanceof ClassDescriptor ? (ClassDescriptor) original : null;
            LazyJavaClassDescriptor mapSupertype = classDescriptor == null ? null : (LazyJavaClassDescriptor) LibraryAccess.libraryCall(supertypeMapper, "getJavaAnalogue", classDescriptor);
            if (mapSupertype != null) {
                arrayList.add(mapSupertype);
            }
        }
        return arrayList;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setReturnType(KotlinType type) {
        return this;
    }

    /**
     * Logs the sink error and forwards it to the renderer's event dispatcher only when that
     * dispatcher has a handler; without one, the event is only logged.
     */
    public void onAudioSinkError(Exception e) {
        androidx.media3.common.util.Log.e("MediaCodecAudioRenderer", "Audio sink error", e);
        AudioRendererEventListener.EventDispatcher eventListenerFactory = (AudioRendererEventListener.EventDispatcher) LibraryAccess.libraryValue(this.target, "eventDispatcher");
        Handler handler = (Handler) LibraryAccess.libraryValue(eventListenerFactory, "handler");
        if (handler != null) {
            eventListenerFactory.audioSinkError(e);
        }
    }

    @Override
    public long getFirstAvailableSegmentNum(long duration, long now) {
        return 0L;
    }

    /**
     * Counts down the HlsMediaPeriod's pending wrappers. When the count reaches zero, it joins
     * every wrapper's track groups into one TrackGroupArray and tells the owner the period is
     * prepared.
     */
    public void buildTrackGroups() {
        HlsMediaPeriod playbackQueue = (HlsMediaPeriod) this.target;
        // Returns early until pendingCount drops to 0. With a count of 3, the first two calls
        // leave 2 and 1 and return, and only the third builds the array.
        if (--playbackQueue.pendingCount > 0) {
            return;
        }
        // The first pass sizes the array by summing group counts. The second copies the groups in
        // wrapper order, so position ends equal to total and no slot stays null.
        int total = 0;
        for (HlsSampleStreamWrapper sampleQueue : playbackQueue.sampleQueues) {
            sampleQueue.prepare();
            total += sampleQueue.trackGroups.length;
        }
        TrackGroup[] trackGroupArr = new TrackGroup[total];
        int position = 0;
        for (HlsSampleStreamWrapper sampleQueue2 : playbackQueue.sampleQueues) {
            sampleQueue2.prepare();
            int length = sampleQueue2.trackGroups.length;
            int i = 0;
            while (i < length) {
                sampleQueue2.prepare();
                trackGroupArr[position] = sampleQueue2.trackGroups.get(i);
                i++;
                position++;
            }
        }
        playbackQueue.trackGroups = new TrackGroupArray(trackGroupArr);
        playbackQueue.owner.onPrepared(playbackQueue);
    }

    @Override
    public long getNextSegmentAvailableTimeUs(long duration, long now) {
        // This value is C.TIME_UNSET, meaning no later segment becomes available.
        return -9223372036854775807L;
    }

    public void detach(DrmSessionEventListener.EventDispatcher dispatcher) {
    }

    @Override
    public void unlock() {
        ((ReentrantLock) this.target).unlock();
    }

    @Override
    public RangedUri getSegmentUrl(long index) {
        return (RangedUri) this.target;
    }

    public boolean shouldSkip(String str) {
        return false;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setOwner(DeclarationDescriptor owner) {
        return this;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setAdditionalAnnotations(Annotations additionalAnnotations) {
        return this;
    }

    /**
     * Registers a result listener carrying requestCode and the handler before launching the
     * intent, so the result cannot arrive before a listener exists. With no bound activity it
     * throws instead of launching.
     */
    public void startForResult(Intent intent, int requestCode, FileResultHandler fileResultHandler) throws Exception {
        ActivityPluginBinding activityBinding = (ActivityPluginBinding) this.target;
        if (activityBinding == null) {
            throw new Exception("No activity is available.");
        }
        ActivityResultListener activityResultListener = new ActivityResultListener(this, requestCode, fileResultHandler);
        activityBinding.addActivityResultListener(activityResultListener);
        activityBinding.getActivity().startActivityForResult(intent, requestCode);
    }

    @Override
    public FunctionDescriptor.CopyBuilder setName(Name name) {
        return this;
    }

    /**
     * Reads a content URI fully into memory and returns its path, MIME type, display name, size
     * and bytes. It returns null when no activity is bound, the size is null, the stream is absent
     * or fails, or the path resolves to null.
     */
    public FileInfo readFile(Uri uri) {
        ActivityPluginBinding activityBinding = (ActivityPluginBinding) this.target;
        if (activityBinding == null) {
            Log.d("FileSelectorApiImpl", "Activity is not available.");
            return null;
        }
        ContentResolver contentResolver = activityBinding.getActivity().getContentResolver();
        String displayName = null;
        Integer size = null;
        // Queries the provider first because the byte array is sized from the _size column. A null
        // size means there is nothing to allocate, so the method returns null without opening the
        // stream.
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("_display_name");
                if (nameIndex >= 0) {
                    displayName = cursor.getString(nameIndex);
                }
                int sizeIndex = cursor.getColumnIndex("_size");
                if (!cursor.isNull(sizeIndex)) {
                    size = cursor.getInt(sizeIndex);
                }
            }
        }
        if (size == null) {
            return null;
        }
        byte[] bytes = new byte[size.intValue()];
        try (InputStream stream = contentResolver.openInputStream(uri)) {
            if (stream == null) {
                Log.w("FileSelectorApiImpl", "The content provider returned no stream for the selected file.");
                return null;
            }
            // readFully must fill exactly size bytes. A stream shorter than the reported size
            // raises EOFException, which is an IOException, so it is logged and the method returns
            // null.
            new DataInputStream(stream).readFully(bytes);
        } catch (IOException e) {
            Log.w("FileSelectorApiImpl", e.getMessage());
            return null;
        }
        String path;
        FileError fileError = null;
        // Path errors split two ways. IO or security errors leave path null, so the file is
        // dropped. An IllegalArgumentException still returns the file, with a marker path and a
        // FileError whose message is empty when the exception has none.
        try {
            path = PathResolver.resolvePath(activityBinding.getActivity(), uri);
        } catch (IOException | SecurityException e) {
            path = null;
        } catch (IllegalArgumentException e) {
            fileError = new FileError(ErrorCode.ILLEGAL_ARGUMENT_EXCEPTION, e.getMessage() == null ? "" : e.getMessage());
            path = "FILE_SELECTOR_EXCEPTION";
        }
        if (path != null) {
            return new FileInfo(path, contentResolver.getType(uri), displayName, size.intValue(), bytes, fileError);
        }
        return null;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setKind(CallableMemberDescriptor.Kind kind) {
        return this;
    }

    @Override
    public Object visitFunctionDescriptor(FunctionDescriptor functionDescriptor, Object data) {
        return visitFunction(functionDescriptor, data);
    }

    @Override
    public FunctionDescriptor.CopyBuilder setCopyOverrides(boolean copyOverrides) {
        return this;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setTypeParameters(List list) {
        return this;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setDispatchReceiverParameter(ReceiverParameterDescriptor receiverDescriptor) {
        return this;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setOriginal(CallableMemberDescriptor original) {
        return this;
    }

    @Override
    public FunctionDescriptor.CopyBuilder setSubstitution(TypeSubstitution substitution) {
        return this;
    }

    @Override
    public FunctionDescriptor.CopyBuilder putUserData(CallableDescriptor.UserDataKey key, Object value) {
        return this;
    }
}
