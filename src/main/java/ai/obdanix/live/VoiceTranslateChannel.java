/*
 * Declares eleven void send methods, one per command. Each takes its payload and a
 * ResponseCallback2, so a caller learns the outcome only through that callback.
 */
package ai.obdanix.live;

/**
 * Sends voice-translate commands; each command reports through its callback.
 */
public interface VoiceTranslateChannel {

    /**
     * A config request and an update request take the same SessionInfo payload type.
     */
    void sendConfigRequest(SessionInfo config, ResponseCallback2 callback);

    void sendUpdateRequest(SessionInfo config, ResponseCallback2 callback);

    void sendTranslateRequest(ConversationTurn input, ResponseCallback2 callback);

    void sendAudioFrame(ServiceConfig audio, ResponseCallback2 callback);

    void sendCommit(ConversationRecord request, ResponseCallback2 callback);

    /**
     * Cancel and close name their target by a String id, while ping takes a long id.
     */
    void sendCancel(String requestId, ResponseCallback2 callback);

    void sendPing(long id, ResponseCallback2 callback);

    void sendDelay(long ms, ResponseCallback2 callback);

    void sendClose(String id, ResponseCallback2 callback);

    void sendTextRequest(ConnectionConfig input, ResponseCallback2 callback);

    void sendTextMessage(String text, ResponseCallback2 callback);
}
