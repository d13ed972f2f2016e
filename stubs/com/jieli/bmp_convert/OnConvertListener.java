// Stand-in for the vendor image conversion library (com.jieli.bmp_convert), served by no registry.
// Only the members the project calls.
package com.jieli.bmp_convert;

public interface OnConvertListener {
    void onStart(String inputPath);

    void onStop(boolean success, String outputPathOrMessage);

    default void onStop(ConvertResult result, String message) {
    }
}
