/*
 * Immutable context settings: a null scope becomes an empty string, other scopes are trimmed, and
 * a negative maxItems is clamped to 0, so -5 becomes 0.
 */
package ai.obdanix.live;

public final class ContextSettings {
    private final String scope;
    private final boolean enabled;
    private final int maxItems;

    public ContextSettings(String scope, boolean enabled, int maxItems) {
        this.scope = scope == null ? "" : scope.trim();
        this.enabled = enabled;
        this.maxItems = Math.max(0, maxItems);
    }

    public int getMaxItems() {
        return maxItems;
    }

    public String getScope() {
        return scope;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
