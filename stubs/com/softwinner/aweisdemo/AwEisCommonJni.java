// Stand-in for the vendor EIS (video stabilisation) JNI library's common entry point
// (com.softwinner.aweisdemo.AwEisCommonJni), served by no registry. Only the members the project calls.
package com.softwinner.aweisdemo;

public class AwEisCommonJni {
    private static volatile String workDir;

    /** Sets the library's working directory; 0 on success, -1 when it is missing. */
    public static int nativeInit(String dir) {
        if (dir == null || !new java.io.File(dir).isDirectory()) {
            return -1;
        }
        workDir = dir;
        return 0;
    }
}
