/*
 * Matches files whose name begins with log_EyeEar and ends with .txt, the same prefix and suffix
 * FileLogger.getLogFile uses; for example log_EyeEarX.txt passes, while log_EyeEar.log and app.txt
 * fail.
 */
package app.logging2;


import java.io.File;
import java.io.FileFilter;


/**
 * Accepts the session log files written by {@link FileLogger}.
 */
public final class LogFileFilter implements FileFilter {
   @Override
   public boolean accept(File file) {
      String filename = file.getName();
      kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(filename, "file.name");
      if (filename.startsWith("log_EyeEar")) {
         filename = file.getName();
         kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(filename, "file.name");
         if (filename.endsWith(".txt")) {
            return true;
         }
      }

      return false;
   }
}
