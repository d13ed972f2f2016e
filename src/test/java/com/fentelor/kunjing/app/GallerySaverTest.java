/*
 * Tests GallerySaverHandler through its method channel. Each test writes a source file into the
 * activity's cache directory and calls a save method as Dart would. It then reads the insert and
 * update statements recorded by Robolectric's ShadowContentResolver to see which MediaStore
 * collection, folder, name and type the handler used. Error replies are checked by their
 * FlutterException codes.
 */
package com.fentelor.kunjing.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import gallery.saver.GallerySaverHandler;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodChannel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class GallerySaverTest extends ChannelTestBase {
    static final String CHANNEL = "com.fentelor.kunjing.app/gallery_saver";

    ShadowContentResolver media;

    @Before
    public void register() {
        // Registered on the base class's messenger, which exists because JUnit runs the superclass
        // @Before first.
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler(new GallerySaverHandler(activity));
        media = shadowOf(activity.getContentResolver());
    }

    String file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /**
     * The app's label, which the tests expect as the album folder under Pictures and Recordings.
     */
    String album() {
        return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
    }

    @Test
    public void savesAnImageIntoThePicturesAlbum() throws Exception {
        // Row 1 of the external_primary files collection; registering a stream for it captures the
        // bytes the handler writes to that entry.
        Uri entry = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external_primary"), 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        media.registerOutputStream(entry, written);

        assertEquals(true, call(CHANNEL, "saveImage", Map.of("path", file("photo.jpg", new byte[] {1, 2, 3}))).value);

        ContentValues inserted = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/" + album(), inserted.getAsString("relative_path"));
        assertEquals("photo.jpg", inserted.getAsString("_display_name"));
        assertEquals("image/jpeg", inserted.getAsString("mime_type"));
        // The update that publishes the row targets the same entry the bytes were written to.
        assertEquals(entry, media.getUpdateStatements().get(0).getUri());
        assertArrayEquals(new byte[] {1, 2, 3}, written.toByteArray());
        // Published: the entry written is the one made visible.
        assertEquals(0, (int) media.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
    }

    @Test
    public void savesAudioIntoRecordings() throws Exception {
        // No output stream is registered here, so only the insert's folder and its audio
        // collection are checked.
        assertEquals(true, call(CHANNEL, "saveAudio", Map.of("path", file("memo.m4a", new byte[] {4}))).value);
        ContentValues inserted = media.getInsertStatements().get(0).getContentValues();
        assertEquals("Recordings/" + album(), inserted.getAsString("relative_path"));
        assertEquals(MediaStore.Audio.Media.getContentUri("external_primary"), media.getInsertStatements().get(0).getUri());
    }

    @Test
    public void errorReplies() {
        // A missing path key and an empty path both give INVALID_ARGUMENT, while a path to an
        // absent file gives FILE_NOT_FOUND.
        assertEquals("INVALID_ARGUMENT", ((FlutterException) call(CHANNEL, "saveImage", Map.of()).error).code);
        assertEquals("INVALID_ARGUMENT", ((FlutterException) call(CHANNEL, "saveAudio", Map.of("path", "")).error).code);
        assertEquals("FILE_NOT_FOUND", ((FlutterException) call(CHANNEL, "saveVideo",
                Map.of("path", new File(activity.getCacheDir(), "missing.mp4").getPath())).error).code);
        // getAndroidSdkInt answers with the SDK level Robolectric emulates, expected to be 35 in
        // this run.
        assertEquals(35, call(CHANNEL, "getAndroidSdkInt", null).value);
    }
}
