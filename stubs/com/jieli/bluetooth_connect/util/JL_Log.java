// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.util;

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

    public static void d(String tag, String message) {
        ILogOutput output = logOutput;
        if (isLog && output != null) output.output(tag + ": " + message);
    }
}
