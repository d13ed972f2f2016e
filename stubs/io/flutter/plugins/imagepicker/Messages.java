// Stand-in for the image_picker plugin's io.flutter.plugins.imagepicker.Messages: the options of an
// image pick and the reply it gets.
package io.flutter.plugins.imagepicker;

public class Messages {
    public interface Result<T> {
        void success(T result);

        void error(Throwable error);
    }

    public static final class ImageSelectionOptions {
        private Double maxWidth;
        private Double maxHeight;
        private Long quality;

        public Double getMaxWidth() {
            return maxWidth;
        }

        public void setMaxWidth(Double maxWidth) {
            this.maxWidth = maxWidth;
        }

        public Double getMaxHeight() {
            return maxHeight;
        }

        public void setMaxHeight(Double maxHeight) {
            this.maxHeight = maxHeight;
        }

        public Long getQuality() {
            return quality;
        }

        /**
         * This setter accepts null, while the generated image_picker Messages class treats quality
         * as non-null and throws IllegalStateException on a null argument.
         */
        public void setQuality(Long quality) {
            this.quality = quality;
        }
    }
}
