// Stand-in for the Flutter embedding's io.flutter.view.AccessibilityBridge: the semantics-node flag
// check (app.intent.FilterPredicate mode 2) and the string attributes a semantics node's text
// carries (spell-out and locale ranges).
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

    public enum StringAttributeType {
        SPELLOUT,
        LOCALE,
        URL
    }

    public static class StringAttribute {
        public int start;
        public int end;
        public StringAttributeType type;
    }

    public static class LocaleStringAttribute extends StringAttribute {
        public String locale;
    }
}
