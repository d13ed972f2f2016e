/*
 * Creates daemon threads named by a prefix and a per-factory counter, so the first thread is
 * "prefix-1". The int constructor maps a kind code to a fixed prefix, and the String constructor
 * takes any prefix and records kind 5. Each factory has its own counter, so two factories with the
 * same prefix can give threads the same name.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;
    public final AtomicInteger threadCount;
    public final String namePrefix;

    // The kind selects the thread name prefix.
    public NamedThreadFactory(int kind) {
        this.kind = kind;
        // Kinds 1, 2, 3, 4, 6 and 7 each choose a prefix; any other value, 0 and 5 included, gets
        // the transcribe prefix.
        switch (kind) {
            case 1:
                threadCount = new AtomicInteger(0);
                namePrefix = "acme-memory";
                return;
            case 2:
                threadCount = new AtomicInteger(0);
                namePrefix = "acme-doc-translate";
                return;
            case 3:
                threadCount = new AtomicInteger(0);
                namePrefix = "acme-image";
                return;
            case 4:
                threadCount = new AtomicInteger(0);
                namePrefix = "acme-interpret-finish";
                return;
            case 6:
                threadCount = new AtomicInteger(0);
                namePrefix = "acme-translate";
                return;
            case 7:
                threadCount = new AtomicInteger(0);
                namePrefix = "acme-voice-clone";
                return;
            default:
                threadCount = new AtomicInteger();
                namePrefix = "acme-transcribe";
                return;
        }
    }

    public NamedThreadFactory(String namePrefix) {
        this.kind = 5;
        this.threadCount = new AtomicInteger(0);
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        // incrementAndGet is atomic, so threads created at the same time by one pool still get
        // distinct numbers, starting at 1.
        Thread t = new Thread(r, namePrefix + "-" + threadCount.incrementAndGet());
        // Daemon threads do not keep the JVM running on exit.
        t.setDaemon(true);
        return t;
    }
}
