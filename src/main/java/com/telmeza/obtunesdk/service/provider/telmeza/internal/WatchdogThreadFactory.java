package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.concurrent.ThreadFactory;

/**
 * Creates daemon threads for the multimodal chat watchdog.
 */
public final class WatchdogThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "veltra-mm-chat-watchdog");
        // As a daemon, a pending watchdog thread never keeps the JVM from exiting.
        t.setDaemon(true);
        return t;
    }
}
