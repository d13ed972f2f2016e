/*
 * Supplies report_cache.json in the FileUtil root directory as a no-argument function through the
 * shared INSTANCE, building a new File object on every invoke.
 */
package app.logging2;

import com.daltenix.eyeEar.utils.FileUtil;

import java.io.File;

/**
 * Supplies the report cache file in the storage root.
 */
public final class ReportCacheFileProvider extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
   public static final ReportCacheFileProvider INSTANCE = new ReportCacheFileProvider(0);

   @Override
   public final Object invoke() {
      return new File(FileUtil.rootDir(), "report_cache.json");
   }

   public ReportCacheFileProvider(int arity) {
      super(arity);
   }
}
