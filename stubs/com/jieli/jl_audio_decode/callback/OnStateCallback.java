// Stand-in for the vendor audio decoding library (com.jieli.jl_audio_decode), served by no registry.
// Only the members the project calls.
package com.jieli.jl_audio_decode.callback;

public interface OnStateCallback {
    void onStart();

    void onComplete(String path);

    void onError(int code, String message);
}
