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

import annotations.AnnotationSet;
import app.glass.AncModeDebouncer;
import app.glass.sdk.CommandCallback2;
import app.glass.sdk.EarbudsAudio;
import app.glass.sdk.HexUtil;
import app.intent.Dispatcher;
import app.intent.IntentRecognitionConfig;
import audio.AudioRendererHost;
import audio.AudioSinkErrorTask;
import convert.Converter;
import core.DescriptorException;
import crypto.CryptoConfig;
import descriptors.ClassDescriptor;
import descriptors.ClassifierDescriptor;
import descriptors.DeclarationOwner;
import descriptors.DescriptorBuilder;
import descriptors.DescriptorVisitor;
import descriptors.FunctionDescriptor;
import descriptors.Visibility;
import descriptors.impl.ConstructorDescriptor;
import descriptors.impl.EnumEntryDescriptor;
import descriptors.impl.PackageFragmentDescriptor;
import descriptors.impl.PackageViewDescriptor;
import descriptors.impl.PropertyDescriptor;
import descriptors.impl.PropertyGetterDescriptor;
import descriptors.impl.PropertySetterDescriptor;
import descriptors.impl.ReceiverDescriptor;
import descriptors.impl.ScriptDescriptor;
import descriptors.impl.TypeParameterDescriptor;
import descriptors.impl.ValueParameterDescriptor;
import dispatch.EventListenerFactory;
import embedding.ActivityBindingImpl;
import files.ActivityResultListener;
import files.ErrorCode;
import files.FileError;
import files.FileInfo;
import files.FileResultHandler;
import files.FileSelectorParams;
import files.ResultCallback;
import ai.obdanix.live.RealtimeSession;
import mapping.SupertypeMapper;
import menu.MessageQueue;
import menu.MessageToken;
import menu.QueueEntry;
import menu.QueueResult;
import modules.ModuleCapability;
import names.SupertypeInfo;
import naming.Name;
import output.OutputSink;
import paths.PathResolver;
import playback.PlaybackQueue;
import playback.PoolConfig;
import playback.SampleQueue;
import plugins.ActivityBinding;
import pool.SlotPool;
import reflect.BuilderDescriptor;
import reflect.DescriptorContext;
import reflect.ValNoReceiver;
import reflect.ValOneReceiver;
import reflect.ValTwoReceivers;
import reflect.VarNoReceiver;
import reflect.VarOneReceiver;
import reflect.VarTwoReceivers;
import resolution.ModuleFragment;
import resolve.Resolver;
import segments.SegmentRange;
import session.SessionError;
import session.SessionEventDispatcher;
import slots.ExpressionVisitor;
import source.TrackGroupArray;
import source.TreeNode;
import source.TreeVisitor;
import stream.EventSinkHolder;
import stubs.StubFunctionDescriptor;
import tasks.MessageTask;
import types.KotlinType;
import util.MediaLog;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Each instance plays one role, chosen by kind, and target holds the object that role works on.
 * Methods cast target to the type their role needs, so calling a method that belongs to another
 * role throws ClassCastException.
 */
public class ProxyAdapter implements EventChannel.StreamHandler, OutputSink, Dispatcher, Callback, DescriptorBuilder, ResultCallback, DescriptorVisitor, CommandCallback2, RcspCommandCallback, ExpressionVisitor, ModuleCapability, Resolver, TreeVisitor, Converter {
    public final int kind;
    public Object target;

    public ProxyAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Creates its own backing container from kind: 21 gets a HashSet, 23 a PoolConfig, 25 a
     * SparseArray and 28 a SparseIntArray. Every other kind, including 22, 24, 26 and 27, gets a
     * SlotPool.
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
                sparseArray = new SlotPool();
                break;
            case 23:
                sparseArray = new PoolConfig(5, 1.0f, false);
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
        // Counts a chunk each time position reaches chunkSize. For example, count 6 with chunkSize
        // 3 gives 2, and count 0 gives 0.
        for (int i = 0; i < count; i++) {
            if (++position == chunkSize) {
                chunks++;
                position = 0;
            } else if (position > chunkSize) {
                chunks++;
                position = 1;
            }
        }
        return position + 1 > chunkSize ? chunks + 1 : chunks;
    }

    // Digits 0-9, '#' and '*'.
    public static boolean isDtmfChar(int c) {
        return (48 <= c && c <= 57) || c == 35 || c == 42;
    }

    public static void applyMimeTypes(Intent intent, FileSelectorParams fileSelectorParams) {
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
                    // Unknown extensions are logged and dropped. If every extension is unknown,
                    // only acceptedTypes remain.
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
            intent.setType("*/*");
            intent.putExtra("android.intent.extra.MIME_TYPES", (String[]) hashSet.toArray(new String[0]));
        }
    }

    @Override
    public void configure(IntentRecognitionConfig intentRecognitionConfig) {
        ((RealtimeSession) this.target).configure(intentRecognitionConfig.toRequest());
    }

    @Override
    public DescriptorBuilder asBuilder() {
        return this;
    }

    @Override
    public void onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public Object visitPackageFragment(PackageFragmentDescriptor packageFragmentDescriptor, Object data) {
        return null;
    }

    /**
     * Codes 6, 7 and 8 are logged as errors with data cast to Throwable, so for those codes data
     * must be a Throwable or null. Code 9 and unknown codes log an empty label. The code is passed
     * on whatever its label.
     */
    @Override
    public void onResultCode(int code, Object data) {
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
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", str, (Throwable) data);
        } else {
            Log.d("ProfileInstaller", str);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    /**
     * Removes only the callbacks and messages posted with this token; others on the handler stay.
     */
    @Override
    public void removeCallbacks(MessageToken messageToken, MenuItem menuItem) {
        ((MessageQueue) this.target).handler.removeCallbacksAndMessages(messageToken);
    }

    @Override
    public Object visitPackageView(PackageViewDescriptor packageViewDescriptor, Object data) {
        return null;
    }

    @Override
    public Object visitReceiver(ReceiverDescriptor receiverDescriptor, Object data) {
        return null;
    }

    @Override
    public DescriptorBuilder withCompanion() {
        return this;
    }

    @Override
    public DescriptorBuilder withExpect() {
        return this;
    }

    /**
     * These index methods describe a single segment: index 0, start 0, count 1, lasting the whole
     * duration. The position or time passed in makes no difference.
     */
    @Override
    public long findIndex(long position, long duration) {
        return 0L;
    }

    @Override
    public DescriptorBuilder withExternal() {
        return this;
    }

    /**
     * receiverCount is 0, 1 or 2: one for an extension receiver and one for a dispatch receiver.
     * Mutability and that count together pick one of six wrappers.
     */
    @Override
    public Object visitProperty(PropertyDescriptor propertyDescriptor, Object data) {
        Object deferredClassPropertyDescriptor;
        DescriptorContext descriptorContext = (DescriptorContext) this.target;
        ReceiverDescriptor receiverDescriptor = propertyDescriptor.extensionReceiver;
        int receiverCount = (receiverDescriptor != null ? 1 : 0) + (propertyDescriptor.dispatchReceiver != null ? 1 : 0);
        if (propertyDescriptor.isVar) {
            if (receiverCount == 0) {
                deferredClassPropertyDescriptor = new VarNoReceiver(descriptorContext, propertyDescriptor);
            } else if (receiverCount == 1) {
                deferredClassPropertyDescriptor = new VarOneReceiver(descriptorContext, propertyDescriptor);
            } else {
                if (receiverCount != 2) {
                    throw new DescriptorException("Unsupported property: " + propertyDescriptor, 2);
                }
                deferredClassPropertyDescriptor = new VarTwoReceivers(descriptorContext, propertyDescriptor);
            }
        } else if (receiverCount == 0) {
            deferredClassPropertyDescriptor = new ValNoReceiver(descriptorContext, propertyDescriptor);
        } else if (receiverCount == 1) {
            deferredClassPropertyDescriptor = new ValOneReceiver(descriptorContext, propertyDescriptor);
        } else {
            if (receiverCount != 2) {
                throw new DescriptorException("Unsupported property: " + propertyDescriptor, 2);
            }
            deferredClassPropertyDescriptor = new ValTwoReceivers(descriptorContext, propertyDescriptor);
        }
        return deferredClassPropertyDescriptor;
    }

    /**
     * Constructors, getters and setters are wrapped like plain functions.
     */
    @Override
    public Object visitConstructor(ConstructorDescriptor constructorDescriptor, Object data) {
        return visitFunction(constructorDescriptor, data);
    }

    @Override
    public DescriptorBuilder withVisibility(Visibility visibility) {
        return this;
    }

    @Override
    public DescriptorBuilder withReceiver(ReceiverDescriptor receiverDescriptor) {
        return this;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        ((EventSinkHolder) this.target).sink = eventSink;
    }

    @Override
    public Object visitScript(ScriptDescriptor scriptDescriptor, Object data) {
        return null;
    }

    @Override
    public Object visitPropertyGetter(PropertyGetterDescriptor propertyGetterDescriptor, Object data) {
        return visitFunction(propertyGetterDescriptor, data);
    }

    @Override
    public DescriptorBuilder withInline() {
        return this;
    }

    @Override
    public Object visitEnumEntry(EnumEntryDescriptor enumEntryDescriptor, Object data) {
        return null;
    }

    @Override
    public DescriptorBuilder withReified() {
        return this;
    }

    @Override
    public boolean isFixed() {
        return true;
    }

    @Override
    public void visitNode(TreeNode treeNode) {
        PlaybackQueue playbackQueue = (PlaybackQueue) this.target;
        playbackQueue.owner.onQueueUpdated(playbackQueue);
    }

    @Override
    public long getFirstIndex() {
        return 0L;
    }

    @Override
    public void sendParams(Map map) {
        ((RealtimeSession) this.target).sendParams(map);
    }

    @Override
    public DescriptorBuilder withModality(int modality) {
        return this;
    }

    @Override
    public boolean isActive() {
        return ((RealtimeSession) this.target).isActive();
    }

    @Override
    public Object visitPropertySetter(PropertySetterDescriptor propertySetterDescriptor, Object data) {
        return visitFunction(propertySetterDescriptor, data);
    }

    /**
     * Returns the stub in target no matter which with* calls came before; every builder option is
     * accepted and ignored.
     */
    @Override
    public FunctionDescriptor build() {
        return (StubFunctionDescriptor) this.target;
    }

    @Override
    public void start() {
        ((RealtimeSession) this.target).start();
    }

    @Override
    public long getCount(long duration) {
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
    public Object visitValueParameter(ValueParameterDescriptor valueParameterDescriptor, Object data) {
        return null;
    }

    @Override
    public void sendAudio(byte[] bytes) {
        ((RealtimeSession) this.target).sendAudio(bytes);
    }

    @Override
    public long getAvailableCount(long duration, long now) {
        return 1L;
    }

    @Override
    public void shutdown() {
        ((RealtimeSession) this.target).shutdown();
    }

    /**
     * Kind 4 answers a MethodResult. Every other kind treats target as EarbudsAudio.
     */
    @Override
    public void onError(String message) {
        switch (this.kind) {
            case 4:
                ((MethodChannel.Result) this.target).error("QUERY_MEETING_SUMMARY_ERROR", message, null);
                break;
            default:
                AncModeDebouncer ancModeDebouncer;
                // The cached value is read and cleared under the spatializer lock, so if two
                // callers race, only one of them gets it. Completion runs outside the lock.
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

    @Override
    public Object visitFunction(FunctionDescriptor functionDescriptor, Object data) {
        return new BuilderDescriptor((DescriptorContext) this.target, functionDescriptor);
    }

    @Override
    public long getStartTime(long index) {
        return 0L;
    }

    @Override
    public Object visitTypeParameter(TypeParameterDescriptor typeParameterDescriptor, Object data) {
        return null;
    }

    @Override
    public void setVoice(String voice) {
        ((RealtimeSession) this.target).setVoice(voice);
    }

    @Override
    public Object visitModule(ModuleFragment moduleFragment, Object data) {
        return null;
    }

    @Override
    public boolean isClosed() {
        return ((RealtimeSession) this.target).isClosed();
    }

    @Override
    public boolean isReady() {
        return ((RealtimeSession) this.target).isReady();
    }

    @Override
    public DescriptorBuilder withSuspend() {
        return this;
    }

    public void attach(SessionEventDispatcher dispatcher) {
    }

    @Override
    public int getEventCount() {
        return ((RealtimeSession) this.target).getEventCount();
    }

    public void updateSlot(int slot, boolean acquire) {
        SlotPool slotPool = (SlotPool) this.target;
        if (acquire) {
            slotPool.acquire(slot);
        }
    }

    /**
     * target is a ReentrantLock here. Each lock needs an unlock from the same thread, and an
     * unlock by a thread that does not own the lock throws IllegalMonitorStateException.
     */
    @Override
    public void lock() {
        ((ReentrantLock) this.target).lock();
    }

    @Override
    public void putParam(String key, String value) {
        ((RealtimeSession) this.target).putParam(key, value);
    }

    public CryptoConfig getConfig() {
        return null;
    }

    @Override
    public String getSessionId() {
        return ((RealtimeSession) this.target).getSessionId();
    }

    public SessionError getError() {
        return (SessionError) this.target;
    }

    @Override
    public long getDuration(long index, long totalDuration) {
        return totalDuration;
    }

    public UUID getServiceUuid() {
        return ServiceIds.serviceUuid;
    }

    /**
     * Clears the sink that setEventSink stored.
     */
    @Override
    public void onCancel(Object arguments) {
        ((EventSinkHolder) this.target).sink = null;
    }

    /**
     * target may be null, so each callback call is guarded. A response with a non-zero status goes
     * through onErrCode, so the callback gets onError rather than onSuccess.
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
            // bluetoothDevice must be non-null here, because its address is logged.
            Log.d("行为控制", "--发送到普通耳机[" + bluetoothDevice.getAddress() + "]成功- " + commandBase.getParam());
        } else {
            Log.d("行为控制", "--发送到普通耳机[" + bluetoothDevice.getAddress() + "]成功- commandBase error");
        }
        if (commandBase.getStatus() != 0) {
            BaseError baseError = new BaseError(12296, "Device response an bad status : " + commandBase.getStatus());
            baseError.setOpCode(255);
            onErrCode(bluetoothDevice, baseError);
            return;
        }
        if (commandCallback2 != null) {
            commandCallback2.onSuccess();
        }
        CustomCmd customCmd = (CustomCmd) commandBase;
        // Response data is only logged, and only for types 2 and 0. By this point the callback has
        // already been told of success.
        if (commandBase.getType() == 2 || commandBase.getType() == 0) {
            CustomResponse response = (CustomResponse) customCmd.getResponse();
            if (response != null) {
                Log.d("处理数据", HexUtil.toHexString(response.getData()));
            }
        }
    }

    /**
     * A null error, a null message and an empty message all fall back to the default text. The
     * failure is logged even when there is no callback.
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
     * Both outcomes of the prewarm call leave the prewarm flag false.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        TtsService ttsService = (TtsService) this.target;
        TtsService.routePrewarmBusyOf(ttsService).set(false);
        TtsService.loggerOf(ttsService).error("tts route prewarm failed: " + e.getMessage());
    }

    /**
     * The finally block closes the response, releasing its connection, and resets the prewarm flag
     * even if logging throws.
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
     * First removes every pending callback and message on the handler, since a null token matches
     * all of them. It then looks for the entry whose token is this same object. If no entry
     * matches, nothing is rescheduled.
     */
    @Override
    public void onQueueUpdated(MessageToken messageToken, QueueResult queueResult) {
        MessageQueue messageQueue = (MessageQueue) this.target;
        Handler handler = messageQueue.handler;
        handler.removeCallbacksAndMessages(null);
        ArrayList arrayList = messageQueue.entries;
        int size = arrayList.size();
        int index = -1;
        for (int i = 0; i < size; i++) {
            if (messageToken == ((QueueEntry) arrayList.get(i)).token) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            return;
        }
        int next = index + 1;
        // The next entry is null after the last one. Posting with messageToken as the token lets
        // removeCallbacks cancel this task before its 200 ms delay ends.
        handler.postAtTime(new MessageTask(this, next < arrayList.size() ? (QueueEntry) arrayList.get(next) : null, queueResult, messageToken, 1), messageToken, SystemClock.uptimeMillis() + 200L);
    }

    @Override
    public DescriptorBuilder withValueParameters(List list) {
        return this;
    }

    public int getFormatVersion() {
        return 1;
    }

    /**
     * obj must be a ClassDescriptor. Supertypes whose classifier is not a class, or that the
     * mapper maps to null, are left out; the rest keep supertype order.
     */
    @Override
    public Iterable getSupertypeInfos(Object obj) {
        SupertypeMapper supertypeMapper = (SupertypeMapper) this.target;
        Iterable<KotlinType> supertypes = ((ClassDescriptor) obj).getTypeConstructor().getSupertypes();
        ArrayList arrayList = new ArrayList();
        for (KotlinType kotlinType : supertypes) {
            ClassifierDescriptor declarationDescriptor = kotlinType.getConstructor().getDeclarationDescriptor();
            ClassifierDescriptor original = declarationDescriptor != null ? declarationDescriptor.getOriginal() : null;
            ClassDescriptor classDescriptor = original instanceof ClassDescriptor ? (ClassDescriptor) original : null;
            SupertypeInfo mapSupertype = classDescriptor == null ? null : supertypeMapper.mapSupertype(classDescriptor);
            if (mapSupertype != null) {
                arrayList.add(mapSupertype);
            }
        }
        return arrayList;
    }

    @Override
    public DescriptorBuilder withType(KotlinType type) {
        return this;
    }

    /**
     * The error is always logged. Listeners hear of it only when the dispatcher has a handler, and
     * then on that handler's thread.
     */
    public void onAudioSinkError(Exception e) {
        MediaLog.error("MediaCodecAudioRenderer", "Audio sink error", e);
        EventListenerFactory eventListenerFactory = ((AudioRendererHost) this.target).eventDispatcher;
        Handler handler = (Handler) eventListenerFactory.handler;
        if (handler != null) {
            handler.post(new AudioSinkErrorTask(eventListenerFactory, e, 4));
        }
    }

    @Override
    public long getFirstAvailableIndex(long duration, long now) {
        return 0L;
    }

    /**
     * Each call counts pendingCount down. Only the call that brings it to zero or below builds the
     * groups, so this must run once per pending queue.
     */
    public void buildTrackGroups() {
        PlaybackQueue playbackQueue = (PlaybackQueue) this.target;
        if (--playbackQueue.pendingCount > 0) {
            return;
        }
        int total = 0;
        for (SampleQueue sampleQueue : playbackQueue.sampleQueues) {
            sampleQueue.prepare();
            total += sampleQueue.trackGroups.length;
        }
        // The first pass sized the array, and this pass copies in queue order. For example, queues
        // with 2 and 3 groups give 5 slots: the first queue's groups go at 0 and 1, the second's
        // at 2 to 4.
        TrackGroup[] trackGroupArr = new TrackGroup[total];
        int position = 0;
        for (SampleQueue sampleQueue2 : playbackQueue.sampleQueues) {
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
        playbackQueue.owner.onTrackGroupsAvailable(playbackQueue);
    }

    @Override
    public long getNextAvailableTime(long duration, long now) {
        return -9223372036854775807L;
    }

    public void detach(SessionEventDispatcher dispatcher) {
    }

    @Override
    public void unlock() {
        ((ReentrantLock) this.target).unlock();
    }

    @Override
    public SegmentRange getRange(long index) {
        return (SegmentRange) this.target;
    }

    public boolean shouldSkip(String str) {
        return false;
    }

    @Override
    public DescriptorBuilder withOwner(DeclarationOwner owner) {
        return this;
    }

    @Override
    public DescriptorBuilder withAnnotations(AnnotationSet additionalAnnotations) {
        return this;
    }

    /**
     * The listener is added before the activity is started, so it is in place when the result
     * arrives. A null binding throws before anything is registered.
     */
    public void startForResult(Intent intent, int requestCode, FileResultHandler fileResultHandler) throws Exception {
        ActivityBinding activityBinding = (ActivityBinding) this.target;
        if (activityBinding == null) {
            throw new Exception("No activity is available.");
        }
        ActivityResultListener activityResultListener = new ActivityResultListener(this, requestCode, fileResultHandler);
        ((ActivityBindingImpl) activityBinding).addResultListener(activityResultListener);
        ((Activity) ((ActivityBindingImpl) this.target).activity).startActivityForResult(intent, requestCode);
    }

    @Override
    public DescriptorBuilder withName(Name name) {
        return this;
    }

    /**
     * Returns null in these cases: no activity, no size value, no stream, a read error, or an
     * IOException or SecurityException while resolving the path.
     */
    public FileInfo readFile(Uri uri) {
        ActivityBinding activityBinding = (ActivityBinding) this.target;
        if (activityBinding == null) {
            Log.d("FileSelectorApiImpl", "Activity is not available.");
            return null;
        }
        ContentResolver contentResolver = ((Activity) ((ActivityBindingImpl) activityBinding).activity).getContentResolver();
        String displayName = null;
        Integer size = null;
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("_display_name");
                if (nameIndex >= 0) {
                    displayName = cursor.getString(nameIndex);
                }
                int sizeIndex = cursor.getColumnIndex("_size");
                // The buffer is sized from this column, so a file without a size value is not read
                // at all.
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
            // readFully demands exactly size bytes. A shorter stream throws EOFException, which
            // falls into the IOException handler and yields null. The whole file is held in
            // memory.
            new DataInputStream(stream).readFully(bytes);
        } catch (IOException e) {
            Log.w("FileSelectorApiImpl", e.getMessage());
            return null;
        }
        String path;
        FileError fileError = null;
        try {
            path = PathResolver.resolvePath((Activity) ((ActivityBindingImpl) this.target).activity, uri);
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
    public DescriptorBuilder withKind(int kind) {
        return this;
    }
}
