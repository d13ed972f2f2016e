package app.glass;

import app.speech.ResultHandler;
import com.jieli.jl_rcsp.impl.WatchOpImpl;
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback;
import com.jieli.jl_rcsp.model.base.BaseError;
import java.util.ArrayList;

/** Deletes the next stale wallpaper file after one is gone; a failed delete fails the upload. */
public final class StaleFileDeleteCallback implements OnWatchOpCallback<Boolean> {
    public final String path;
    public final GlassSdkPlugin plugin;
    public final WatchOpImpl watchOp;
    public final ArrayList<String> paths;
    public final int index;
    public final WallpaperUploadTask onDone;
    public final ResultHandler request;

    public StaleFileDeleteCallback(String path, GlassSdkPlugin plugin, WatchOpImpl watchOp, ArrayList<String> paths,
            int index, WallpaperUploadTask onDone, ResultHandler request) {
        this.path = path;
        this.plugin = plugin;
        this.watchOp = watchOp;
        this.paths = paths;
        this.index = index;
        this.onDone = onDone;
        this.request = request;
    }

    @Override
    public void onSuccess(Boolean deleted) {
        GlassSdkPlugin.deleteStaleWallpapers(plugin, watchOp, paths, index + 1, onDone, request);
    }

    @Override
    public void onFailed(BaseError error) {
        request.invoke("Failed to delete stale wallpaper file " + path + ": " + (error != null ? error.getMessage() : null));
    }
}
