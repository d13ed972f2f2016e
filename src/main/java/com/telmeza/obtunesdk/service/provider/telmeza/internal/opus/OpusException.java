/*
 * Checked exception for Opus create, encode and decode failures, with an optional cause.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal.opus;

public class OpusException extends Exception {
    public OpusException(String msg) { super(msg); }
    public OpusException(String msg, Throwable t) { super(msg, t); }
}
