/*
 * Adapts Android display callbacks to one of three behaviours chosen by kind. Kind 0 fans added,
 * changed and removed events out to a list of listeners. Kind 1 updates a Flutter vsync waiter's
 * refresh period and the engine's frame rate. Any other kind hands the default display to
 * DisplayUpdater. The delegate's runtime type must match the kind, because each branch casts it
 * without a check. Kinds other than 0 react only to changes on display 0, the default display, and
 * ignore additions and removals.
 */
package app.bridge;

import android.hardware.display.DisplayManager;

import app.framerate.DisplayUpdater;

import java.util.ArrayList;

public final class DisplayListenerAdapter implements DisplayManager.DisplayListener {
    public final int kind;

    public final Object delegate;
    public final DisplayManager displayManager;

    public DisplayListenerAdapter(Object obj, DisplayManager displayManager, int i) {
        this.kind = i;
        this.delegate = obj;
        this.displayManager = displayManager;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        // Only kind 0 forwards additions, to every listener in the list in list order; other kinds
        // do nothing.
        switch (this.kind) {
            case 0:
                for (DisplayManager.DisplayListener listener : (ArrayList<DisplayManager.DisplayListener>) this.delegate) {
                    listener.onDisplayAdded(displayId);
                }
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        switch (this.kind) {
            case 0:
                // Listeners hear about a change only while getDisplay still returns the display;
                // when the lookup gives null, the event is dropped for all of them.
                if (this.displayManager.getDisplay(displayId) != null) {
                    for (DisplayManager.DisplayListener listener : (ArrayList<DisplayManager.DisplayListener>) this.delegate) {
                        listener.onDisplayChanged(displayId);
                    }
                    return;
                }
                return;
            case 1:
                if (displayId == 0) {
                    float refreshRate = this.displayManager.getDisplay(0).getRefreshRate();
                    io.flutter.view.VsyncWaiter refreshRateState = (io.flutter.view.VsyncWaiter) this.delegate;
                    // The period in nanoseconds comes from the rate in hertz and is truncated by
                    // the cast: 60 Hz gives 1e9 / 60 = 16,666,666 ns, and 120 Hz gives 8,333,333
                    // ns.
                    refreshRateState.refreshPeriodNanos = (long) (1.0E9d / refreshRate);
                    refreshRateState.flutterJNI.setRefreshRateFPS(refreshRate);
                    return;
                }
                return;
            default:
                if (displayId == 0) {
                    DisplayUpdater.updateDisplay((DisplayUpdater) this.delegate, this.displayManager.getDisplay(0));
                    return;
                }
                return;
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
        switch (this.kind) {
            case 0:
                for (DisplayManager.DisplayListener listener : (ArrayList<DisplayManager.DisplayListener>) this.delegate) {
                    listener.onDisplayRemoved(displayId);
                }
                return;
            default:
                return;
        }
    }
}
