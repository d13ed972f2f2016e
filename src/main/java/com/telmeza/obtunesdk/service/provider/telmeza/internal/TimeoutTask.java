/*
 * Runs one deadline check for a multimodal chat session and, if that deadline has passed, calls
 * the session's handleFailure. Each task keeps the connection generation it was scheduled for, so
 * it does nothing once the session is closed or connectionId has moved on to a newer connection.
 * kind picks the check: connect fails while the socket is still not open, idle compares the time
 * since lastActivity with timeoutMs, and ack fails while the session scope is still blank.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

/**
 * Watchdog task for a multimodal chat connection: fails the session when the connect, idle or
 * session-ack timeout of the given connection generation has passed.
 */
public final class TimeoutTask implements Runnable {
    public final MultimodalChatSession owner;
    public final int generation;
    public final int timeoutMs;

    /** 0 = connect, 1 = idle, any other value = session ack. */
    public final int kind;

    public TimeoutTask(MultimodalChatSession owner, int generation, int timeoutMs, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.timeoutMs = timeoutMs;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                if (!owner.closed.get()
                        && generation == owner.connectionId
                        && !owner.socketOpen) {
                    owner.handleFailure(
                            new IllegalStateException(
                                    "multimodal_chat connect timeout after " + timeoutMs + "ms"));
                }
            }
            case 1 -> {
                // Idle time is measured when the task runs. With timeoutMs 30000 and the last
                // activity 31000 ms ago, the message reports 31000ms.
                long idle = System.currentTimeMillis() - owner.lastActivity.get();
                if (!owner.closed.get()
                        && generation == owner.connectionId
                        && owner.socketOpen
                        && idle >= timeoutMs) {
                    owner.handleFailure(
                            new IllegalStateException("multimodal_chat idle timeout after " + idle + "ms"));
                }
            }
            // Any kind other than 0 or 1 lands here. A non-blank scope on the session counts as
            // the acknowledgement.
            default -> {
                if (!owner.closed.get()
                        && generation == owner.connectionId
                        && owner.socketOpen
                        && TokenResolver.isBlank(owner.session.getScope())) {
                    owner.handleFailure(
                            new IllegalStateException(
                                    "multimodal_chat session ack timeout after " + timeoutMs + "ms"));
                }
            }
        }
    }
}
