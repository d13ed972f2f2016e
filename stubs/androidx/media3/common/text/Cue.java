// Stand-in for media3-common's androidx.media3.common.text.Cue: a piece of subtitle text, kept
// as a Bundle the way media3 stores cues.
package androidx.media3.common.text;

import android.os.Bundle;

public final class Cue {
    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }

    public Bundle toBinderBasedBundle() {
        Bundle bundle = new Bundle();
        if (text != null) {
            bundle.putCharSequence("0", text);
        }
        return bundle;
    }
}
