/*
 * Holds a zero constant; loading the class parses two URIs and creates a weak map.
 */
package app.util;

import android.net.Uri;

import java.util.WeakHashMap;

public abstract class UriConstants {
    public static final int NONE = 0;

    static {
        Uri.parse("*");
        Uri.parse("");
        new WeakHashMap<>();
    }
}
