/*
 * Holds a MemoryConversationService, a string key and a callback, and when run passes all three to
 * one of that service's static dispatch methods, chosen by kind. The fields are final and set in
 * the constructor, so a task can be built on one thread and run on another.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import ai.obdanix.live.ResponseCallback2;

public final class ResolverTask implements Runnable {
    public final int kind;
    public final MemoryConversationService owner;
    public final String key;
    public final ResponseCallback2 callback;

    public ResolverTask(MemoryConversationService owner,
                        String key,
                        ResponseCallback2 callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.callback = callback;
    }

    public void run() {
        // Kind 0 calls dispatchClearUser, kind 1 calls dispatchGetSession, and any other value
        // calls dispatchClearSession.
        switch (kind) {
            case 0:
                MemoryConversationService.dispatchClearUser(owner, key, callback);
                break;
            case 1:
                MemoryConversationService.dispatchGetSession(owner, key, callback);
                break;
            default:
                MemoryConversationService.dispatchClearSession(owner, key, callback);
                break;
        }
    }

}
