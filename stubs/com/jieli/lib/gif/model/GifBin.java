// Stand-in for the vendor GIF conversion library (com.jieli.lib.gif), served by no registry. Only the
// members the project calls.
package com.jieli.lib.gif.model;

public class GifBin {
    private final String path;

    public GifBin(String path) { this.path = path; }

    public String getPath() { return path; }
}
