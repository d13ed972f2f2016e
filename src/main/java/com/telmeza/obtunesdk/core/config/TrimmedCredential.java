/*
 * Holds two credential strings trimmed at construction, nulls kept as null and whitespace-only
 * values turned into empty strings, plus a timestamp.
 */
package com.telmeza.obtunesdk.core.config;

/** 已 trim 的凭证值及其时间戳。 */
public final class TrimmedCredential {
    public final String primary;
    public final String secondary;
    public final long timestamp;

    public TrimmedCredential(String primary, String secondary, long timestamp) {
        this.primary = primary == null ? null : primary.trim();
        this.secondary = secondary == null ? null : secondary.trim();
        this.timestamp = timestamp;
    }
}
