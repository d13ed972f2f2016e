/*
 * Holds one input stream's reference, its Opus decoder and the callback that receives decoded PCM
 * bytes, with value-style hashing and printing over all three components.
 */
package app.speech;

import app.voice.StreamRef;
import io.github.jaredmdobson.concentus.OpusDecoder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public record InputState(StreamRef config, OpusDecoder decoder, Function1<byte[], Unit> consumePcm) {
    @Override
    public int hashCode() {
        // The hash is (config·31 + decoder)·31 + consumePcm, which folds the components in
        // declaration order.
        int result = config.hashCode() * 31;
        result = (decoder.hashCode() + result) * 31;
        return consumePcm.hashCode() + result;
    }

    @Override
    public String toString() {
        return "InputState(config=" + config + ", decoder=" + decoder + ", consumePcm=" + consumePcm + ")";
    }
}
