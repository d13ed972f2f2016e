/*
 * Describes a request to translate one document into a target language, with an optional source
 * language, output file name, glossary file, formatting flag and translation mode. Callers use
 * either the constructors or the nested Builder. The Builder checks the three required values up
 * front, collects the optional ones and passes them all to the full constructor in build(), so
 * every instance passes the same validation. Bytes are copied on the way in and out, blank
 * optional names become null, and a null mode becomes AUTO.
 */
package ai.obdanix.protocol;

/**
 * Document-translation request payload.
 */
public final class DocumentTranslation {

    /**
     * Translation mode.
     */
    public enum TranslationMode2 {
        /**
         * Each constant carries a lower-case string, returned by getValue, that is separate from
         * the constant name.
         */
        AUTO("auto"),
        SYNC("sync"),
        BATCH("batch");

        private final String value;

        TranslationMode2(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final byte[] documentData;
    private final String fileName;
    private final LanguageCode targetLanguage;
    private final LanguageCode sourceLanguage;
    private final String outputFileName;
    private final byte[] glossaryData;
    private final String glossaryFileName;
    private final boolean preserveFormatting;
    private final TranslationMode2 mode;

    /**
     * Short form: no source language, output name or glossary, formatting preserved, and AUTO
     * mode.
     */
    public DocumentTranslation(final byte[] documentData,
                               final String fileName,
                               final LanguageCode targetLanguage) {
        this(documentData, fileName, targetLanguage, null, null, null, null, true, TranslationMode2.AUTO);
    }

    public DocumentTranslation(final byte[] documentData,
                               final String fileName,
                               final LanguageCode targetLanguage,
                               final LanguageCode sourceLanguage,
                               final String outputFileName,
                               final byte[] glossaryData,
                               final String glossaryFileName,
                               final boolean preserveFormatting,
                               final TranslationMode2 mode) {
        // Checks run in this order, so a call that breaks several rules reports only the first one
        // it reaches.
        if (documentData == null || documentData.length == 0) {
            throw new IllegalArgumentException("documentData cannot be null or empty");
        }
        if (fileName == null || fileName.isBlank()) {
            throw new IllegalArgumentException("fileName cannot be null or blank");
        }
        if (targetLanguage == null) {
            throw new IllegalArgumentException("targetLanguage cannot be null");
        }
        // Glossary data and its file name must come together. The three checks allow only two
        // cases: both absent, or non-empty data with a non-blank name. An empty array is rejected
        // outright, while a blank name with no data counts as absent and is stored as null.
        if (glossaryData != null && glossaryData.length == 0) {
            throw new IllegalArgumentException("glossaryData cannot be empty");
        }
        if (glossaryData != null && (glossaryFileName == null || glossaryFileName.isBlank())) {
            throw new IllegalArgumentException("glossaryFileName cannot be null or blank when glossaryData is provided");
        }
        if (glossaryData == null && glossaryFileName != null && !glossaryFileName.isBlank()) {
            throw new IllegalArgumentException("glossaryFileName requires glossaryData");
        }

        this.documentData = documentData.clone();
        // The required file name is trimmed but never turned into null, since the blank check
        // above guarantees something remains; " report.docx " is stored as "report.docx".
        this.fileName = fileName.trim();
        this.targetLanguage = targetLanguage;
        this.sourceLanguage = sourceLanguage;
        this.outputFileName = trimToNull(outputFileName);
        this.glossaryData = glossaryData == null ? null : glossaryData.clone();
        this.glossaryFileName = trimToNull(glossaryFileName);
        this.preserveFormatting = preserveFormatting;
        // A null mode falls back to AUTO here, so this constructor accepts null even though
        // Builder.mode rejects it.
        this.mode = mode == null ? TranslationMode2.AUTO : mode;
    }

    /**
     * The three required values are validated as soon as the builder is created, before any
     * optional setter runs.
     */
    public static Builder builder(final byte[] documentData, final String fileName, final LanguageCode targetLanguage) {
        return new Builder(documentData, fileName, targetLanguage);
    }

    public byte[] getDocumentData() {
        return documentData.clone();
    }

    public String getFileName() {
        return fileName;
    }

    public LanguageCode getTargetLanguage() {
        return targetLanguage;
    }

    public LanguageCode getSourceLanguage() {
        return sourceLanguage;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public byte[] getGlossaryData() {
        return glossaryData == null ? null : glossaryData.clone();
    }

    public String getGlossaryFileName() {
        return glossaryFileName;
    }

    public boolean isPreserveFormatting() {
        return preserveFormatting;
    }

    public TranslationMode2 getMode() {
        return mode;
    }

    private static String trimToNull(final String value) {
        if (value == null) {
            return null;
        }
        final String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Collects the optional settings before build(). Its defaults, formatting preserved and AUTO
     * mode, match the short constructor. build() can be called more than once, and each call
     * produces a new instance from the current values.
     */
    public static final class Builder {
        private final byte[] documentData;
        private final String fileName;
        private final LanguageCode targetLanguage;
        private LanguageCode sourceLanguage;
        private String outputFileName;
        private byte[] glossaryData;
        private String glossaryFileName;
        private boolean preserveFormatting = true;
        private TranslationMode2 mode = TranslationMode2.AUTO;

        private Builder(final byte[] documentData, final String fileName, final LanguageCode targetLanguage) {
            if (documentData == null || documentData.length == 0) {
                throw new IllegalArgumentException("documentData cannot be null or empty");
            }
            if (fileName == null || fileName.isBlank()) {
                throw new IllegalArgumentException("fileName cannot be null or blank");
            }
            if (targetLanguage == null) {
                throw new IllegalArgumentException("targetLanguage cannot be null");
            }
            // Copying here means later changes to the caller's array are not seen. The constructor
            // copies again, so built instances never share this builder's array.
            this.documentData = documentData.clone();
            this.fileName = fileName.trim();
            this.targetLanguage = targetLanguage;
        }

        public Builder sourceLanguage(final LanguageCode sourceLanguage) {
            this.sourceLanguage = sourceLanguage;
            return this;
        }

        public Builder outputFileName(final String outputFileName) {
            // Stored untrimmed; trimming and turning a blank name into null happen in the
            // constructor at build time.
            this.outputFileName = outputFileName;
            return this;
        }

        /**
         * Both values are only stored here. The pairing rules for glossary data and name are
         * enforced by the constructor when build() runs, so a bad pair fails there, not in this
         * call.
         */
        public Builder glossary(final byte[] glossaryData, final String glossaryFileName) {
            this.glossaryData = glossaryData == null ? null : glossaryData.clone();
            this.glossaryFileName = glossaryFileName;
            return this;
        }

        public Builder preserveFormatting(final boolean preserveFormatting) {
            this.preserveFormatting = preserveFormatting;
            return this;
        }

        /**
         * Unlike the other optional setters, this one refuses null at once instead of defaulting
         * it.
         */
        public Builder mode(final TranslationMode2 mode) {
            if (mode == null) {
                throw new IllegalArgumentException("mode cannot be null");
            }
            this.mode = mode;
            return this;
        }

        public DocumentTranslation build() {
            return new DocumentTranslation(
                    documentData,
                    fileName,
                    targetLanguage,
                    sourceLanguage,
                    outputFileName,
                    glossaryData,
                    glossaryFileName,
                    preserveFormatting,
                    mode
            );
        }
    }
}
