/*
 * Raw Predicate whose check is chosen once, by the mode given to the constructor; test casts its
 * argument to the type that mode expects.
 */
package app.intent;

import java.util.Map;
import java.util.function.Predicate;

import ai.obdanix.live.ChatRequest;

import http.HttpResponse;

public final class FilterPredicate implements Predicate {
    // Selects which check test() applies
    public final int switchDefault;

    public FilterPredicate(int mode) {
        this.switchDefault = mode;
    }

    @Override
    public final boolean test(Object context) {
        // Mode 0 and any mode other than 0, 1 or 2 treat the input as a String. Mode 1 expects a
        // Map.Entry and mode 2 a SemanticsNode; a mismatched input throws ClassCastException.
        switch (switchDefault) {
            default:
                String filterValue = (String) context;
                return ChatRequest.isNonBlank(filterValue);
            case 0:
                String firstName = (String) context;
                return PhraseHints.isNonBlank(firstName);
            case 1:
                Map.Entry suffix = (Map.Entry) context;
                return HttpResponse.hasNonNullKey(suffix);
            case 2:
                io.flutter.view.AccessibilityBridge.SemanticsNode viewNode = (io.flutter.view.AccessibilityBridge.SemanticsNode) context;
                return viewNode.hasFlag(io.flutter.view.AccessibilityBridge.Flag.HAS_IMPLICIT_SCROLLING);
        }
    }
}
