/*
 * Holds a returned document as bytes, together with descriptive text fields, a page count, a
 * status, a message, an error code and string metadata. The constructor demands non-empty bytes
 * and turns every text field that is null or only whitespace into null, trimming the rest. It
 * keeps its own copies of the bytes and the metadata, so later changes by the caller do not show
 * through.
 */
package ai.obdanix.protocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Document result.
 */
public final class DocumentResult {

    private final byte[] documentData;
    private final String title;
    private final String mimeType;
    private final String encoding;
    private final String language;
    private final String checksum;
    private final Integer pages;
    private final String status;
    private final String message;
    private final String errorCode;
    private final Map<String, String> metadata;

    public DocumentResult(final byte[] documentData,
                          final String title,
                          final String mimeType,
                          final String encoding,
                          final String language,
                          final String checksum,
                          final Integer pages,
                          final String status,
                          final String message,
                          final String errorCode,
                          final Map<String, String> metadata) {
        if (documentData == null || documentData.length == 0) {
            throw new IllegalArgumentException("documentData cannot be null or empty");
        }
        // clone() here and in getDocumentData keeps the stored bytes apart from both the caller's
        // array and any array handed out.
        this.documentData = documentData.clone();
        this.title = trimToNull(title);
        this.mimeType = trimToNull(mimeType);
        this.encoding = trimToNull(encoding);
        this.language = trimToNull(language);
        this.checksum = trimToNull(checksum);
        // The page count is stored as given, so it may be null, and no range is checked.
        this.pages = pages;
        this.status = trimToNull(status);
        this.message = trimToNull(message);
        this.errorCode = trimToNull(errorCode);
        // A null map becomes an empty map. Otherwise the entries are copied into a new HashMap and
        // wrapped read-only, so getMetadata can return the field directly without callers being
        // able to change it.
        this.metadata = metadata == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(metadata));
    }

    public byte[] getDocumentData() {
        return documentData.clone();
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public String getLanguage() {
        return language;
    }

    public String getChecksum() {
        return checksum;
    }

    public Integer getPages() {
        return pages;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    /**
     * Returns the trimmed value, or null when the value is null or trims to nothing; for example "
     * PDF " gives "PDF" and "   " gives null.
     */
    private static String trimToNull(final String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
