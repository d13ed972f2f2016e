// Stand-in for the vendor audio decoding library (com.jieli.jl_audio_decode), served by no registry.
// Only the members the project calls.
package com.jieli.jl_audio_decode.opus.model;

/** Settings of an Ogg Opus file: sample rate and channels. */
public class OggConfigure {
    public int sampleRate = 16000;
    public int channel = 1;
}
