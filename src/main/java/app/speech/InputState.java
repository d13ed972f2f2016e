package app.speech;

import codec.Decoder;
import functional.PcmConsumer;
import app.voice.StreamRef;

public record InputState(StreamRef config, Decoder decoder, PcmConsumer consumePcm) {
    /**
     * Mixes the three components in declaration order with multiplier 31. Any null component
     * throws NullPointerException here.
     */
    @Override
    public int hashCode() {
        int result = config.hashCode() * 31;
        result = (decoder.hashCode() + result) * 31;
        return consumePcm.hashCode() + result;
    }

    @Override
    public String toString() {
        return "InputState(config=" + config + ", decoder=" + decoder + ", consumePcm=" + consumePcm + ")";
    }
}
