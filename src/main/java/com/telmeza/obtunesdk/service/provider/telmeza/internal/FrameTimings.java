/*
 * Holds five public, mutable long values and has no behavior.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

public final class FrameTimings {
    public long first;
    public long second;
    public long third;
    public long fourth;
    public long fifth;
}
