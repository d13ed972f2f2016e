package app.audio.external;

import app.talretec.AiSessionConfig;
import app.talretec.SessionRef;
import app.talretec.TalreTecSdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.EventChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.SupervisorKt;

/**
 * State of the little_fan_sdk plugin: the event sink, the current AI session, answer playback on
 * its own AudioTrack, the external PCM recorder, the visual-QA protection window and the last
 * location snapshot. MethodCallRouter drives it from the method channel, SimultaneousCallback
 * from the event channel, and the glasses' callbacks through PluginActionHandler.
 */
public final class ExternalAudioBridge {
    private static final String TAG = "PrilaZaSdkPlugin";
    // How long a started visual question keeps non-forced stopAiSession calls away.
    private static final long VISUAL_QA_PROTECT_MS = 15000L;
    private static final int PLAYBACK_SAMPLE_RATE = 16000;

    public final Context context;
    public volatile EventChannel.EventSink eventSink;
    public volatile SessionRef session;
    public volatile String sessionState = "idle";
    public final AtomicBoolean sessionCreating = new AtomicBoolean(false);
    public final AtomicBoolean connected = new AtomicBoolean(false);
    // Set while the glasses record for an AI chat.
    public final AtomicBoolean isRecording = new AtomicBoolean(false);
    public volatile boolean aiChatSuppressed;
    public volatile String pendingVisualQaPrompt;
    // Epoch milliseconds until which a non-forced stopAiSession is refused; 0 when unset.
    public volatile long visualQaProtectedUntil;

    public volatile AudioTrack audioTrack;
    public volatile boolean hasReceivedAudio;
    public volatile boolean playSimultaneousAudio = true;
    public volatile boolean resumeRecorderPending;
    public AudioFocusRequest focusRequest;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Runnable stopProtectionTask = () -> clearStopProtection("playbackIdle");

    public volatile boolean externalRecording;
    public volatile Job recordingJob;
    public AudioRecord externalRecorder;

    public Double latitude;
    public Double longitude;
    public Float accuracy;
    public String address;
    public Long capturedAt;

    public final SimultaneousCallback interpretationCallback;
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(
            SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
    // One worker keeps answer chunks in arrival order.
    public final CoroutineScope playbackScope = CoroutineScopeKt.CoroutineScope(
            SupervisorKt.SupervisorJob(null)
                    .plus(Dispatchers.getIO().limitedParallelism(1, null)));

    public ExternalAudioBridge(Activity activity) {
        this.context = activity;
        this.interpretationCallback = new SimultaneousCallback(this);
    }

    /**
     * Sends {event, data} to the Flutter side on the main thread; without a listener the event
     * is dropped.
     */
    public void emitEvent(Object data, String name) {
        mainHandler.post(() -> {
            EventChannel.EventSink sink = eventSink;
            if (sink == null) {
                Log.d(TAG, "emitEvent skipped, no listener: " + name);
                return;
            }
            sink.success(MapsKt.mapOf(new Pair<>("event", name), new Pair<>("data", data)));
        });
    }

    /** Plays one answer or interpretation chunk on the plugin's track, after earlier chunks. */
    public static void handleAudioChunk(ExternalAudioBridge plugin, byte[] bytes) {
        if (!plugin.hasReceivedAudio) {
            plugin.hasReceivedAudio = true;
        }
        BuildersKt.launch(plugin.playbackScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AudioPlayback(plugin, bytes, null));
    }

    /** Builds the playback track when missing; answers are 16 kHz mono PCM on the media stream. */
    public void ensureMediaRoute() {
        AudioTrack track = audioTrack;
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
            return;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(PLAYBACK_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(PLAYBACK_SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(minBufferSize > 0 ? minBufferSize * 4 : 4096)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }

    public void requestAudioFocus() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return;
        }
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .build();
        }
        audioManager.requestAudioFocus(focusRequest);
    }

    /** Stops answer playback: chunks not yet written are dropped and the track paused. */
    public void stopPlayback() {
        JobKt.cancelChildren(playbackScope.getCoroutineContext(), (CancellationException) null);
        AudioTrack track = audioTrack;
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
            BuildersKt.launch(playbackScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PausePlayback(this, null));
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
    }

    /**
     * Ends the visual-QA hold on non-forced stopAiSession calls (on a failure, or once playback
     * has been idle) and drops a pending recorder resume.
     */
    public void clearStopProtection(String reason) {
        mainHandler.removeCallbacks(stopProtectionTask);
        if (resumeRecorderPending) {
            Log.d(TAG, "clearStopProtection: " + reason);
        }
        resumeRecorderPending = false;
        visualQaProtectedUntil = 0L;
    }

    public void updateSessionState(String state) {
        Log.d(TAG, "session state: " + sessionState + " -> " + state);
        sessionState = state;
    }

    /**
     * Opens an AI chat unless one is being created. The session is ready when AiSessionCallback
     * reports it.
     */
    public void startAiChat(String language, String voice, boolean autoPlayAudio, String reason) {
        if (!sessionCreating.compareAndSet(false, true)) {
            Log.d(TAG, "startAiChat skip: session is being created, reason=" + reason);
            return;
        }
        Log.d(TAG, "startAiChat: language=" + language + ", voice=" + voice + ", reason=" + reason);
        isRecording.set(true);
        updateSessionState("creating");
        TalreTecSdk.createSession(new AiSessionCallback(this), new AiSessionConfig(language, voice, autoPlayAudio));
    }

    public void stopAiSession() {
        TalreTecSdk.stopAiSession();
        stopPlayback();
        session = null;
        sessionCreating.set(false);
        connected.set(false);
        isRecording.set(false);
        visualQaProtectedUntil = 0L;
        updateSessionState("stopped");
    }

    /** The device started recording while AI chat is suppressed: drop that recording. */
    public void cancelDeviceRecord() {
        isRecording.set(false);
        Log.d(TAG, "cancelDeviceRecord");
    }

    /** A visual question starts: stopAiSession is refused until its answer can arrive. */
    public void beginCapture(String reason) {
        visualQaProtectedUntil = System.currentTimeMillis() + VISUAL_QA_PROTECT_MS;
        Log.d(TAG, "visual QA capture begins: reason=" + reason);
    }

    /** The image arrived; the protection window now counts from the question being sent. */
    public void finishCapture(String reason) {
        visualQaProtectedUntil = System.currentTimeMillis() + VISUAL_QA_PROTECT_MS;
        Log.d(TAG, "visual QA capture finished: reason=" + reason);
    }

    /** Keeps a copy of the captured image in the app's pictures folder for display. */
    public String saveDisplayCopy(long timestamp, byte[] bytes) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        File file = new File(dir, "visual_qa_" + timestamp + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "saveDisplayCopy error", e);
            return null;
        }
    }

    /** Reads the microphone in packets and emits them as onExternalRecorderData. */
    public void startExternalRecording(int sampleRate, int packetSizeBytes, int audioSource) {
        if (externalRecording) {
            return;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, packetSizeBytes * 2));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IllegalStateException("AudioRecord not initialized");
        }
        recorder.startRecording();
        externalRecorder = recorder;
        externalRecording = true;
        recordingJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ExternalRecordingLoop(this, packetSizeBytes, recorder, null));
    }

    /** Ends the recorder loop; resumeLater marks the recorder to be started again after playback. */
    public void stopExternalRecording(boolean resumeLater) {
        resumeRecorderPending = resumeLater;
        externalRecording = false;
        Job job = recordingJob;
        if (job == null) {
            stopExternalRecorder();
        }
    }

    public synchronized void stopExternalRecorder() {
        AudioRecord recorder = externalRecorder;
        externalRecorder = null;
        if (recorder == null) {
            return;
        }
        try {
            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "stop external recorder error", e);
        }
        recorder.release();
    }

    /**
     * The location the AI session asks for: the last setLocationSnapshot values, else the copy
     * kept in SharedPreferences little_fan_location.
     */
    public LocationSnapshot buildLocationSnapshot() {
        if (latitude != null && longitude != null) {
            return new LocationSnapshot(latitude, longitude, accuracy, address, capturedAt);
        }
        SharedPreferences prefs = context.getSharedPreferences("little_fan_location", 0);
        if (!prefs.contains("latitude") || !prefs.contains("longitude")) {
            return new LocationSnapshot(null, null, null, null, null);
        }
        float storedAccuracy = prefs.getFloat("accuracy", Float.NaN);
        return new LocationSnapshot(
                Double.longBitsToDouble(prefs.getLong("latitude", 0L)),
                Double.longBitsToDouble(prefs.getLong("longitude", 0L)),
                Float.isNaN(storedAccuracy) ? null : storedAccuracy,
                prefs.getString("address", null),
                prefs.getLong("capturedAt", 0L));
    }
}
