/*
 * Runs Flutter method calls that start microphone input or change runtime options, with kind
 * choosing the branch. Each branch first gets a session through requireSession(result) and stops
 * if that returns null. Otherwise the branch does its work and replies success, or it catches any
 * Throwable and replies through ErrorReporter. That reply carries an error code and the exception
 * message, or a fixed fallback when the message is null. Case 0 and the default branch drive the
 * multimodal chat session. Case 1 opens a host PCM input stream for voice translate, and case 2
 * updates the translate and TTS flags.
 */
package app.speech;

import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import ai.obdanix.live.RealtimeSession;
import ai.obdanix.live.VoiceTranslateSession;

public final class MicStartTask implements kotlin.jvm.functions.Function0<Object> {
    /**
     * Picks the branch in invoke. Values 0, 1 and 2 have their own cases, and any other value runs
     * the default branch.
     */
    public final int kind;
    /**
     * Its arguments are used only when they are a Map. Any other value, null included, is treated
     * as absent.
     */
    public final MethodCall call;
    /**
     * Passed to requireSession, then answered with success or an error by whichever branch runs
     * past the session check.
     */
    public final io.flutter.plugin.common.MethodChannel.Result result;
    public final VoiceTranslateController2 owner;

    /**
     * Parameters come in the order call, owner, result, kind, which differs from the order of the
     * fields.
     */
    public MicStartTask(MethodCall methodCall, VoiceTranslateController2 voiceTranslateController2, io.flutter.plugin.common.MethodChannel.Result methodResult, int i) {
        this.kind = i;
        this.call = methodCall;
        this.owner = voiceTranslateController2;
        this.result = methodResult;
    }

    @Override
    public final Object invoke() {
        Map map;
        String str;
        switch (this.kind) {
            // Starts capture on the chat session without beginning a debug record. Only the
            // record's audio source is set to "phone_microphone".
            case 0:
                Object obj = this.call.arguments;
                if (obj instanceof Map) {
                    map = (Map) obj;
                } else {
                    map = null;
                }
                if (map != null) {
                    map.get("preferBuiltInMic");
                }
                MultimodalChatSession chat = this.owner.translator;
                io.flutter.plugin.common.MethodChannel.Result methodResult = this.result;
                // A null session ends this branch with no further reply from this code.
                RealtimeSession session = chat.requireSession(methodResult);
                if (session != null) {
                    chat.debugRecorder.setAudioSource("phone_microphone");
                    try {
                        // Without a host audio bridge this throws an IllegalStateException that
                        // names the capability. The catch below turns it into an error reply, so
                        // capture never starts.
                        if (!NativeHostAudio.hasHostBridge()) {
                            throw new IllegalStateException(new StringBuilder("宿主音频桥未安装：").append("multimodalChat").append(" 不能回退到手机麦克风").toString());
                        }
                        chat.startInputCapture(session);
                        methodResult.success(null);
                    } catch (Throwable th) {
                        // A Throwable whose message is null gets the fixed fallback text instead.
                        String message = th.getMessage();
                        if (message == null) {
                            str = "录音启动失败";
                        } else {
                            str = message;
                        }
                        ErrorReporter.replyError(th, methodResult, "OBTUNE_AUDIO_RECORDING_START_FAILED", str);
                    }
                }
                // Unit is returned because Function0 must yield a value. Results reach Flutter
                // only through the result object.
                return kotlin.Unit.INSTANCE;
            // Opens a host input stream for the voice translate controller. channelName,
            // audioStream and recognitionState are read from the controller before the session
            // check.
            case 1:
                Object obj2 = this.call.arguments;
                if (obj2 instanceof Map) {
                    map = (Map) obj2;
                } else {
                    map = null;
                }
                if (map != null) {
                    map.get("preferBuiltInMic");
                }
                VoiceTranslateController controller = this.owner.voiceRecorder;
                String channelName = controller.channelName;
                NativeHostAudio audioStream = controller.audioStream;
                AsrDebugRecorder recognitionState = controller.recognitionState;
                io.flutter.plugin.common.MethodChannel.Result methodResult1 = this.result;
                VoiceTranslateSession translate = controller.requireSession(methodResult1);
                if (translate != null) {
                    // startRecord reports whether this call began a debug record. The catch uses
                    // that flag so it discards only a record this call owns.
                    boolean started = recognitionState.startRecord("phone_microphone");
                    try {
                        // finishAudio is called on the session before the bridge check and before
                        // the host input opens.
                        translate.finishAudio();
                        if (!NativeHostAudio.hasHostBridge()) {
                            throw new IllegalStateException(new StringBuilder("宿主音频桥未安装：").append(channelName).append(" 不能回退到手机麦克风").toString());
                        }
                        // The id has the form "<capability>:<sessionId>:input", e.g.
                        // "voiceTranslate:7:input".
                        String streamId = channelName + ':' + controller.sessionId + ":input";
                        // The adapter routes host PCM bytes to the controller's
                        // receiveHostPcm(byte[]). A false return from startInput becomes an
                        // exception, which the catch then reports.
                        if (!audioStream.startInput(streamId, new VoiceTranslateCallbackAdapter(1, controller, VoiceTranslateController.class, "receiveHostPcm", "receiveHostPcm([B)V", 0, 1))) {
                            throw new IllegalStateException("宿主音频输入启动失败");
                        }
                        // inputId is stored only after startInput succeeds, so a failed start
                        // leaves the earlier value in place.
                        controller.inputId = streamId;
                        methodResult1.success(null);
                    } catch (Throwable th2) {
                        if (started) {
                            recognitionState.discardCurrent();
                        }
                        String message = th2.getMessage();
                        if (message == null) {
                            str = "录音启动失败";
                        } else {
                            str = message;
                        }
                        ErrorReporter.replyError(th2, methodResult1, "OBTUNE_AUDIO_RECORDING_START_FAILED", str);
                    }
                }
                return kotlin.Unit.INSTANCE;
            // Updates runtime options. Missing or non-Map arguments become an empty map, and a
            // missing or non-Boolean flag defaults to true. For example, {ttsEnabled: false} gives
            // translateEnabled true and ttsEnabled false.
            case 2:
                Object obj3 = this.call.arguments;
                Map map2 = obj3 instanceof Map ? (Map) obj3 : null;
                if (map2 == null) {
                    map2 = kotlin.collections.MapsKt.emptyMap();
                }
                VoiceTranslateController controller2 = this.owner.voiceRecorder;
                Object obj4 = map2.get("translateEnabled");
                Boolean bool = obj4 instanceof Boolean ? (Boolean) obj4 : null;
                boolean translateEnabled = bool != null ? bool.booleanValue() : true;
                Object obj5 = map2.get("ttsEnabled");
                Boolean bool2 = obj5 instanceof Boolean ? (Boolean) obj5 : null;
                boolean ttsEnabled = bool2 != null ? bool2.booleanValue() : true;
                String channelName2 = controller2.channelName;
                io.flutter.plugin.common.MethodChannel.Result methodResult2 = this.result;
                VoiceTranslateSession translate2 = controller2.requireSession(methodResult2);
                if (translate2 != null) {
                    try {
                        // The session is updated before the controller's ttsEnabled copy. If
                        // updateFlagsPartial throws, the field keeps its old value and no stop is
                        // sent.
                        translate2.updateFlagsPartial(translateEnabled, ttsEnabled);
                        controller2.ttsEnabled = ttsEnabled;
                        // Turning TTS off sends a stop command and stops every host output stream
                        // named with "<capability>:". The input stream is not an output, so the
                        // recording goes on.
                        if (!ttsEnabled) {
                            controller2.playback.resetFarTimeline("stop:" + channelName2);
                            controller2.audioStream.stopStreamsWithPrefix(channelName2 + ':');
                        }
                        methodResult2.success(null);
                    } catch (Throwable th3) {
                        String message2 = th3.getMessage();
                        if (message2 == null) {
                            str = "运行时选项更新失败";
                        } else {
                            str = message2;
                        }
                        // Option failures use their own error code and fallback text, separate
                        // from the recording-start code.
                        ErrorReporter.replyError(th3, methodResult2, "OBTUNE_VOICE_TRANSLATE_RUNTIME_OPTIONS_FAILED", str);
                    }
                }
                return kotlin.Unit.INSTANCE;
            // Unlike case 0, this begins a debug record and finishes pending audio first. On
            // failure the record is discarded only if this call began it.
            default:
                Object obj6 = this.call.arguments;
                if (obj6 instanceof Map) {
                    map = (Map) obj6;
                } else {
                    map = null;
                }
                if (map != null) {
                    map.get("preferBuiltInMic");
                }
                MultimodalChatSession chat2 = this.owner.translator;
                AsrDebugRecorder recognitionState2 = chat2.debugRecorder;
                io.flutter.plugin.common.MethodChannel.Result methodResult3 = this.result;
                RealtimeSession session2 = chat2.requireSession(methodResult3);
                if (session2 != null) {
                    boolean started2 = recognitionState2.startRecord("phone_microphone");
                    try {
                        session2.finishAudio();
                        if (!NativeHostAudio.hasHostBridge()) {
                            throw new IllegalStateException(new StringBuilder("宿主音频桥未安装：").append("multimodalChat").append(" 不能回退到手机麦克风").toString());
                        }
                        // Capture starts only after the bridge check passes. startInputCapture can
                        // still throw, and that is handled by the same catch.
                        chat2.startInputCapture(session2);
                        methodResult3.success(null);
                    } catch (Throwable th4) {
                        if (started2) {
                            recognitionState2.discardCurrent();
                        }
                        String message3 = th4.getMessage();
                        if (message3 == null) {
                            str = "录音启动失败";
                        } else {
                            str = message3;
                        }
                        ErrorReporter.replyError(th4, methodResult3, "OBTUNE_AUDIO_RECORDING_START_FAILED", str);
                    }
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
