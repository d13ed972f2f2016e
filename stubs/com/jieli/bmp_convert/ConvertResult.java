// Stand-in for the vendor image conversion library (com.jieli.bmp_convert), served by no registry.
// Only the members the project calls.
package com.jieli.bmp_convert;

public class ConvertResult {
    private final boolean success;
    private final String outputPath;

    public ConvertResult(boolean success, String outputPath) {
        this.success = success;
        this.outputPath = outputPath;
    }

    public boolean isSuccess() { return success; }
    public String getOutputPath() { return outputPath; }
}
