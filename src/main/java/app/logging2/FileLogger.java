/*
 * Appends tagged, timestamped lines to one log file per process run. The file name embeds
 * sessionId, fixed from the clock when the class loads, and the directory is chosen on each lookup
 * between external storage and the app's files directory. log only queues a LogWriteTask on
 * logScope; the task, run on a single thread, opens or reuses the shared writer and currentLogFile
 * fields and writes the line.
 */
package app.logging2;


import android.os.Environment;

import app.store.KeyStore;
import com.daltenix.eyeEar.utils.FileUtil;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;


public final class FileLogger {
   /**
    * One formatter is shared by every write task, so callers lock on it while formatting because
    * SimpleDateFormat keeps internal state.
    */
   public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
   public static final String sessionId;
   public static final kotlinx.coroutines.CoroutineScope logScope;
   /**
    * writer and currentLogFile are set together by LogWriteTask; currentLogFile records the file
    * that writer appends to.
    */
   public static PrintWriter writer;
   public static File currentLogFile;

   public static File getLogFile() {
      File logDir = getLogDirectory();
      if (!logDir.exists()) {
         logDir.mkdirs();
      }

      // With a session id of the form yyyy-MM-dd_HH-mm-ss_SSS the name becomes log_EyeEar followed
      // by that id and .txt; the directory is created here if missing.
      return new File(logDir, "log_EyeEar" + sessionId + ".txt");
   }

   /**
    * Uses external storage when it is mounted, otherwise the app's files directory.
    */
   public static File getLogDirectory() {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         String path = FileUtil.join(FileUtil.rootDir(), "app_logs");
         return new File(path);
      }

      File filesDir = KeyStore.getContext().getFilesDir();
      String path = FileUtil.join(filesDir == null ? "" : filesDir.getAbsolutePath(), "app_logs");
      return new File(path);
   }

   public static final void log(int level, String tag, String message) {
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(tag, "tag");
      kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
      // Returns at once after queuing; the line is written later on the logging thread, in the
      // order calls were queued.
      kotlinx.coroutines.BuildersKt.launch(logScope, kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new LogWriteTask(level, tag, message, null));
   }

   static {
      // The session id is taken once, so every line written during this process goes to the same
      // file name.
      SimpleDateFormat sessionIdFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS", Locale.getDefault());
      String format = sessionIdFormat.format(new Date());
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(format, "LOG_SESSION_ID_FORMAT.format(Date())");
      sessionId = format;
      // A single thread runs the log tasks one after another, so they never touch the shared
      // writer at the same time.
      logScope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.ExecutorsKt.from(Executors.newSingleThreadExecutor()));
      new ReentrantLock(true);
   }
}
