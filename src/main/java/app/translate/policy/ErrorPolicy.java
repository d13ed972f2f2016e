/*
 * Three error-handling levels, each carrying a lowercase string form in value.
 */
package app.translate.policy;

public enum ErrorPolicy {
    IGNORE("ignore"),
    WARN("warn"),
    STRICT("strict");

    public final String value;
    
    ErrorPolicy(String value) {
        this.value = value;
    }
}
