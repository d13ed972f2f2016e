// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor: the engine's
// messenger. Platform handlers answer messages from the Dart side; messages the platform sends go
// to the Dart side's listener (the host example or a test).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** The Dart side of the messenger. */
    public interface DartMessageListener {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartMessageListener dartListener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void setDartMessageListener(DartMessageListener listener) {
        dartListener = listener;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        DartMessageListener listener = dartListener;
        if (message != null) {
            message.rewind();
        }
        if (listener != null) {
            listener.onMessage(channel, message, callback == null ? reply -> { } : callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a message from the Dart side to the platform handler of its channel. */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        message.rewind();
        handler.onMessage(message, response -> {
            if (response != null) {
                response.rewind();
            }
            reply.reply(response);
        });
    }
}
