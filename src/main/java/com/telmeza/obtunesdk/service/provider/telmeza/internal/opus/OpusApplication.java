package com.telmeza.obtunesdk.service.provider.telmeza.internal.opus;

/**
 * Opus coding mode handed to the encoder; the value is libopus' OPUS_APPLICATION_* constant.
 */
public enum OpusApplication {
    OPUS_APPLICATION_AUDIO(2049);

    private final int value;

    OpusApplication(int value) { this.value = value; }

    public int getValue() { return value; }
}
