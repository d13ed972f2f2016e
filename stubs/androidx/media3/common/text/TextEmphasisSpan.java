// Stand-in for media3-common's androidx.media3.common.text.TextEmphasisSpan: emphasis marks over a
// span, and its Bundle keys.
package androidx.media3.common.text;

public final class TextEmphasisSpan {
    public static final String FIELD_MARK_SHAPE = "0";
    public static final String FIELD_MARK_FILL = "1";
    public static final String FIELD_POSITION = "2";

    public final int markShape;
    public final int markFill;
    public final int position;

    public TextEmphasisSpan(int shape, int fill, int position) {
        this.markShape = shape;
        this.markFill = fill;
        this.position = position;
    }
}
