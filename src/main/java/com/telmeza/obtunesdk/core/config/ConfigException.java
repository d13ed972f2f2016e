/*
 * Unchecked exception that always carries both a message and a cause.
 */
package com.telmeza.obtunesdk.core.config;

public final class ConfigException extends RuntimeException {
    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
