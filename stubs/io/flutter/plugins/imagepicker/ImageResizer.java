// Stand-in for the image_picker plugin's io.flutter.plugins.imagepicker.ImageResizer: scales a
// picked image down to the requested bounds and quality, into a file beside it.
package io.flutter.plugins.imagepicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageResizer {
    public String resizeImageIfNeeded(String imagePath, Double maxWidth, Double maxHeight, int imageQuality) {
        if (maxWidth == null && maxHeight == null && imageQuality >= 100) {
            return imagePath;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        // When the file cannot be decoded, this stub returns null, while the image_picker plugin's
        // ImageResizer returns the original path unchanged.
        if (bitmap == null) {
            return null;
        }
        double width = bitmap.getWidth();
        double height = bitmap.getHeight();
        double scale = 1.0;
        if (maxWidth != null && width > maxWidth) {
            scale = maxWidth / width;
        }
        if (maxHeight != null && height * scale > maxHeight) {
            scale = maxHeight / height;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) Math.max(1, Math.round(width * scale)),
                (int) Math.max(1, Math.round(height * scale)), false);
        File source = new File(imagePath);
        File target = new File(source.getParentFile(), "scaled_" + source.getName());
        try (FileOutputStream output = new FileOutputStream(target)) {
            scaled.compress(imagePath.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    imageQuality, output);
        } catch (IOException e) {
            // On a write failure this stub falls back to the original path, while the plugin's
            // ImageResizer wraps the IOException in a RuntimeException.
            return imagePath;
        }
        return target.getPath();
    }
}
