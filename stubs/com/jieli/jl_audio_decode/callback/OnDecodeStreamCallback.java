// Stand-in for the vendor audio decoding library (com.jieli.jl_audio_decode), served by no registry;
// it decodes with the Concentus Opus decoder. Only the members the project calls.
package com.jieli.jl_audio_decode.callback;

public interface OnDecodeStreamCallback {
    void onStart();

    void onDecodeStream(byte[] pcm);

    void onComplete(String path);

    void onError(int code, String message);
}
