/*
 * Holds the registrar that the WebView bridge objects share. Through registerDisplayListeners, it
 * builds a DisplayTracker and captures any display listeners that the tracker's construction
 * registers. The constructor's kind selects a branch, but every branch stores the same registrar
 * and nothing else.
 */
package app.bridge;

import android.content.Context;
import android.hardware.display.DisplayManager;

import app.display.DisplayListCollector;

import gallery.saver.PigeonApi;

import java.util.ArrayList;

public final class WebViewBridge {
    /** Read only to initialise the class (ProbeFunction kind 1). */
    public static int mode;

    /**
     * Supplies the Android context, the messenger, the codec and the instance manager to the code
     * here and in the posted tasks. Its post method is where download and JavaScript message tasks
     * are queued.
     */
    public final PigeonApi pigeonRegistrar;

    public DisplayTracker registerDisplayListeners() {
        DisplayManager manager = (DisplayManager) ((Context) this.pigeonRegistrar.context).getSystemService("display");
        // The listener list is read before and after the tracker is created, so the difference is
        // whatever the construction added. For example, before [A] and after [A, B] leaves [B].
        ArrayList<DisplayManager.DisplayListener> before = DisplayListCollector.collectListeners(manager);
        DisplayTracker tracker = new DisplayTracker(this);
        ArrayList<DisplayManager.DisplayListener> after = DisplayListCollector.collectListeners(manager);
        after.removeAll(before);
        // Listeners added while the tracker was created are re-registered behind an adapter
        // that forwards display events to all of them.
        if (!after.isEmpty()) {
            for (DisplayManager.DisplayListener listener : after) {
                // Each new listener is taken off the manager, so afterwards it hears display
                // events only through the kind 0 adapter. That adapter also drops change events
                // whose display lookup returns null.
                manager.unregisterDisplayListener(listener);
                manager.registerDisplayListener(new DisplayListenerAdapter(after, manager, 0), null);
            }
        }
        return tracker;
    }

    public WebViewBridge(PigeonApi apiImpl, int kind) {
        switch (kind) {
            case 1:
                this.pigeonRegistrar = apiImpl;
                return;
            case 2:
                this.pigeonRegistrar = apiImpl;
                return;
            case 3:
                this.pigeonRegistrar = apiImpl;
                return;
            case 4:
                this.pigeonRegistrar = apiImpl;
                return;
            case 5:
                this.pigeonRegistrar = apiImpl;
                return;
            case 6:
                this.pigeonRegistrar = apiImpl;
                return;
            case 7:
                this.pigeonRegistrar = apiImpl;
                return;
            case 8:
                this.pigeonRegistrar = apiImpl;
                return;
            case 9:
                this.pigeonRegistrar = apiImpl;
                return;
            case 10:
                this.pigeonRegistrar = apiImpl;
                return;
            case 11:
                this.pigeonRegistrar = apiImpl;
                return;
            case 12:
                this.pigeonRegistrar = apiImpl;
                return;
            case 13:
                this.pigeonRegistrar = apiImpl;
                return;
            case 14:
                this.pigeonRegistrar = apiImpl;
                return;
            default:
                this.pigeonRegistrar = apiImpl;
                return;
        }
    }
}
