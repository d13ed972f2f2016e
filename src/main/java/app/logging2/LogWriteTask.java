/*
 * Writes one log line for FileLogger as a coroutine body launched on the logging scope. It reuses
 * the shared FileLogger writer when it still targets the current log file and that file exists,
 * and otherwise closes it and opens a new appending writer. The line is formatted from the shared
 * timestamp formatter, the level, the tag and the message, and any IOException is printed and the
 * line dropped.
 */
package app.logging2;


import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;


public final class LogWriteTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   public final int level;
   public final String tag;
   public final String message;

   public LogWriteTask(int level, String tag, String message, kotlin.coroutines.Continuation completion) {
      super(2, completion);
      this.level = level;
      this.tag = tag;
      this.message = message;
   }

   /**
    * Builds a fresh task carrying the same level, tag and message, bound to the given completion.
    */
   @Override
   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      return new LogWriteTask(level, tag, message, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      // Each invocation runs a new copy of the task, so one task object is not resumed twice.
      return ((LogWriteTask) this.create((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      // Rethrows if the coroutine was resumed with a failure instead of running the write.
      kotlin.ResultKt.throwOnFailure(result);

      try {
         File logFile = FileLogger.getLogFile();
         // Reopen the writer when the target file changed or no longer exists.
         reuseWriter: {
            if (FileLogger.writer != null) {
               File currentFile = FileLogger.currentLogFile;
               String currentPath = null;
               if (currentFile != null) {
                  currentPath = currentFile.getAbsolutePath();
               }

               // The writer is kept only when the recorded path equals the target path and the
               // file still exists; a deleted file or a directory switch between external and
               // internal storage reopens the writer.
               if (kotlin.jvm.internal.Intrinsics.areEqual(currentPath, logFile.getAbsolutePath()) && logFile.exists()) {
                  break reuseWriter;
               }
            }

            PrintWriter oldWriter = FileLogger.writer;
            if (oldWriter != null) {
               oldWriter.close();
            }

            // The writer appends to the file and flushes on each println, so written lines reach
            // the file without a separate flush call.
            FileLogger.writer = new PrintWriter(new FileWriter(logFile, true), true);
            FileLogger.currentLogFile = logFile;
         }

         String timestamp;
         synchronized (FileLogger.timestampFormat) {
            timestamp = FileLogger.timestampFormat.format(new Date());
         }
         PrintWriter writer = FileLogger.writer;
         if (writer != null) {
            // Levels 1 to 4 map to DEBUG, INFO, WARN and ERROR; for example level 3, tag Ble and
            // message up give [timestamp] [WARN] [Ble] up.
            StringBuilder prefix = (new StringBuilder()).append('[').append(timestamp).append("] [");
            String levelName;
            switch (level) {
               case 1:
                  levelName = "DEBUG";
                  break;
               case 2:
                  levelName = "INFO";
                  break;
               case 3:
                  levelName = "WARN";
                  break;
               case 4:
                  levelName = "ERROR";
                  break;
               default:
                  throw null;
            }

            StringBuilder line = prefix.append(levelName).append("] [");
            line.append(tag).append("] ").append(message);
            writer.println(line.toString());
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return kotlin.Unit.INSTANCE;
   }
}
