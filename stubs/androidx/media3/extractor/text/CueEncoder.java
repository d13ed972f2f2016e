// Stand-in for media3-extractor's androidx.media3.extractor.text.CueEncoder: marshals cues and
// their duration into a Parcel's bytes.
package androidx.media3.extractor.text;

import android.os.Bundle;
import android.os.Parcel;
import androidx.media3.common.text.Cue;
import java.util.ArrayList;
import java.util.List;

public final class CueEncoder {
    public byte[] encode(List<Cue> cues, long durationUs) {
        ArrayList<Bundle> bundledCues = new ArrayList<>(cues.size());
        for (Cue cue : cues) {
            bundledCues.add(cue.toBinderBasedBundle());
        }
        Bundle allCuesBundle = new Bundle();
        allCuesBundle.putParcelableArrayList("c", bundledCues);
        allCuesBundle.putLong("d", durationUs);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(allCuesBundle);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }
}
