/*
 * Checks an in-memory document before it is sent and resolves its MIME type from the file-name
 * extension. extractExtension feeds both public methods. detectMimeType falls back to
 * application/octet-stream for unknown or missing extensions. createDocumentRequest instead throws
 * for unsupported extensions and returns a DocumentRequest holding the trimmed name, the resolved
 * MIME type and the trimmed prompt.
 */
package ai.obdanix.live;

import java.util.Locale;
import java.util.Map;

/**
 * Validates document requests and maps document file extensions to MIME types.
 */
public final class DocumentSupport {
    /**
     * The limit is 10 MiB, 10,485,760 bytes; a document of exactly this size is accepted.
     */
    public static final int MAX_DOCUMENT_BYTES = 10 * 1024 * 1024;
    /**
     * Used only in the error message; md and htm are also accepted even though they are not listed
     * here.
     */
    private static final String SUPPORTED_FORMATS = "pdf/pptx/xlsx/docx/txt/markdown/html/xml";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    /**
     * Keys are lowercase to match what extractExtension returns; Map.ofEntries produces an
     * unmodifiable map.
     */
    private static final Map<String, String> MIME_TYPES_BY_EXTENSION = Map.<String, String>ofEntries(
        Map.entry("pdf", "application/pdf"),
        Map.entry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
        Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        Map.entry("txt", "text/plain"),
        Map.entry("md", "text/markdown"),
        Map.entry("markdown", "text/markdown"),
        Map.entry("html", "text/html"),
        Map.entry("htm", "text/html"),
        Map.entry("xml", "application/xml")
    );

    public static final class DocumentRequest {
        private final String name;
        private final String mimeType;
        private final String prompt;

        public DocumentRequest(String name, String mimeType, String prompt) {
            this.name = name;
            this.mimeType = mimeType;
            this.prompt = prompt;
        }

        public String getName() {
            return name;
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getPrompt() {
            return prompt;
        }
    }

    private DocumentSupport() {
    }

    private static String extractExtension(String value) {
        String name = trimOrNull(value);
        if (name == null) {
            return null;
        }
        int dotIndex = name.lastIndexOf('.');
        // A name with no dot or with a trailing dot has no extension: "report." gives null,
        // "archive.tar.gz" gives "gz", and ".pdf" gives "pdf" because dotIndex is 0.
        if (dotIndex < 0 || dotIndex >= name.length() - 1) {
            return null;
        }
        return name.substring(dotIndex + 1).trim().toLowerCase(Locale.ROOT);
    }

    public static String detectMimeType(String fileName) {
        String extension = extractExtension(fileName);
        if (extension == null) {
            return DEFAULT_MIME_TYPE;
        }
        // For example, "Slides.PPTX" is lowercased to "pptx" and maps to the presentation type,
        // while "data.csv" falls back to octet-stream.
        return MIME_TYPES_BY_EXTENSION.getOrDefault(extension, DEFAULT_MIME_TYPE);
    }

    public static DocumentRequest createDocumentRequest(
            byte[] documentData,
            String displayName,
            String mimeType,
            String prompt
    ) {
        // Checks run in a fixed order (data, size, name, extension, prompt), so the first failing
        // check decides which exception is thrown.
        if (documentData == null || documentData.length == 0) {
            throw new IllegalArgumentException("documentData cannot be null or empty");
        }
        if (documentData.length > MAX_DOCUMENT_BYTES) {
            throw new IllegalArgumentException("document size cannot exceed 10MB");
        }

        String name = trimOrNull(displayName);
        if (name == null) {
            throw new IllegalArgumentException("displayName cannot be blank");
        }

        String extension = extractExtension(name);
        if (extension == null || !MIME_TYPES_BY_EXTENSION.containsKey(extension)) {
            throw new IllegalArgumentException("unsupported document type; supported formats: " + SUPPORTED_FORMATS);
        }

        String userPrompt = trimOrNull(prompt);
        if (userPrompt == null) {
            throw new IllegalArgumentException("prompt cannot be blank");
        }

        String resolvedMimeType = trimOrNull(mimeType);
        // A supplied MIME type is only trimmed and is kept even if it disagrees with the
        // extension. Only a blank value, or octet-stream in any letter case, is replaced from the
        // map; for example, "notes.md" with a null type becomes "text/markdown".
        if (resolvedMimeType == null || DEFAULT_MIME_TYPE.equalsIgnoreCase(resolvedMimeType)) {
            resolvedMimeType = MIME_TYPES_BY_EXTENSION.get(extension);
        }

        return new DocumentRequest(name, resolvedMimeType, userPrompt);
    }

    private static String trimOrNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
