package app.display;

import android.hardware.display.DisplayManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Reads the display listeners registered with a DisplayManager (they are kept in its global). */
public final class DisplayListCollector {
    private static final String TAG = "DisplayListCollector";

    public static ArrayList<DisplayManager.DisplayListener> collectListeners(DisplayManager manager) {
        ArrayList<DisplayManager.DisplayListener> listeners = new ArrayList<>();
        try {
            Field globalField = DisplayManager.class.getDeclaredField("mGlobal");
            globalField.setAccessible(true);
            Object global = globalField.get(manager);
            Field delegatesField = global.getClass().getDeclaredField("mDisplayListeners");
            delegatesField.setAccessible(true);
            Field listenerField = null;
            for (Object delegate : (List<?>) delegatesField.get(global)) {
                if (listenerField == null) {
                    listenerField = delegate.getClass().getField("mListener");
                    listenerField.setAccessible(true);
                }
                listeners.add((DisplayManager.DisplayListener) listenerField.get(delegate));
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w(TAG, "Could not read the display listeners: " + e);
        }
        return listeners;
    }
}
