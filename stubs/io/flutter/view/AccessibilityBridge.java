// Stands in for Flutter's io.flutter.view.AccessibilityBridge: only the semantics-node flag check
// that the app's predicate (app.intent.FilterPredicate mode 2) calls.
package io.flutter.view;

public class AccessibilityBridge {
    public enum Flag {
        HAS_IMPLICIT_SCROLLING(1 << 18);

        final int value;

        Flag(int value) {
            this.value = value;
        }
    }

    public static class SemanticsNode {
        public int flags;

        public boolean hasFlag(Flag flag) {
            return (flags & flag.value) != 0;
        }
    }
}
