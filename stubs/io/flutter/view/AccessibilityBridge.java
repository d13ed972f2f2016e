// Stand-in for the Flutter embedding's io.flutter.view.AccessibilityBridge: the string attributes a
// semantics node's text carries (spell-out and locale ranges).
package io.flutter.view;

public class AccessibilityBridge {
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
