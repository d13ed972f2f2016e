/*
 * Immutable credential result whose source, validity, token, expiry and flags are passed in, with
 * two derived predicates and an optional provider binding that supplies the terminal DID.
 */
package com.telmeza.obtunesdk.core.config;

/** Result of credential resolution. */
public final class ResolvedCredential {
    public enum CredentialSource { CLOUD_CONFIG, EXTERNAL_ACCESS_TOKEN }

    private final CredentialSource source;
    private final boolean valid;
    private final String token;
    /**
     * Boxed so an unknown expiry can be null; nothing here compares it with the expired flag.
     */
    private final Long expiresAt;
    private final boolean expired;
    private final boolean refreshRequired;
    private final ProviderBinding binding;

    public ResolvedCredential(CredentialSource source, boolean valid, String token,
                              Long expiresAt, boolean expired, boolean refreshRequired) {
        // Leaves the binding null, so getTerminalDid then returns null.
        this(source, valid, token, expiresAt, expired, refreshRequired, null);
    }

    public ResolvedCredential(CredentialSource source, boolean valid, String token,
                              Long expiresAt, boolean expired,
                              boolean refreshRequired, ProviderBinding binding) {
        this.binding = binding;
        this.source = source;
        this.valid = valid;
        this.token = token;
        this.expiresAt = expiresAt;
        this.expired = expired;
        this.refreshRequired = refreshRequired;
    }

    public ProviderBinding getBinding() { return binding; }
    public String getTerminalDid() { return binding == null ? null : binding.getTerminalDid(); }
    public CredentialSource getSource() { return source; }
    public boolean isValid() { return valid; }
    public String getToken() { return token; }
    public Long getExpiresAt() { return expiresAt; }
    public boolean isExpired() { return expired; }
    public boolean isRefreshRequired() { return refreshRequired; }
    /**
     * Ignores refreshRequired, so a valid, unexpired credential can be usable while needsRefresh
     * is also true.
     */
    public boolean isUsable() { return valid && !expired; }
    /**
     * True if any of the three holds; for example valid, not expired and refreshRequired gives
     * true here and true from isUsable.
     */
    public boolean needsRefresh() { return !valid || expired || refreshRequired; }
}
