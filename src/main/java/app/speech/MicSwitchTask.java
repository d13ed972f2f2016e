/*
 * Runs Flutter method calls that switch the multimodal chat or voice translate input between phone
 * and hardware microphone, with kind choosing the branch. Each branch gets a session through
 * requireSession(result) and does nothing further when it is null. Cases 0 and 3 stop input: they
 * close the debug record, call session.start(), stop capture and reply success. Cases 1, 2 and 4
 * start capture labelled as the hardware microphone. The default branch only prepares a
 * phone-microphone round. Start and prepare branches turn any Throwable into an ErrorReporter
 * reply.
 */
package app.speech;


import ai.obdanix.live.RealtimeSession;
import ai.obdanix.live.VoiceTranslateSession;

public final class MicSwitchTask implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    public final VoiceTranslateController2 owner;
    public final io.flutter.plugin.common.MethodChannel.Result result;

    /**
     * No MethodCall is kept, and no branch reads call arguments.
     */
    public MicSwitchTask(VoiceTranslateController2 voiceTranslateController2, io.flutter.plugin.common.MethodChannel.Result methodResult, int i) {
        this.kind = i;
        this.owner = voiceTranslateController2;
        this.result = methodResult;
    }

    @Override
    public final Object invoke() {
        String streamId;
        String errorMessage;
        switch (this.kind) {
            // This branch has no try block. An exception from onRecordingStopped, start or
            // stopInputCapture leaves invoke before success is sent.
            case 0:
                MultimodalChatSession chat = this.owner.translator;
                io.flutter.plugin.common.MethodChannel.Result methodResult = this.result;
                RealtimeSession session = chat.requireSession(methodResult);
                if (session != null) {
                    // The debug record is stopped first, then session.start() runs, and input
                    // capture stops last.
                    AsrDebugRecorder.onRecordingStopped(chat.debugRecorder);
                    session.start();
                    chat.stopInputCapture();
                    methodResult.success(null);
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                MultimodalChatSession chat2 = this.owner.translator;
                io.flutter.plugin.common.MethodChannel.Result methodResult2 = this.result;
                RealtimeSession session2 = chat2.requireSession(methodResult2);
                if (session2 != null) {
                    // An exception from finishAudio or startInputCapture is reported on the
                    // channel, and only a record begun by this call is discarded.
                    boolean started2 = chat2.debugRecorder.startRecord("hardware_microphone");
                    try {
                        session2.finishAudio();
                        chat2.startInputCapture(session2);
                        methodResult2.success(null);
                    } catch (Throwable th3) {
                        if (started2) {
                            chat2.debugRecorder.discardCurrent();
                        }
                        String message3 = th3.getMessage();
                        if (message3 == null) {
                            errorMessage = "录音启动失败";
                        } else {
                            errorMessage = message3;
                        }
                        ErrorReporter.replyError(th3, methodResult2, "OBTUNE_AUDIO_RECORDING_START_FAILED", errorMessage);
                    }
                }
                return kotlin.Unit.INSTANCE;
            // Like case 1, but no debug record is begun and finishAudio is not called. Only the
            // record's audio source label is set.
            case 2:
                MultimodalChatSession chat3 = this.owner.translator;
                io.flutter.plugin.common.MethodChannel.Result methodResult3 = this.result;
                RealtimeSession session3 = chat3.requireSession(methodResult3);
                if (session3 != null) {
                    chat3.debugRecorder.setAudioSource("hardware_microphone");
                    try {
                        chat3.startInputCapture(session3);
                        methodResult3.success(null);
                    } catch (Throwable th4) {
                        String message4 = th4.getMessage();
                        ErrorReporter.replyError(th4, methodResult3, "OBTUNE_AUDIO_RECORDING_START_FAILED", message4 == null ? "录音启动失败" : message4);
                    }
                }
                return kotlin.Unit.INSTANCE;
            // Same steps in the same order as case 0, also with no try block.
            case 3:
                MultimodalChatSession chat4 = this.owner.translator;
                io.flutter.plugin.common.MethodChannel.Result methodResult4 = this.result;
                RealtimeSession session4 = chat4.requireSession(methodResult4);
                if (session4 != null) {
                    AsrDebugRecorder.onRecordingStopped(chat4.debugRecorder);
                    session4.start();
                    chat4.stopInputCapture();
                    methodResult4.success(null);
                }
                return kotlin.Unit.INSTANCE;
            // Opens host input for voice translate. Unlike the start task, a missing host bridge
            // does not throw: no stream opens, inputId stays unchanged and success is still
            // returned.
            case 4:
                VoiceTranslateController controller = this.owner.voiceRecorder;
                NativeHostAudio audioStream = controller.audioStream;
                AsrDebugRecorder recognitionState = controller.recognitionState;
                String channelName = controller.channelName;
                io.flutter.plugin.common.MethodChannel.Result methodResult5 = this.result;
                VoiceTranslateSession translate = controller.requireSession(methodResult5);
                if (translate != null) {
                    // The returned flag marks whether this call began the record, so the catch
                    // discards only that one.
                    boolean started = recognitionState.startRecord("hardware_microphone");
                    try {
                        translate.finishAudio();
                        if (NativeHostAudio.hasHostBridge()) {
                            // Same id form as the start task, "<capability>:<sessionId>:input".
                            streamId = channelName + ':' + controller.sessionId + ":input";
                            // The adapter forwards host PCM to the controller's
                            // receiveHostPcm(byte[]). A false return from startInput becomes an
                            // exception, reported by the catch below.
                            if (!audioStream.startInput(streamId, new VoiceTranslateCallbackAdapter(1, controller, VoiceTranslateController.class, "receiveHostPcm", "receiveHostPcm([B)V", 0, 0))) {
                                throw new IllegalStateException("宿主音频输入启动失败");
                            }
                            // inputId is set only after startInput returns true.
                            controller.inputId = streamId;
                        }
                        methodResult5.success(null);
                    } catch (Throwable th) {
                        if (started) {
                            recognitionState.discardCurrent();
                        }
                        String message = th.getMessage();
                        if (message == null) {
                            errorMessage = "录音启动失败";
                        } else {
                            errorMessage = message;
                        }
                        ErrorReporter.replyError(th, methodResult5, "OBTUNE_AUDIO_RECORDING_START_FAILED", errorMessage);
                    }
                }
                return kotlin.Unit.INSTANCE;
            // Prepares a round without starting capture. It begins a phone-microphone debug record
            // and calls finishAudio. A failure discards only a record begun here and replies with
            // the prepare error code and its own fallback text.
            default:
                MultimodalChatSession chat5 = this.owner.translator;
                AsrDebugRecorder asrDebugRecorder2 = chat5.debugRecorder;
                io.flutter.plugin.common.MethodChannel.Result methodResult6 = this.result;
                RealtimeSession session5 = chat5.requireSession(methodResult6);
                if (session5 != null) {
                    boolean started3 = asrDebugRecorder2.startRecord("phone_microphone");
                    try {
                        session5.finishAudio();
                        methodResult6.success(null);
                    } catch (Throwable th2) {
                        if (started3) {
                            asrDebugRecorder2.discardCurrent();
                        }
                        String message2 = th2.getMessage();
                        if (message2 == null) {
                            errorMessage = "录音轮准备失败";
                        } else {
                            errorMessage = message2;
                        }
                        ErrorReporter.replyError(th2, methodResult6, "OBTUNE_AUDIO_RECORDING_PREPARE_FAILED", errorMessage);
                    }
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
