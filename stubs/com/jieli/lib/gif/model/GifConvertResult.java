// Stand-in for the vendor GIF conversion library (com.jieli.lib.gif), served by no registry. Only the
// members the project calls.
package com.jieli.lib.gif.model;

/** The outcome of a GIF conversion: an error code (0 on success) and the output. */
public class GifConvertResult {
    private final int code;
    private final Object output;

    public GifConvertResult(int code, Object output) {
        this.code = code;
        this.output = output;
    }

    public int getCode() { return code; }
    public Object getOutput() { return output; }
}
