// Stand-in for the vendor BLE OTA library (com.jieli.jl_bt_ota), served by no registry. Only the
// members the project calls.
package com.jieli.jl_bt_ota.util;

public class JL_Log {
    public interface ILogOutput {
        void output(String log);
    }

    public static volatile boolean isLog;
    public static volatile ILogOutput logOutput;

    public static void setLog(boolean log) {
        isLog = log;
    }

    public static void setLogOutput(ILogOutput output) {
        logOutput = output;
    }
}
