package app.voice;

import app.host.HostAudioBridge;
import app.speech.NativeHostAudio;

/**
 * Holds the host audio transport the host app installs, and the NativeHostAudio that listens to
 * it. Both fields are read and written under lock.
 */
public final class HostBridgeRegistry {
    public static final Object lock = new Object();
    public static HostAudioBridge bridge;
    public static NativeHostAudio nativeAudio;

    private HostBridgeRegistry() {
    }

    /** Installs the transport; the current NativeHostAudio, if any, becomes its listener. */
    public static void install(HostAudioBridge transport) {
        synchronized (lock) {
            bridge = transport;
            transport.listener = nativeAudio;
        }
    }

    public static void uninstall() {
        synchronized (lock) {
            bridge = null;
        }
    }
}
