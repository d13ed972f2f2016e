/*
 * Stabilises a video file off the calling thread. The first video track's size is read with
 * MediaExtractor and set on a new EisProcessor. Two EisCallback listeners, kinds 0 and 1, go into
 * its progress and completion slots. A thread named "eis" then runs NativeTask over the processor
 * and the path.
 */
package app.glass.sdk;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import app.bridge.NativeTask;
import app.eis.EisProcessor;
import app.glass.GlassCallbackHandler;
import java.io.IOException;

/** Runs video stabilisation (EIS) on a file in the background; progress and the result go out as plugin events. */
public final class FileTaskManager {
    public static volatile FileTaskManager instance;

    public void start(Context context, String path, GlassCallbackHandler listener) throws IOException {
        EisProcessor processor = new EisProcessor(context);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Only the first track whose MIME type starts with "video/" is used; with no such
            // track, this method leaves the processor's size unset.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    processor.width = format.getInteger(MediaFormat.KEY_WIDTH);
                    processor.height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    break;
                }
            }
        } finally {
            // Released in finally, so if setDataSource fails the extractor is still freed before
            // the IOException leaves start, and no thread is started.
            extractor.release();
        }
        processor.progressCallback = new EisCallback(listener, 0);
        processor.completionCallback = new EisCallback(listener, 1);
        new Thread(new NativeTask(processor, path, 10), "eis").start();
    }
}
