/*
 * Serves several unrelated roles, picked by the kind set in each constructor, and the six Object
 * fields hold a different type in each role. As host audio (kind 0) it buffers PCM for each output
 * stream and cuts it into whole frames for an OpusStreamEncoder that sends through the registered
 * HostAudioBridge. In the same role it decodes incoming Opus packets of the single input stream on
 * its own executor. The instance lock guards the input, outputs and finishing state, and
 * HostBridgeRegistry.lock guards every bridge lookup. Kind 1 keeps a map from media period ids to
 * their timelines, kind 2 answers tint lookups from id arrays, and the other kinds relay speech
 * and generation callbacks.
 */
package app.speech;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.DrawableUtils;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;
import androidx.core.graphics.ColorUtils;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.source.MediaSource;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import app.host.HostAudioBridge;
import app.host.HostOutputChannel;
import app.speechtranslate.TextApi;
import app.tts.TtsClient;
import app.voice.HostBridgeRegistry;
import app.voice.StreamRef;

import ai.obdanix.live.DesignResult;
import ai.obdanix.live.GenerationRequest;
import ai.obdanix.live.SpeechTranslationConfig2;
import ai.obdanix.live.SpeechTranslationListener;
import ai.obdanix.live.TtsListener;
import ai.obdanix.protocol.ImageEditRequest;
import ai.obdanix.protocol.TranscriptionResult2;
import ai.obdanix.protocol.TranslationResult;

import sdk.api.EventObserver;
import sdk.api.VoiceListener;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

public final class NativeHostAudio implements VoiceListener, EventObserver {
    // Role of this instance: 0 host audio, 1 media period tracking, 2 tint lists, other values stream callbacks.
    public final int kind;
    public final Object owner;
    /**
     * For kind 0, executor is the input decode executor and lock is the monitor. In that role
     * input is the current InputState, outputs maps stream id to encoder, and finishing holds ids
     * whose last frame was flushed but which are not yet stopped. The other kinds store other
     * types here, so every cast below assumes the matching kind.
     */
    public Object executor;
    public Object lock;
    public Object input;
    public Object outputs;
    public Object finishing;

    /**
     * Callback constructor: client goes to finishing, completed to owner, reference to executor,
     * listener to lock, request to input and sink to outputs. onVoices, onResponse and onError
     * read these back with the matching casts.
     */
    public NativeHostAudio(Object client, AtomicBoolean completed, Serializable reference, Object listener, Object request, Object sink, int kind) {
        this.kind = kind;
        finishing = client;
        owner = completed;
        executor = reference;
        lock = listener;
        input = request;
        outputs = sink;
    }

    public NativeHostAudio(EventDispatcher plugin) {
        kind = 0;
        owner = plugin;
        // A single thread decodes input packets one at a time, in the order receiveInput queued
        // them.
        executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(0));
        lock = new Object();
        // Insertion-ordered collections make stopStreamsWithPrefix visit streams in the order they
        // were added.
        outputs = new LinkedHashMap<>();
        finishing = new LinkedHashSet<>();
        HostAudioBridge bridge;
        // Registering this instance and reading the bridge happen in one block under the registry
        // lock. An existing bridge gets this instance as its listener; with no bridge, nothing is
        // attached here.
        synchronized (HostBridgeRegistry.lock) {
            HostBridgeRegistry.nativeAudio = this;
            bridge = HostBridgeRegistry.bridge;
        }
        if (bridge != null) {
            bridge.listener = this;
        }
    }

    /**
     * Kind 2: each array holds a group of ids, and getTintList tests membership in the executor,
     * outputs and finishing groups.
     */
    public NativeHostAudio() {
        kind = 2;
        owner = new int[]{2131165261, 2131165259, 2131165185};
        executor = new int[]{2131165209, 2131165244, 2131165216, 2131165211, 2131165212, 2131165215, 2131165214};
        lock = new int[]{2131165258, 2131165260, 2131165202, 2131165254, 2131165255, 2131165256, 2131165257};
        input = new int[]{2131165234, 2131165200, 2131165233};
        outputs = new int[]{2131165252, 2131165262};
        finishing = new int[]{2131165188, 2131165194, 2131165189, 2131165195};
    }

    /**
     * Kind 1: period is kept as owner, executor starts as an empty period-id queue, and lock
     * starts as an empty id-to-timeline map that updateSelection rebuilds. input, outputs and
     * finishing start null, which applySelection skips.
     */
    public NativeHostAudio(Timeline.Period period) {
        kind = 1;
        owner = period;
        executor = ImmutableList.of();
        lock = ImmutableMap.of();
    }

    /**
     * Linear scan; an empty array gives false.
     */
    public static boolean arrayContains(int[] array, int value) {
        for (int item : array) {
            if (item == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds four state sets that are checked in order, so disabled wins over pressed and focused,
     * and the empty set in last place acts as the default. Pressed and focused both get the theme
     * highlight composited over baseColor, so the two are the same color. For example, baseColor 0
     * places the highlight over a fully transparent base.
     */
    public static ColorStateList createButtonColorStateList(Context context, int baseColor) {
        int[] colors = new int[4];
        int highlightColor = ThemeUtils.getThemeAttrColor(context, 2130903132);
        colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, 2130903130);
        int[][] states = new int[4][];
        states[0] = new int[]{-android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_pressed};
        int pressedColor = ColorUtils.compositeColors(highlightColor, baseColor);
        states[2] = new int[]{android.R.attr.state_focused};
        int focusedColor = ColorUtils.compositeColors(highlightColor, baseColor);
        states[3] = new int[0];
        colors[1] = pressedColor;
        colors[2] = focusedColor;
        colors[3] = baseColor;
        return new ColorStateList(states, colors);
    }

    /**
     * Finds which period id in queue is the one the player is on now. The uid comes from the
     * current period index, or is null on an empty timeline, and a null uid matches nothing. While
     * content plays, the next ad group is looked up at the position in period time: the position
     * in microseconds minus the period's offset within its window. During an ad, or on an empty
     * timeline, that index is -1. The first matching queue entry wins, and playingPeriodId is
     * tried only when the queue is empty.
     */
    public static MediaSource.MediaPeriodId findCurrentPeriodId(Player player, ImmutableList queue, MediaSource.MediaPeriodId playingPeriodId, Timeline.Period period) {
        Player playerImpl = player;
        Timeline timeline = playerImpl.getCurrentTimeline();
        int index = 0;
        int periodIndex = playerImpl.getCurrentPeriodIndex();
        Object periodUid;
        if (timeline.isEmpty()) {
            periodUid = null;
        } else {
            periodUid = timeline.getUidOfPeriod(periodIndex);
        }
        int adGroupIndex = !playerImpl.isPlayingAd() && !timeline.isEmpty()
                ? timeline.getPeriod(periodIndex, period, false).getAdGroupIndexAfterPositionUs(Util.msToUs(playerImpl.getCurrentPosition()) - period.positionInWindowUs) : -1;
        for (; index < queue.size(); index++) {
            MediaSource.MediaPeriodId periodId = (MediaSource.MediaPeriodId) queue.get(index);
            if (isMatchingPeriod(periodId, periodUid, playerImpl.isPlayingAd(), playerImpl.getCurrentAdGroupIndex(), playerImpl.getCurrentAdIndexInAdGroup(), adGroupIndex)) {
                return periodId;
            }
        }
        if (queue.isEmpty() && playingPeriodId != null
                && isMatchingPeriod(playingPeriodId, periodUid, playerImpl.isPlayingAd(), playerImpl.getCurrentAdGroupIndex(), playerImpl.getCurrentAdIndexInAdGroup(), adGroupIndex)) {
            return playingPeriodId;
        }
        return null;
    }

    /**
     * Builds a three-layer bar from two square tiles whose side is the sizeRes dimension. The
     * first tile serves as the background and, tiled horizontally, as the progress layer; the
     * second tile is the secondary progress. A tile that is already a BitmapDrawable of exactly
     * that size is reused, and any other tile is drawn into a new ARGB_8888 bitmap.
     */
    public static LayerDrawable createProgressDrawable(ResourceManagerInternal manager, Context context, int sizeRes) {
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(sizeRes);
        Drawable drawable = manager.getDrawable(context, 2131165248);
        Drawable drawable1 = manager.getDrawable(context, 2131165249);
        BitmapDrawable drawable2;
        BitmapDrawable drawable3;
        if (drawable instanceof BitmapDrawable && drawable.getIntrinsicWidth() == dimensionPixelSize
                && drawable.getIntrinsicHeight() == dimensionPixelSize) {
            drawable2 = (BitmapDrawable) drawable;
            // A separate BitmapDrawable on the same bitmap lets the progress layer repeat without
            // changing the background layer's tile mode.
            drawable3 = new BitmapDrawable(drawable2.getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            drawable.draw(canvas);
            drawable2 = new BitmapDrawable(bitmap);
            drawable3 = new BitmapDrawable(bitmap);
        }
        drawable3.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable drawable4;
        if (drawable1 instanceof BitmapDrawable && drawable1.getIntrinsicWidth() == dimensionPixelSize
                && drawable1.getIntrinsicHeight() == dimensionPixelSize) {
            drawable4 = (BitmapDrawable) drawable1;
        } else {
            Bitmap bitmap = Bitmap.createBitmap(dimensionPixelSize, dimensionPixelSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable1.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            drawable1.draw(canvas);
            drawable4 = new BitmapDrawable(bitmap);
        }
        // Layer order matters, because setId below addresses layers 0, 1 and 2 by index.
        LayerDrawable drawable5 = new LayerDrawable(new Drawable[]{drawable2, drawable4, drawable3});
        drawable5.setId(0, android.R.id.background);
        drawable5.setId(1, android.R.id.secondaryProgress);
        drawable5.setId(2, android.R.id.progress);
        return drawable5;
    }

    /**
     * Reads the registered bridge under the registry lock and returns true only while one is
     * installed.
     */
    public static boolean hasHostBridge() {
        HostAudioBridge bridge;
        synchronized (HostBridgeRegistry.lock) {
            bridge = HostBridgeRegistry.bridge;
        }
        return bridge != null;
    }

    /**
     * The period uid must match first, and a null periodUid never equals the stored uid. After
     * that, an ad id matches on ad group and ad index, while a content id needs adGroupIndex -1
     * and the same next ad group. For example, content before the second ad group matches only an
     * id whose nextAdGroupIndex is 1.
     */
    public static boolean isMatchingPeriod(MediaSource.MediaPeriodId periodId, Object periodUid, boolean isAd, int adGroupIndex, int adIndexInGroup, int nextAdGroupIndex) {
        Object uid = periodId.periodUid;
        int groupIndex = periodId.adGroupIndex;
        if (!uid.equals(periodUid)) {
            return false;
        }
        return isAd && groupIndex == adGroupIndex && periodId.adIndexInAdGroup == adIndexInGroup
                || !isAd && groupIndex == -1 && periodId.nextAdGroupIndex == nextAdGroupIndex;
    }

    public static void setPorterDuffColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        // Mutating first gives the drawable its own state, so the filter does not reach other
        // drawables that share its constant state. When mutation is not allowed, the filter is set
        // on the shared instance.
        if (DrawableUtils.canSafelyMutateDrawable(drawable)) {
            drawable = drawable.mutate();
        }
        // A null mode falls back to SRC_IN, the drawable manager's default mode.
        if (mode == null) {
            mode = PorterDuff.Mode.SRC_IN;
        }
        PorterDuffColorFilter filter;
        // The filter comes from the manager's cache, which is read under the class lock.
        synchronized (ResourceManagerInternal.class) {
            filter = ResourceManagerInternal.getPorterDuffColorFilter(color, mode);
        }
        drawable.setColorFilter(filter);
    }

    /**
     * Maps a tint id to a ColorStateList. Some ids map to fixed color resources, some build button
     * lists from theme colors, and the id groups held in executor, outputs and finishing map to
     * one list per group. Any other id gets null. This only works on a kind 2 instance, because
     * the groups are read as the int arrays set by the no-argument constructor.
     */
    public ColorStateList getTintList(Context context, int resId) {
        if (resId == 2131165205) {
            return AppCompatResources.getColorStateList(context, 2131034133);
        }
        if (resId == 2131165251) {
            return AppCompatResources.getColorStateList(context, 2131034136);
        }
        if (resId == 2131165250) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList list = ThemeUtils.getThemeAttrColorStateList(context, 2130903137);
            // A stateful theme list supplies its own disabled color; otherwise
            // getDisabledThemeAttrColor derives one. In both branches the checked state takes a
            // second theme color, and the default comes last.
            if (list != null && list.isStateful()) {
                colors[0] = list.getColorForState(states[0] = new int[]{-android.R.attr.state_enabled}, 0);
                states[1] = new int[]{android.R.attr.state_checked};
                colors[1] = ThemeUtils.getThemeAttrColor(context, 2130903131);
                states[2] = new int[0];
                colors[2] = list.getDefaultColor();
            } else {
                states[0] = new int[]{-android.R.attr.state_enabled};
                colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, 2130903137);
                states[1] = new int[]{android.R.attr.state_checked};
                colors[1] = ThemeUtils.getThemeAttrColor(context, 2130903131);
                states[2] = new int[0];
                colors[2] = ThemeUtils.getThemeAttrColor(context, 2130903137);
            }
            return new ColorStateList(states, colors);
        }
        if (resId == 2131165193) {
            return createButtonColorStateList(context, ThemeUtils.getThemeAttrColor(context, 2130903130));
        }
        if (resId == 2131165187) {
            return createButtonColorStateList(context, 0);
        }
        if (resId == 2131165192) {
            return createButtonColorStateList(context, ThemeUtils.getThemeAttrColor(context, 2130903128));
        }
        // The two ids excluded here skip the group checks and reach the final return below.
        if (resId != 2131165246 && resId != 2131165247) {
            if (arrayContains((int[]) executor, resId)) {
                return ThemeUtils.getThemeAttrColorStateList(context, 2130903133);
            }
            if (arrayContains((int[]) outputs, resId)) {
                return AppCompatResources.getColorStateList(context, 2131034132);
            }
            if (arrayContains((int[]) finishing, resId)) {
                return AppCompatResources.getColorStateList(context, 2131034131);
            }
            if (resId == 2131165243) {
                return AppCompatResources.getColorStateList(context, 2131034134);
            }
            return null;
        }
        return AppCompatResources.getColorStateList(context, 2131034135);
    }

    /**
     * Queues PCM for a host output stream and returns whether every full frame was encoded and
     * sent. With no bridge it returns false and keeps no state. The first write to a stream
     * creates its encoder and opens the output on the bridge, and later writes reuse that encoder.
     * Writing to a finishing stream takes it out of finishing.
     */
    public boolean writeAudio(String streamId, byte[] data, int sampleRate, int channels) throws OpusException {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(streamId, "streamId");
        HostAudioBridge bridge;
        synchronized (HostBridgeRegistry.lock) {
            bridge = HostBridgeRegistry.bridge;
        }
        if (bridge == null) {
            return false;
        }
        OpusStreamEncoder encoder;
        boolean created;
        // Lookup and creation happen under the lock, so only one caller creates the encoder for a
        // new id, and only that caller runs startOutput, outside the lock.
        synchronized (this.lock) {
            ((LinkedHashSet) finishing).remove(streamId);
            encoder = (OpusStreamEncoder) ((LinkedHashMap) outputs).get(streamId);
            if (encoder == null) {
                encoder = new OpusStreamEncoder(new StreamRef(streamId, sampleRate, channels));
                ((LinkedHashMap) outputs).put(streamId, encoder);
                created = true;
            } else {
                created = false;
            }
        }
        if (created) {
            Object started;
            try {
                bridge.startOutput(encoder.config);
                started = Boolean.TRUE;
            } catch (Throwable th) {
                started = kotlin.ResultKt.createFailure(th);
            }
            Throwable error = (started instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) started).exception : null);
            if (error != null) {
                // The two-argument remove drops the entry only if it still maps to this encoder,
                // so a newer encoder for the same id is kept.
                synchronized (this.lock) {
                    ((LinkedHashMap) outputs).remove(streamId, encoder);
                }
                Log.e("NativeHostAudio", "host startOutput failed stream=" + streamId, error);
                started = Boolean.FALSE;
            }
            if (!(Boolean) started) {
                return false;
            }
        }
        Object sent;
        try {
            int frameBytes = encoder.frameBytes;
            ByteArrayOutputStream buffer = encoder.output;
            buffer.write(data);
            byte[] pending = buffer.toByteArray();
            int offset = 0;
            boolean allSent = true;
            // Sends every complete frame and keeps the remainder buffered for the next call.
            while (pending.length - offset >= frameBytes) {
                int end = offset + frameBytes;
                // The encode call comes before && so every frame is still encoded after an earlier
                // one fails, and allSent only records the failure. For example, with frameBytes
                // 640 and 1500 bytes pending, the slices 0-640 and 640-1280 are sent and 220 bytes
                // remain.
                allSent = encoder.encodeToQueue(Arrays.copyOfRange(pending, offset, end), bridge) && allSent;
                offset = end;
            }
            // The buffer is rebuilt to hold only the leftover bytes, which are always fewer than
            // one frame.
            buffer.reset();
            if (offset < pending.length) {
                buffer.write(pending, offset, pending.length - offset);
            }
            sent = allSent;
        } catch (Throwable th) {
            sent = kotlin.ResultKt.createFailure(th);
        }
        // Any exception during buffering or encoding is logged and turned into false, and the
        // encoder stays registered.
        Throwable error = (sent instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) sent).exception : null);
        if (error != null) {
            Log.e("NativeHostAudio", "host Opus encode/send failed stream=" + streamId, error);
            sent = Boolean.FALSE;
        }
        return (Boolean) sent;
    }

    /**
     * Ids from both the active and the finishing streams are copied under the lock, and each is
     * stopped afterwards, because stopOutput removes from the same collections. Matching is
     * case-sensitive, and an empty prefix matches every stream.
     */
    public void stopStreamsWithPrefix(String prefix) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(prefix, "prefix");
        ArrayList<String> matching;
        synchronized (lock) {
            Iterable iterable = kotlin.collections.SetsKt.plus(((LinkedHashMap) outputs).keySet(), (Iterable) finishing);
            matching = new ArrayList<>();
            for (Object id : iterable) {
                if (kotlin.text.StringsKt.startsWith((String) id, prefix, false)) {
                    matching.add((String) id);
                }
            }
        }
        for (String id : matching) {
            stopOutput(id);
        }
    }

    /**
     * Drops the stream from local state and posts a player error event only when the id was active
     * or finishing, so an error for an unknown or already stopped stream is only logged. The event
     * target is the id up to its first colon, so "session:7" goes to "session", and an id without
     * a colon is used whole.
     */
    public void reportError(String streamId, String code, String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(streamId, "streamId");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        Log.e("NativeHostAudio", "host audio error stream=" + streamId + " code=" + code + " message=" + message);
        boolean removed;
        synchronized (lock) {
            Object removedEncoder = ((LinkedHashMap) outputs).remove(streamId);
            boolean wasFinishing = ((LinkedHashSet) finishing).remove(streamId);
            removed = removedEncoder != null || wasFinishing;
        }
        if (removed) {
            EventDispatcher plugin = (EventDispatcher) owner;
            plugin.postEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("type", "player"),
                    new kotlin.Pair("state", "error"), new kotlin.Pair("reason", code), new kotlin.Pair("message", message),
                    new kotlin.Pair("route", "host"), new kotlin.Pair("streamId", streamId),
                    new kotlin.Pair("timestampMs", Long.valueOf(System.currentTimeMillis()))), kotlin.text.StringsKt.substringBefore(streamId, ':', streamId), "audioPlayer");
        }
    }

    /**
     * Makes streamId the single input stream. Any previous input is stopped on the bridge first,
     * with its errors ignored, and is replaced by a new state holding a fresh Opus decoder for the
     * stream's rate and channel count. A failure to build the decoder surfaces as
     * IllegalStateException. If the bridge fails to start, input is cleared and false is returned;
     * with no bridge, false is returned and the current input is left as it was.
     */
    public boolean startInput(String streamId, kotlin.jvm.functions.Function1<byte[], kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(streamId, "streamId");
        HostAudioBridge bridge;
        synchronized (HostBridgeRegistry.lock) {
            bridge = HostBridgeRegistry.bridge;
        }
        if (bridge == null) {
            return false;
        }
        StreamRef streamRef = new StreamRef(streamId);
        synchronized (lock) {
            InputState previous = (InputState) input;
            if (previous != null) {
                try {
                    bridge.stopInput(previous.config().streamId);
                } catch (Throwable th) {
                    kotlin.ResultKt.createFailure(th);
                }
            }
            OpusDecoder decoder;
            try {
                decoder = new OpusDecoder(streamRef.sampleRate, streamRef.channelCount);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
            input = new InputState(streamRef, decoder, callback);
        }
        Object started;
        try {
            bridge.startInput(streamRef);
            started = Boolean.TRUE;
        } catch (Throwable th) {
            started = kotlin.ResultKt.createFailure(th);
        }
        Throwable error = (started instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) started).exception : null);
        if (error != null) {
            synchronized (lock) {
                input = null;
            }
            Log.e("NativeHostAudio", "host startInput failed stream=" + streamId, error);
            started = Boolean.FALSE;
        }
        return (Boolean) started;
    }

    /**
     * Local input state is cleared only when streamId is the current input, but the bridge is
     * asked to stop streamId in every case. Bridge failures are only logged.
     */
    public void stopInput(String streamId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(streamId, "streamId");
        Object result;
        synchronized (lock) {
            InputState current = (InputState) input;
            result = null;
            if (kotlin.jvm.internal.Intrinsics.areEqual(current != null ? current.config().streamId : null, streamId)) {
                input = null;
            }
        }
        try {
            HostAudioBridge bridge;
            synchronized (HostBridgeRegistry.lock) {
                bridge = HostBridgeRegistry.bridge;
            }
            if (bridge != null) {
                bridge.stopInput(streamId);
                result = kotlin.Unit.INSTANCE;
            }
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        Throwable error = (result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null);
        if (error != null) {
            Log.e("NativeHostAudio", "host stopInput failed stream=" + streamId, error);
        }
    }

    /**
     * The host transport hands in one Opus packet of the running input stream. It is decoded on
     * the input executor and the 16-bit little-endian PCM goes to the input's consumer. Packets of
     * any other stream are dropped.
     */
    public void receiveInput(String streamId, byte[] packet) {
        ((java.util.concurrent.ExecutorService) executor).execute(() -> {
            InputState current;
            synchronized (lock) {
                current = (InputState) input;
            }
            // A packet is checked against the input that is current when the task runs, not when
            // it was queued.
            if (current == null || !current.config().streamId.equals(streamId)) {
                return;
            }
            try {
                // The buffer holds 120 ms per channel, the longest Opus frame. At 16000 Hz mono
                // that is 16000 * 120 / 1000 = 1920 samples.
                short[] samples = new short[current.config().sampleRate * 120 / 1000 * current.config().channelCount];
                int decoded = current.decoder().decode(packet, 0, packet.length, samples, 0, samples.length / current.config().channelCount, false);
                // decode returns samples per channel, so the byte count is decoded * channels * 2.
                // For example, 320 mono samples give 640 bytes, and exactly that many shorts are
                // copied.
                byte[] pcm = new byte[decoded * current.config().channelCount * 2];
                java.nio.ByteBuffer.wrap(pcm).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, pcm.length / 2);
                current.consumePcm().invoke(pcm);
            } catch (Throwable error) {
                Log.e("NativeHostAudio", "host Opus input decode failed stream=" + streamId, error);
            }
        });
    }

    /**
     * Forgets the stream locally, whether it was active or finishing, then removes and closes its
     * host channel if the bridge has one. A missing bridge or a missing channel is not an error.
     */
    public void stopOutput(String streamId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(streamId, "streamId");
        synchronized (lock) {
            ((LinkedHashMap) outputs).remove(streamId);
            ((LinkedHashSet) finishing).remove(streamId);
        }
        Object result;
        try {
            HostAudioBridge bridge;
            synchronized (HostBridgeRegistry.lock) {
                bridge = HostBridgeRegistry.bridge;
            }
            if (bridge != null) {
                HostOutputChannel channel = bridge.outputs.remove(streamId);
                if (channel != null) {
                    channel.close();
                }
                result = kotlin.Unit.INSTANCE;
            } else {
                result = null;
            }
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        Throwable error = (result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null);
        if (error != null) {
            Log.e("NativeHostAudio", "host stopOutput failed stream=" + streamId, error);
        }
    }

    /**
     * Flushes a stream's remaining bytes and marks it finishing. Only an active stream is flushed;
     * an unknown id or a missing bridge does nothing. The id stays in finishing until stopOutput
     * or reportError removes it, or until a later writeAudio creates a new encoder for it.
     */
    public void finishOutput(String streamId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(streamId, "streamId");
        HostAudioBridge bridge;
        synchronized (HostBridgeRegistry.lock) {
            bridge = HostBridgeRegistry.bridge;
        }
        if (bridge == null) {
            return;
        }
        OpusStreamEncoder encoder;
        synchronized (lock) {
            encoder = (OpusStreamEncoder) ((LinkedHashMap) outputs).remove(streamId);
            if (encoder != null) {
                ((LinkedHashSet) finishing).add(streamId);
            } else {
                encoder = null;
            }
        }
        if (encoder != null) {
            Object result;
            try {
                ByteArrayOutputStream buffer = encoder.output;
                byte[] remaining = buffer.toByteArray();
                buffer.reset();
                kotlin.jvm.internal.Intrinsics.checkNotNull(remaining);
                if (remaining.length != 0) {
                    // The last partial frame is padded with zeros to a full frame.
                    byte[] padded = Arrays.copyOf(remaining, encoder.frameBytes);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(padded, "copyOf(...)");
                    encoder.encodeToQueue(padded, bridge);
                }
                // The end marker is queued only on a channel that is still active.
                HostOutputChannel channel = bridge.outputs.get(streamId);
                if (channel != null && channel.active.get()) {
                    channel.queue.offer(HostOutputChannel.END_OF_STREAM);
                }
                result = kotlin.Unit.INSTANCE;
            } catch (Throwable th) {
                result = kotlin.ResultKt.createFailure(th);
            }
            Throwable error = (result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null);
            if (error != null) {
                // On failure the id is also dropped from finishing, so no local state remains for
                // it.
                synchronized (lock) {
                    ((LinkedHashSet) finishing).remove(streamId);
                }
                Log.e("NativeHostAudio", "host finishOutput failed stream=" + streamId, error);
            }
        }
    }

    /**
     * Rebuilds the period-to-timeline map held in lock. When the queue in executor is empty, only
     * outputs, finishing and input are recorded, and an id shared by two of them is added once.
     * Otherwise every queued id is recorded, plus input when it is not in the queue.
     */
    public void updateSelection(Timeline timeline) {
        ImmutableMap.Builder builder = ImmutableMap.builder();
        if (((ImmutableList) executor).isEmpty()) {
            applySelection(builder, (MediaSource.MediaPeriodId) outputs, timeline);
            if (!Objects.equal(finishing, outputs)) {
                applySelection(builder, (MediaSource.MediaPeriodId) finishing, timeline);
            }
            if (!Objects.equal(input, outputs) && !Objects.equal(input, finishing)) {
                applySelection(builder, (MediaSource.MediaPeriodId) input, timeline);
            }
        } else {
            for (int i = 0; i < ((ImmutableList) executor).size(); i++) {
                applySelection(builder, (MediaSource.MediaPeriodId) ((ImmutableList) executor).get(i), timeline);
            }
            if (!((ImmutableList) executor).contains(input)) {
                applySelection(builder, (MediaSource.MediaPeriodId) input, timeline);
            }
        }
        // The new map replaces the old one only after applySelection has used the old one as a
        // cache.
        lock = builder.buildOrThrow();
    }

    /**
     * Null ids are skipped. An id whose uid appears in the new timeline maps to that timeline;
     * otherwise the timeline stored for it in the previous map is kept, and an id found in neither
     * is dropped.
     */
    public void applySelection(ImmutableMap.Builder builder, MediaSource.MediaPeriodId periodId, Timeline timeline) {
        if (periodId != null) {
            if (timeline.getIndexOfPeriod(periodId.periodUid) != -1) {
                builder.put(periodId, timeline);
                return;
            }
            Timeline cached = (Timeline) ((ImmutableMap) lock).get(periodId);
            if (cached != null) {
                builder.put(periodId, cached);
            }
        }
    }

    /**
     * Ignored once the completed flag is set. Otherwise the latest result is stored, passed to the
     * listener, and then handed to TextApi.handleEvent together with the shared flag and
     * references.
     */
    @Override
    public void onVoices(TranslationResult translationResult) {
        if (((AtomicBoolean) owner).get()) {
            return;
        }
        ((AtomicReference) executor).set(translationResult);
        ((SpeechTranslationListener) lock).onTranslation(translationResult);
        TextApi.handleEvent((TextApi) finishing, (SpeechTranslationConfig2) input, translationResult,
                (SpeechTranslationListener) lock, (AtomicBoolean) owner, (AtomicReference) outputs, (AtomicReference) executor);
    }

    @Override
    public void onResponse(ImageEditRequest imageEditRequest) {
        // compareAndSet lets only the first response through and also sets the completed flag that
        // onVoices checks.
        if (!((AtomicBoolean) owner).compareAndSet(false, true)) {
            return;
        }
        DesignResult email = new DesignResult((String) executor, ((GenerationRequest) lock).getStyle(), imageEditRequest, (TranscriptionResult2) input);
        ((TtsListener) outputs).onChunk(email);
    }

    @Override
    public void onError(Throwable th) {
        // Kind 3 sends the error to TextApi with the listener held in lock; every other kind sends
        // it to TtsClient with the listener held in outputs.
        switch (kind) {
            case 3:
                TextApi.handleError((TextApi) finishing, (AtomicBoolean) owner, (SpeechTranslationListener) lock, th);
                return;
            default:
                TtsClient.handleError((TtsClient) finishing, (AtomicBoolean) owner, (TtsListener) outputs, th);
                return;
        }
    }
}
