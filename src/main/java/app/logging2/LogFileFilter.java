package app.logging2;

import W3.j_2;

import java.io.File;
import java.io.FileFilter;

import m5.o_2;

/**
 * Accepts the session log files written by {@link FileLogger}.
 */
public final class LogFileFilter implements FileFilter {
   @Override
   public boolean accept(File file) {
      // The prefix and extension checked here are the same ones FileLogger.getLogFile puts into
      // every session log name.
      String filename = file.getName();
      j_2.d(filename, "file.name");
      if (o_2.O(filename, "log_EyeEar", false)) {
         filename = file.getName();
         j_2.d(filename, "file.name");
         if (o_2.G(filename, ".txt", false)) {
            return true;
         }
      }

      return false;
   }
}
