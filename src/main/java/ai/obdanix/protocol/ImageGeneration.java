/*
 * Describes a request to generate images from a prompt, with an optional negative prompt, size,
 * style, image count and output format. Instances come only from the nested Builder. Its setters
 * check single values as they are set. The private constructor repeats those checks and adds the
 * ones that involve several fields, so build() is where an incomplete size is caught.
 */
package ai.obdanix.protocol;

/**
 * Image-generation request.
 */
public final class ImageGeneration {

    private final String prompt;
    private final String negativePrompt;
    private final Integer width;
    private final Integer height;
    private final int imageCount;
    private final String style;
    private final ImageFormat format;

    private ImageGeneration(final Builder builder) {
        if (builder.prompt == null || builder.prompt.isBlank()) {
            throw new IllegalArgumentException("prompt 不能为空");
        }
        // Width and height must be both set or both unset. setWidth(512) alone leaves height null,
        // so build() fails here, while setSize, or setting both sides, keeps them paired.
        if ((builder.width == null) != (builder.height == null)) {
            throw new IllegalArgumentException("width 和 height 需同时指定或同时缺省");
        }
        if (builder.imageCount <= 0) {
            throw new IllegalArgumentException("imageCount 必须大于 0");
        }
        if (builder.format == null) {
            throw new IllegalArgumentException("outputFormat 不能为空");
        }
        this.prompt = builder.prompt;
        this.negativePrompt = builder.negativePrompt;
        this.width = builder.width;
        this.height = builder.height;
        this.imageCount = builder.imageCount;
        this.style = builder.style;
        this.format = builder.format;
    }

    public static Builder builder(final String prompt) {
        return new Builder(prompt);
    }

    /**
     * Shortcut for a builder with all defaults: one PNG image, with no size, style or negative
     * prompt.
     */
    public static ImageGeneration create(final String prompt) {
        return builder(prompt).build();
    }

    public String getPrompt() {
        return prompt;
    }

    public String getNegativePrompt() {
        return negativePrompt;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getStyle() {
        return style;
    }

    public ImageFormat getFormat() {
        return format;
    }

    public static final class Builder {
        private final String prompt;
        private String negativePrompt;
        private Integer width;
        private Integer height;
        /**
         * Defaults are one image in PNG format. Width and height start null, meaning no size is
         * requested.
         */
        private int imageCount = 1;
        private String style;
        private ImageFormat format = ImageFormat.PNG;

        private Builder(final String prompt) {
            if (prompt == null || prompt.isBlank()) {
                throw new IllegalArgumentException("prompt 不能为空");
            }
            this.prompt = prompt;
        }

        public Builder setNegativePrompt(final String negativePrompt) {
            this.negativePrompt = negativePrompt;
            return this;
        }

        /**
         * Checks both sides before assigning either, so a bad value leaves the earlier width and
         * height untouched.
         */
        public Builder setSize(final int width, final int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("width 和 height 必须为正数");
            }
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Sets one side only; the other must be set too before build(), or the constructor rejects
         * the pair.
         */
        public Builder setWidth(final int width) {
            if (width <= 0) {
                throw new IllegalArgumentException("width 必须为正数");
            }
            this.width = width;
            return this;
        }

        public Builder setHeight(final int height) {
            if (height <= 0) {
                throw new IllegalArgumentException("height 必须为正数");
            }
            this.height = height;
            return this;
        }

        public Builder setImageCount(final int imageCount) {
            if (imageCount <= 0) {
                throw new IllegalArgumentException("imageCount 必须大于 0");
            }
            this.imageCount = imageCount;
            return this;
        }

        public Builder setStyle(final String style) {
            this.style = style;
            return this;
        }

        public Builder setFormat(final ImageFormat format) {
            if (format == null) {
                throw new IllegalArgumentException("outputFormat 不能为空");
            }
            this.format = format;
            return this;
        }

        /**
         * Passes the builder itself, so the constructor reads the current field values; the same
         * builder can build again after further setter calls.
         */
        public ImageGeneration build() {
            return new ImageGeneration(this);
        }
    }
}
