// Stand-in for media3-common's androidx.media3.common.text.CustomSpanBundler: how one span of a
// cue's text is stored in a Bundle (range, flags, type and the span's own data).
package androidx.media3.common.text;

import android.os.Bundle;
import android.text.Spanned;

public final class CustomSpanBundler {
    public static final String FIELD_START_INDEX = "0";
    public static final String FIELD_END_INDEX = "1";
    public static final String FIELD_FLAGS = "2";
    public static final String FIELD_TYPE = "3";
    public static final String FIELD_PARAMS = "4";

    private CustomSpanBundler() {
    }

    public static Bundle spanToBundle(Spanned spanned, Object span, int spanType, Bundle data) {
        Bundle bundle = new Bundle();
        bundle.putInt(FIELD_START_INDEX, spanned.getSpanStart(span));
        bundle.putInt(FIELD_END_INDEX, spanned.getSpanEnd(span));
        bundle.putInt(FIELD_FLAGS, spanned.getSpanFlags(span));
        bundle.putInt(FIELD_TYPE, spanType);
        if (data != null) {
            bundle.putBundle(FIELD_PARAMS, data);
        }
        return bundle;
    }
}
