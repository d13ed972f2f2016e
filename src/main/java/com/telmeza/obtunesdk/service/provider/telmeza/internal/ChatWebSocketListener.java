/*
 * Runs one streaming chat request over a WebSocket and turns the server's messages into observer
 * calls. LlmChatProvider.startCall creates the listener, opens the socket and stores it in socket.
 * onOpen then sends requestJson, each text or binary message goes through handleMessage, and the
 * close and failure callbacks decide whether the stream ended normally. Three flags are shared
 * between OkHttp callbacks and callers of stop. finished lets only one of stop, fail or
 * request_finished end the stream, so the observer sees at most one error. finalDelivered turns a
 * later close or failure into a normal end, and stopRequested marks an end the caller asked for.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import sdk.api.StreamHandle;
import sdk.api.StreamObserver;
import java.util.concurrent.atomic.AtomicBoolean;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONArray;
import org.json.JSONObject;
import ai.obdanix.protocol.ChatChunk;
import ai.obdanix.protocol.TextContent;
import okio.ByteString;

/**
 * Listener for one LLM chat WebSocket: sends the request once the socket opens, forwards replies
 * to the observer and reports at most one terminal error.
 */
public final class ChatWebSocketListener extends WebSocketListener implements StreamHandle {

    /**
     * Set by LlmChatProvider.startCall after newWebSocket returns, and volatile so stop and fail
     * on other threads see it. While it is still null, those methods skip closing.
     */
    public volatile WebSocket socket;
    public final LlmChatProvider owner;
    public final StreamObserver callback;
    public final String requestJson;
    /**
     * Once true it stays true. stop, fail and request_finished flip it through compareAndSet, and
     * whichever wins decides how the observer learns of the end. After that, incoming messages are
     * ignored and isActive returns false.
     */
    public final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * True once a chunk marked final has gone to the observer. A close or failure after that is
     * treated as a normal end, not an error.
     */
    public final AtomicBoolean finalDelivered = new AtomicBoolean(false);
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);

    public ChatWebSocketListener(LlmChatProvider owner, StreamObserver callback, String requestJson) {
        this.owner = owner;
        this.callback = callback;
        this.requestJson = requestJson;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        LlmChatProvider.getLog(owner).info("ws_open service=llm finished=" + finished.get()
                + " " + HttpDiagnostics.describeHttpStatus(response)
                + " " + HttpDiagnostics.describeTls(response));
        // stop or fail may have run before the handshake completed; in that case the request is
        // never sent.
        if (finished.get()) {
            return;
        }
        try {
            // OkHttp's send returns false when the socket is already closing or its outgoing
            // buffer would overflow; either case fails the call.
            if (webSocket.send(requestJson)) return;
            fail(new IllegalStateException("Veltra LLM websocket rejected send"));
        } catch (Throwable t) {
            fail(t);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        if (finished.get()) return;
        handleMessage(text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames are decoded as UTF-8 and then handled exactly like text frames.
        if (finished.get() || bytes == null) return;
        handleMessage(bytes.utf8());
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        LlmChatProvider.getLog(owner).errorWithThrowable("ws_failure service=llm stop_requested="
                + stopRequested.get() + " "
                + HttpDiagnostics.describeHttpStatus(response) + " "
                + HttpDiagnostics.describeTls(response)
                + " error=" + HttpDiagnostics.describeThrowableChain(t), t);
        // After stop() or a delivered final chunk the failure is expected; only mark finished.
        if (stopRequested.get() || finalDelivered.get()) {
            finished.set(true);
            return;
        }
        // Reaches the observer only if no other path has already ended the stream, because fail
        // checks finished first.
        fail(t == null ? new IllegalStateException("Veltra LLM websocket failed") : t);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        LlmChatProvider.getLog(owner).warn("ws_closing service=llm code=" + code
                + " reason=" + HttpDiagnostics.getTypeName(reason));
        // Echoes the server's close code (1000 when none was sent) so the close handshake can
        // complete and onClosed runs.
        webSocket.close(code == 1005 ? 1000 : code, reason);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        LlmChatProvider.getLog(owner).info("ws_closed service=llm code=" + code
                + " reason=" + HttpDiagnostics.getTypeName(reason)
                + " stop_requested=" + stopRequested.get()
                + " final_delivered=" + finalDelivered.get());
        if (stopRequested.get()) {
            finished.set(true);
            return;
        }
        // A close after the final chunk (or after finishing) is a normal end, not an error.
        if (finalDelivered.get() || finished.get()) {
            finished.set(true);
            return;
        }
        // Example: the server closes with 1000 before any request_finished or status 2 chunk
        // arrives. The observer then gets onError carrying that code and reason.
        fail(new IllegalStateException("Veltra LLM websocket closed before completion: code=" + code + " reason=" + reason));
    }

    @Override
    public void stop() {
        // Only the first terminal path gets through, so a stop after fail or completion sends
        // nothing. Errors from send and close are swallowed, and the observer gets no callback for
        // a stop.
        if (finished.compareAndSet(false, true)) {
            stopRequested.set(true);
            WebSocket ws = socket;
            if (ws != null) {
                try { ws.send("{\"type\":\"stop\"}"); } catch (Throwable ignored) {}
                try { ws.close(1000, "stopped"); } catch (Throwable ignored) {}
            }
        }
    }

    @Override
    public boolean isActive() {
        return !finished.get();
    }

    /**
     * Both onMessage overloads check finished before calling this. Shapes are tried in this order:
     * non-JSON text, request_started, request_finished, error, non-zero header code, then a
     * payload chunk.
     */
    public void handleMessage(String text) {
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (Exception e) {
            callback.onPartial(new TextContent(text)); // fallback: treat raw text as partial
            return;
        }

        String type = message.optString("type", "");
        if ("request_started".equals(type)) {
            // Forwarded as a partial whose text is the literal word request_started.
            callback.onPartial(new TextContent("request_started"));
            return;
        }
        if ("request_finished".equals(type)) {
            // Delivers one final empty chunk, then closes the WebSocket.
            if (!finished.get()) {
                // If a status 2 chunk has already gone out, no extra empty final chunk is sent,
                // but the socket is still closed.
                if (finalDelivered.compareAndSet(false, true)) {
                    callback.onResponse(new ChatChunk("", null, true));
                }
                if (finished.compareAndSet(false, true)) {
                    WebSocket ws = socket;
                    if (ws != null) {
                        try { ws.close(1000, "completed"); } catch (Throwable ignored) {}
                    }
                }
            }
            return;
        }
        if ("error".equals(type)) {
            String direct = trimToNull(message.optString("message", null));
            String detail = trimToNull(message.optString("detail", null));
            // Example: message "quota" with detail "exceeded" gives "quota: exceeded". If only one
            // of the two is present, that one is used. If neither is, a fixed text is used.
            String combined = direct == null
                    ? (detail == null ? "Veltra LLM returned error" : detail)
                    : (detail == null ? direct : direct + ": " + detail);
            fail(new IllegalStateException(combined));
            return;
        }

        JSONObject header = message.optJSONObject("header");
        if (header != null) {
            Object codeValue = header.opt("code");
            int code = 0;
            // The code may be a JSON number or a numeric string such as "11". A missing, JSON-null
            // or unparsable code counts as 0, and handling then continues to the payload.
            if (codeValue != null && codeValue != JSONObject.NULL) {
                if (codeValue instanceof Number) {
                    code = ((Number) codeValue).intValue();
                } else {
                    try {
                        code = Integer.parseInt(String.valueOf(codeValue).trim());
                    } catch (Exception ignored) {
                        code = 0;
                    }
                }
            }
            if (code != 0) {
                String sid = trimToNull(header.optString("sid", null));
                String headerMessage = trimToNull(header.optString("message", null));
                StringBuilder explanation = new StringBuilder("Upstream LLM error code=").append(code);
                if (sid != null) {
                    explanation.append(" sid=").append(sid);
                }
                if (headerMessage != null) {
                    explanation.append(" message=").append(headerMessage);
                }
                fail(new IllegalStateException(explanation.toString()));
                return;
            }
        }

        JSONObject payload = message.optJSONObject("payload");
        JSONObject choices = payload == null ? null : payload.optJSONObject("choices");
        JSONArray textArray = choices == null ? null : choices.optJSONArray("text");
        // Only the first element of payload.choices.text is read. A missing level anywhere along
        // that path leaves content and reasoning null.
        JSONObject firstText = (textArray == null || textArray.length() == 0) ? null : textArray.optJSONObject(0);
        String reasoning = firstText == null ? null : trimToNull(firstText.optString("reasoning_content", null));
        // content is passed on untrimmed, and an empty string still produces a chunk. reasoning is
        // trimmed and dropped when blank.
        String content = firstText == null ? null : LlmChatProvider.optNonNullString(firstText, "content");
        // `choices.status == 2` marks the final chunk of the stream.
        Object statusObj = choices == null ? null : choices.opt("status");
        // String.valueOf lets both a JSON number 2 and the string "2" mark the end. A missing
        // status becomes "null" and is not final.
        boolean isFinal = "2".equals(String.valueOf(statusObj));
        // A message with no content, no reasoning and no final status produces no callback.
        if (content != null || reasoning != null || isFinal) {
            if (isFinal) finalDelivered.set(true);
            callback.onResponse(new ChatChunk(content, reasoning, isFinal));
        }
    }

    /**
     * The only route to onError. compareAndSet keeps it to one error, and to none after a stop or
     * a completed stream, before closing with 1011.
     */
    public void fail(Throwable t) {
        if (finished.compareAndSet(false, true)) {
            callback.onError(t);
            WebSocket ws = socket;
            if (ws != null) {
                try { ws.close(1011, "error"); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Whitespace-only input counts as absent: " " gives null and " a " gives "a".
     */
    public static String trimToNull(String value) {
        if (value == null) return null;
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }
}
