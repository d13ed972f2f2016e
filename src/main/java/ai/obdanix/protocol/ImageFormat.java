package ai.obdanix.protocol;

/**
 * Output format of a generated image.
 */
public enum ImageFormat {
    PNG
}
