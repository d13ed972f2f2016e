// Stand-in for media3-common's androidx.media3.common.text.RubySpan: ruby text over a span, and
// its Bundle keys.
package androidx.media3.common.text;

public final class RubySpan {
    public static final String FIELD_TEXT = "0";
    public static final String FIELD_POSITION = "1";

    public final String rubyText;
    public final int position;

    public RubySpan(String rubyText, int position) {
        this.rubyText = rubyText;
        this.position = position;
    }
}
