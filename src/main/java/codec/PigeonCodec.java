/*
 * Extends Flutter's standard message codec so that objects the instance manager tracks travel as a
 * type byte of 128 followed by their identifier. Reading that byte maps the identifier back to the
 * instance. Without an instance manager, as with the one-argument constructor, it behaves exactly
 * like the standard codec.
 */
package codec;

import app.bridge.InstanceManager;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The WebView bridge's message codec: the standard codec, plus instances the instance manager
 * knows, which travel as their identifier under type 128.
 */
public final class PigeonCodec extends StandardMessageCodec {
    private static final byte INSTANCE = (byte) 128;

    public final int kind;
    public final InstanceManager instanceManager;

    public PigeonCodec(int kind) {
        this(kind, null);
    }

    public PigeonCodec(int kind, InstanceManager instanceManager) {
        this.kind = kind;
        this.instanceManager = instanceManager;
    }

    @Override
    protected void writeValue(ByteArrayOutputStream stream, Object value) {
        if (instanceManager != null && instanceManager.containsInstance(value)) {
            stream.write(INSTANCE);
            // The identifier is written through writeValue again, so it takes the standard
            // encoding of a number.
            writeValue(stream, instanceManager.getIdentifier(value));
            return;
        }
        super.writeValue(stream, value);
    }

    @Override
    protected Object readValueOfType(byte type, ByteBuffer buffer) {
        if (type == INSTANCE && instanceManager != null) {
            // The identifier may be read back as any Number width, so it is widened to long before
            // the lookup.
            return instanceManager.getInstance(((Number) readValue(buffer)).longValue());
        }
        return super.readValueOfType(type, buffer);
    }
}
