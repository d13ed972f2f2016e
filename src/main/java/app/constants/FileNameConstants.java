/*
 * Shares one precompiled pattern matching path separators, wildcards, colon, quote, angle
 * brackets, pipe and line breaks.
 */
package app.constants;

import java.util.regex.Pattern;

public abstract class FileNameConstants {
    public static final Pattern WINDOWS_RESERVED_CHARACTERS_PATTERN = Pattern.compile("[\\\\/:*?\"<>|\r\n]");
}
