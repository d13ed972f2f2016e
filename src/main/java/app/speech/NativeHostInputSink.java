package app.speech;

import ai.obdanix.live.RealtimeSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 1: takes the host microphone PCM of a multimodal chat. Audio still arriving for a session
 * that was closed or replaced is dropped; otherwise it is recorded for the ASR debug capture and
 * sent, as multimodalChatSendAudio does.
 */
public final class NativeHostInputSink implements Function1<byte[], Unit> {
    public final MultimodalChatSession chat;
    public final RealtimeSession session;
    public final int kind;

    public NativeHostInputSink(MultimodalChatSession chat, RealtimeSession session, int kind) {
        this.chat = chat;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public Unit invoke(byte[] pcm) {
        if (chat.session == session && !session.isClosed()) {
            chat.debugRecorder.appendAudio(pcm, null);
            session.sendAudio(pcm);
        }
        return Unit.INSTANCE;
    }
}
