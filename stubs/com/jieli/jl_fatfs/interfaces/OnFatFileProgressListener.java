// Stand-in for the vendor FAT file-system library (com.jieli.jl_fatfs), served by no registry. Only
// the members the project calls.
package com.jieli.jl_fatfs.interfaces;

public interface OnFatFileProgressListener {
    void onStart(String filePath);

    void onProgress(float progress);

    void onStop(int result);
}
