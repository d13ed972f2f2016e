/*
 * Holds one image for an edit request, supplied as bytes, as a URL or both, plus an optional
 * width, height and format. The bytes are copied on entry and on every read.
 */
package ai.obdanix.protocol;

import java.util.Arrays;

/**
 * Input image used by edit flows, given as raw data or as a URL.
 */
public final class ImageInput {

    private final byte[] imageData;
    private final String url;
    private final Integer width;
    private final Integer height;
    private final ImageFormat format;

    public ImageInput(final byte[] imageData,
                      final String url,
                      final Integer width,
                      final Integer height,
                      final ImageFormat format) {
        // At least one source must be usable. Empty bytes count as missing and so does a blank
        // URL, so empty bytes with a URL pass, while empty bytes with a blank URL fail.
        if ((imageData == null || imageData.length == 0) && (url == null || url.isBlank())) {
            throw new IllegalArgumentException("imageData 和 url 不能同时为空");
        }
        if (width != null && width <= 0) {
            throw new IllegalArgumentException("width must be positive when provided");
        }
        if (height != null && height <= 0) {
            throw new IllegalArgumentException("height must be positive when provided");
        }
        // An empty array given with a URL is stored as an empty array, not as null.
        this.imageData = imageData == null ? null : Arrays.copyOf(imageData, imageData.length);
        this.url = url;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public byte[] getImageData() {
        return imageData == null ? null : Arrays.copyOf(imageData, imageData.length);
    }

    public String getUrl() {
        return url;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public ImageFormat getFormat() {
        return format;
    }

    /**
     * Returns false both for null data and for an empty array, which the constructor admits when a
     * URL is given.
     */
    public boolean hasImageData() {
        return imageData != null && imageData.length > 0;
    }
}
