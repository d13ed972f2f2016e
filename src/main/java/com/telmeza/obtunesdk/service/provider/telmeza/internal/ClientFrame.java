/*
 * Holds one outgoing WebSocket frame as either text or binary data. Static helpers summarize a
 * frame for logging and test whether its text is a JSON message of type provide_context.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import org.json.JSONException;
import org.json.JSONObject;
import okio.ByteString;

/**
 * Outgoing WebSocket frame holding text or binary data.
 */
public final class ClientFrame {

    public final ByteString binary;
    public final String text;

    public ClientFrame(ByteString bin, String str) {
        this.text = str;
        this.binary = bin;
    }

    /**
     * Text is checked before binary. A binary frame is summarized only by its byte count, and a
     * frame with neither part gives "-".
     */
    public static String describe(ClientFrame frame) {
        if (frame.text != null) {
            return MultimodalChatProvider.summarizeMessage(frame.text);
        }
        if (frame.binary != null) {
            return "type=client_audio bytes=" + frame.binary.size();
        }
        return "-";
    }

    /**
     * Binary frames, and text that does not parse as a JSON object, return false instead of
     * throwing.
     */
    public static boolean isProvideContext(ClientFrame frame) {
        if (frame.text == null) {
            return false;
        }
        try {
            JSONObject payload = new JSONObject(frame.text);
            return "provide_context".equals(payload.optString("type", ""));
        } catch (JSONException ignored) {
            return false;
        }
    }
}
