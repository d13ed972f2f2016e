package app.logging2;

import W3.j_2;

import android.os.Environment;

import app.CachedAudio;
import app.storage.StoragePaths;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import n5.C_2;
import n5.v_2;

/**
 * Holds the one shared writer for this process's session log. All writes go through LogWriteTask.
 */
public final class FileLogger {
   public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
   public static final String sessionId;
   public static final s5.d_2 logScope;
   public static PrintWriter writer;
   public static File currentLogFile;

   public static File getLogFile() {
      File logDir = getLogDirectory();
      if (!logDir.exists()) {
         // The result of mkdirs is ignored. If it fails, opening the FileWriter throws an
         // IOException, and LogWriteTask catches it.
         logDir.mkdirs();
      }

      // sessionId is fixed when the class loads, so every line of one process run goes to the same
      // file.
      return new File(logDir, "log_EyeEar" + sessionId + ".txt");
   }

   /**
    * Uses external storage when it is mounted, otherwise the app's files directory.
    */
   public static File getLogDirectory() {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         String path = StoragePaths.join(StoragePaths.getRootPath(), "app_logs");
         return new File(path);
      }

      File filesDir = CachedAudio.getContext().getFilesDir();
      String path = StoragePaths.join(filesDir == null ? "" : filesDir.getAbsolutePath(), "app_logs");
      return new File(path);
   }

   public static final void log(int level, String tag, String message) {
      j_2.e(tag, "tag");
      j_2.e(message, "message");
      v_2.l(logScope, null, new LogWriteTask(level, tag, message, null), 3);
   }

   static {
      // Dashes and underscores stand in for spaces and colons, so the id can be used in a file
      // name.
      SimpleDateFormat sessionIdFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.getDefault());
      String format = sessionIdFormat.format(new Date());
      j_2.d(format, "LOG_SESSION_ID_FORMAT.format(Date())");
      sessionId = format;
      u5.e_2 dispatcher = C_2.a;
      logScope = v_2.a(u5.d_2.c);
      new ReentrantLock(true);
   }
}
