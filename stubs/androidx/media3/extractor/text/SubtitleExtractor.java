// Stand-in for media3-extractor's androidx.media3.extractor.text.SubtitleExtractor: the encoded
// samples it collects, the seek position, and the hand-over of a sample to its output.
package androidx.media3.extractor.text;

import java.util.ArrayList;
import java.util.List;

public class SubtitleExtractor {
    public static final class Sample {
        public final long timeUs;
        public final byte[] data;

        public Sample(long timeUs, byte[] data) {
            this.timeUs = timeUs;
            this.data = data;
        }
    }

    public final List<Sample> samples = new ArrayList<>();
    public long seekTimeUs = -9223372036854775807L;
    public final List<Sample> output = new ArrayList<>();

    public void writeToOutput(Sample sample) {
        output.add(sample);
    }
}
