/*
 * Holds a token, trimmed on construction, with a label for where it was resolved from; describe()
 * prints that label and a length-plus-hash fingerprint instead of the token.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

/**
 * Token wrapper that keeps resolution source for diagnostics.
 */
public final class ResolvedToken {

    public final String token;
    public final String source;

    public ResolvedToken(String token,
                         String source) {
        this.token = token == null ? null : token.trim();
        this.source = source;
    }

    public final String describe() {
        return "source=" + source + ", " + TokenResolver.describeTokenFingerprint(token);
    }
}
