package app.framerate;

import android.view.Display;

/** Follows the default display's refresh rate. */
public final class DisplayUpdater {
    public float refreshRate;

    public static void updateDisplay(DisplayUpdater updater, Display display) {
        updater.refreshRate = display.getRefreshRate();
    }
}
