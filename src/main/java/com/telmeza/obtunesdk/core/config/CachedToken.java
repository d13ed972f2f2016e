/*
 * Holds a token, its id and its expiry time, with static checks for whether a usable token string
 * is present and whether it is close enough to expiry to refresh.
 */
package com.telmeza.obtunesdk.core.config;

public final class CachedToken {
    public final String token;
    public final String id;
    public final long expiresAt;

    public CachedToken(String token, String id, long expiresAt) {
        this.token = token;
        this.id = id;
        this.expiresAt = expiresAt;
    }

    /**
     * Scans by code point and returns true at the first non-whitespace one, so null, empty and
     * all-whitespace tokens all count as absent.
     */
    public static boolean hasToken(CachedToken cachedToken) {
        String value = cachedToken.token;
        if (value == null) {
            return false;
        }
        for (int index = 0; index < value.length(); ) {
            final int codePoint = Character.codePointAt(value, index);
            if (!Character.isWhitespace(codePoint)) {
                return true;
            }
            index += Character.charCount(codePoint);
        }
        return false;
    }

    /** 无过期时间或距离过期不足 2min 时返回 true */
    public static boolean needsRefresh(CachedToken cachedToken, long nowMillis) {
        // A non-positive expiry counts as unknown; with expiresAt 1,000,000 a refresh is due from
        // now 880,000 onward, the boundary included.
        long expiresAt = cachedToken.expiresAt;
        return expiresAt <= 0 || nowMillis >= expiresAt - 120_000L;
    }
}
