// Stand-in for the file_selector_android Flutter plugin (a pub package, served by no Maven registry):
// its FileUtils.getPathFromCopyOfFileFromUri, which copies a picked content URI into the app's
// cache and answers the copy's path.
package paths;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public final class PathResolver {
    private PathResolver() {
    }

    public static String resolvePath(Context context, Uri uri) throws IOException {
        String name = uri.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("No file name in " + uri);
        }
        File dir = new File(context.getCacheDir(), UUID.randomUUID().toString());
        if (!dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = new File(dir, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("No stream for " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }
}
