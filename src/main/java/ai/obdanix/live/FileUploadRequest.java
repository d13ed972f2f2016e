/*
 * Holds an immutable upload of audio bytes with a file name and optional descriptive strings, made
 * through a nested builder. The builder collects raw values, and the private constructor reads
 * them through the builder's static accessors. It trims every string, turns blank optional strings
 * into null and rejects a blank file name. Audio bytes are copied when handed to the builder,
 * again when the request is built and again on every read, so no array passed in or out is shared
 * with a built request.
 */
package ai.obdanix.live;

import java.util.Objects;

public final class FileUploadRequest {
    private final byte[] audioData;
    private final String fileName;
    private final String contentType;
    private final String title;
    private final String tag;
    private final String purpose;
    private final String category;
    private final String ownerId;

    /**
     * Optional strings are normalized first; then the audio is copied and the file name and
     * content type are checked, so a blank file name only fails here at build time, not when the
     * builder is created.
     */
    private FileUploadRequest(Builder builder) {
        this.purpose = normalizeOrNull(Builder.getPurpose(builder));
        this.category = normalizeOrNull(Builder.getCategory(builder));
        this.title = normalizeOrNull(Builder.getTitle(builder));
        this.ownerId = normalizeOrNull(Builder.getOwnerId(builder));
        this.tag = normalizeOrNull(Builder.getTag(builder));

        // The builder already holds a private copy; copying again keeps every built request
        // independent of the builder, which can be built more than once.
        this.audioData = Builder.getAudioData(builder).clone();
        this.fileName = normalizeFileName(Builder.getFileName(builder));
        // Null or blank falls back to application/octet-stream, which also covers a caller who
        // passed null to withContentType; for example " audio/wav " becomes "audio/wav".
        this.contentType = normalizeContentType(Builder.getContentType(builder));
    }

    /**
     * Null or empty audio is rejected right here, while the file name is only validated later by
     * build.
     */
    public static Builder newBuilder(byte[] audioData, String fileName) {
        return new Builder(audioData, fileName);
    }

    /**
     * Trims surrounding whitespace and maps null or whitespace-only text to null, e.g. "  demo "
     * gives "demo" and "   " gives null.
     */
    private static String normalizeOrNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static String normalizeFileName(String fileName) {
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("fileName cannot be blank");
        }
        return fileName.trim();
    }

    private static String normalizeContentType(String contentType) {
        if (contentType == null || contentType.isBlank()) {
            return "application/octet-stream";
        }
        return contentType.trim();
    }

    /**
     * Returns a fresh copy each time, so callers may modify the array without changing this
     * request.
     */
    public byte[] getAudioData() {
        return audioData.clone();
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getCategory() {
        return category;
    }

    public String getOwnerId() {
        return ownerId;
    }

    /**
     * Mutable and not synchronized; each with-method overwrites its field and returns the same
     * builder for chaining.
     */
    public static final class Builder {
        private final byte[] audioData;
        private final String fileName;
        /**
         * Starts at the default type, but a later withContentType(null) stores null, which the
         * request constructor maps back to this default.
         */
        private String contentType = "application/octet-stream";
        private String title;
        private String tag;
        private String purpose;
        private String category;
        private String ownerId;

        private Builder(byte[] audioData, String fileName) {
            Objects.requireNonNull(audioData, "audioData cannot be null");
            if (audioData.length == 0) {
                throw new IllegalArgumentException("audioData cannot be empty");
            }
            // Copied so that changes to the caller's array after newBuilder do not alter the
            // upload.
            this.audioData = audioData.clone();
            this.fileName = fileName;
        }

        public FileUploadRequest build() {
            return new FileUploadRequest(this);
        }

        public Builder withContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withTag(String tag) {
            this.tag = tag;
            return this;
        }
        public Builder withPurpose(String purpose) {
            this.purpose = purpose;
            return this;
        }
        public Builder withCategory(String category) {
            this.category = category;
            return this;
        }
        /**
         * Stores the given value as the owner id; a blank value becomes null at build.
         */
        public Builder withOwnerId(String userId) {
            this.ownerId = userId;
            return this;
        }
        /**
         * Static accessors hand the raw, unnormalized builder values to the request constructor;
         * getAudioData returns the builder's own array rather than a copy.
         */
        public static byte[] getAudioData(Builder builder) {
            return builder.audioData;
        }
        public static String getFileName(Builder builder) {
            return builder.fileName;
        }
        public static String getContentType(Builder builder) {
            return builder.contentType;
        }
        public static String getTitle(Builder builder) {
            return builder.title;
        }
        public static String getTag(Builder builder) {
            return builder.tag;
        }
        public static String getPurpose(Builder builder) {
            return builder.purpose;
        }
        public static String getCategory(Builder builder) {
            return builder.category;
        }
        public static String getOwnerId(Builder builder) {
            return builder.ownerId;
        }
    }
}
