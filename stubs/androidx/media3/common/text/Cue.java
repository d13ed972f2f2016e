// Stand-in for media3-common's androidx.media3.common.text.Cue: a subtitle cue's text, bitmap and
// layout values, and the Bundle keys media3 stores them under.
package androidx.media3.common.text;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Layout;

public final class Cue {
    public static final String FIELD_TEXT = "0";
    public static final String FIELD_CUSTOM_SPANS = "11";
    public static final String FIELD_TEXT_ALIGNMENT = "1";
    public static final String FIELD_MULTI_ROW_ALIGNMENT = "2";
    public static final String FIELD_BITMAP_PARCELABLE = "3";
    public static final String FIELD_BITMAP_BYTES = "12";
    public static final String FIELD_LINE = "4";
    public static final String FIELD_LINE_TYPE = "5";
    public static final String FIELD_LINE_ANCHOR = "6";
    public static final String FIELD_POSITION = "7";
    public static final String FIELD_POSITION_ANCHOR = "8";
    public static final String FIELD_SIZE = "9";
    public static final String FIELD_BITMAP_HEIGHT = "a";
    public static final String FIELD_WINDOW_COLOR_SET = "b";
    public static final String FIELD_WINDOW_COLOR = "c";
    public static final String FIELD_TEXT_SIZE_TYPE = "d";
    public static final String FIELD_TEXT_SIZE = "e";
    public static final String FIELD_VERTICAL_TYPE = "f";
    public static final String FIELD_SHEAR_DEGREES = "g";

    public final CharSequence text;
    public final Layout.Alignment textAlignment;
    public final Layout.Alignment multiRowAlignment;
    public final Bitmap bitmap;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    public final int textSizeType;
    public final float textSize;
    public final float size;
    public final float bitmapHeight;
    public final boolean windowColorSet;
    public final int windowColor;
    public final int verticalType;
    public final float shearDegrees;

    public Cue(CharSequence text, Layout.Alignment textAlignment, Layout.Alignment multiRowAlignment,
               Bitmap bitmap, float line, int lineType, int lineAnchor, float position, int positionAnchor,
               int textSizeType, float textSize, float size, float bitmapHeight, boolean windowColorSet,
               int windowColor, int verticalType, float shearDegrees) {
        this.text = text;
        this.textAlignment = textAlignment;
        this.multiRowAlignment = multiRowAlignment;
        this.bitmap = bitmap;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.positionAnchor = positionAnchor;
        this.textSizeType = textSizeType;
        this.textSize = textSize;
        this.size = size;
        this.bitmapHeight = bitmapHeight;
        this.windowColorSet = windowColorSet;
        this.windowColor = windowColor;
        this.verticalType = verticalType;
        this.shearDegrees = shearDegrees;
    }

    /** The cue's text, and its bitmap as a parcelable, in a Bundle. */
    public Bundle toBinderBasedBundle() {
        Bundle bundle = new Bundle();
        if (text != null) {
            bundle.putCharSequence(FIELD_TEXT, text);
        }
        if (bitmap != null) {
            bundle.putParcelable(FIELD_BITMAP_PARCELABLE, bitmap);
        }
        return bundle;
    }
}
