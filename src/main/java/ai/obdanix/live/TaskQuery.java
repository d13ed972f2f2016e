/*
 * Describes a task query by a positive id and optional strings, made through a nested builder. The
 * builder stores raw values; the private constructor rejects ids below 1 and trims each string,
 * mapping blank ones to null.
 */
package ai.obdanix.live;

public final class TaskQuery {
    private final long id;
    private final String name;
    private final String type;
    private final String language;
    private final String model;
    private final String region;
    private final String label;

    /**
     * The id is only checked when build runs, so newBuilder(0) succeeds and build then throws
     * IllegalArgumentException; any id from 1 up to Long.MAX_VALUE passes.
     */
    private TaskQuery(Builder builder) {
        long id = Builder.getId(builder);
        if (id < 1){
            throw new IllegalArgumentException("id must be >= 1");
        }
        this.id = id;
        // Every optional field follows the same rule: "  eu " becomes "eu" and "" becomes null.
        this.name = normalizeOrNull(Builder.getName(builder));
        this.type = normalizeOrNull(Builder.getType(builder));
        this.language = normalizeOrNull(Builder.getLanguage(builder));
        this.model = normalizeOrNull(Builder.getModel(builder));
        this.region = normalizeOrNull(Builder.getRegion(builder));
        this.label = normalizeOrNull(Builder.getLabel(builder));
    }


    /**
     * The id is fixed for the builder's lifetime; only the optional fields can change before
     * build.
     */
    public static Builder newBuilder(long id) {
        return new Builder(id);
    }

    private static String normalizeOrNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    public long getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }

    public static final class Builder {
        private final long id;
        private String name;
        private String type;
        private String language;
        private String model;
        private String region;
        private String label;

        private Builder(long id) {
            this.id = id;
        }

        /**
         * Static accessors expose the raw builder values to the constructor, before trimming or
         * the id check.
         */
        public static long getId(Builder builder) {
            return builder.id;
        }
        public static String getModel(Builder builder) {
            return builder.model;
        }
        public static String getLabel(Builder builder) {
            return builder.label;
        }
        public static String getName(Builder builder) {
            return builder.name;
        }
        public static String getType(Builder builder) {
            return builder.type;
        }
        public static String getLanguage(Builder builder) {
            return builder.language;
        }
        public static String getRegion(Builder builder) {
            return builder.region;
        }

        public TaskQuery build(){
            return new TaskQuery(this);
        }

        /**
         * Each with-method overwrites its field and returns this builder for chaining; null is
         * allowed and stays null.
         */
        public Builder withModel(String model){
            this.model = model;
            return this;
        }

        public Builder withLabel(String label){
            this.label = label;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder withRegion(String region) {
            this.region = region;
            return this;
        }
    }
}
