/*
 * Holds SDK start-up settings as an immutable value: a MAC address string, a channel and a logging
 * flag. It is compared, hashed and printed field by field.
 */
package app.talretec;

import kotlin.jvm.internal.Intrinsics;

public final class SdkInitConfig {
    public final String channel;
    public final boolean enableSdkLog;
    public final String macAddress;

    public SdkInitConfig(String str, String str2, boolean z) {
        this.macAddress = str;
        this.channel = str2;
        this.enableSdkLog = z;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SdkInitConfig)) {
            return false;
        }
        SdkInitConfig sdkInitConfig = (SdkInitConfig) other;
        if (!Intrinsics.areEqual(this.macAddress, sdkInitConfig.macAddress) || !Intrinsics.areEqual(this.channel, sdkInitConfig.channel) || this.enableSdkLog != sdkInitConfig.enableSdkLog) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Hash is (macAddress*31 + channel)*31 plus the boolean hash, so "a","b",false gives
        // 96255+1237 = 97492. Both strings must be non-null here.
        return Boolean.hashCode(this.enableSdkLog) + (this.macAddress.hashCode() * 31 + this.channel.hashCode()) * 31;
    }

    public final String toString() {
        return "PrilaZaSdkInitConfig(macAddress=" + this.macAddress + ", channel=" + this.channel + ", enableSdkLog=" + this.enableSdkLog + ")";
    }
}
