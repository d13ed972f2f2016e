/*
 * Immutable holder pairing a provider with a terminal code, a terminal DID and a binding state; no
 * field is validated and any may be null.
 */
package com.telmeza.obtunesdk.core.config;

/** Binding of a provider to a terminal code and terminal DID, with its resolution state. */
public final class ProviderBinding {
    /**
     * Nothing here derives or checks the state against the other fields; callers set it.
     */
    public enum BindingState { UNBOUND, RESOLVED, CACHED, UNRESOLVED, EXTERNAL }

    private final String provider;
    private final String terminalCode;
    private final String terminalDid;
    private final BindingState state;

    public ProviderBinding(String provider, String terminalCode, String terminalDid,
                           BindingState state) {
        this.provider = provider;
        this.terminalCode = terminalCode;
        this.terminalDid = terminalDid;
        this.state = state;
    }
    public String getTerminalCode() { return terminalCode; }
    public String getProvider() { return provider; }
    public BindingState getState() { return state; }
    public String getTerminalDid() { return terminalDid; }
}
