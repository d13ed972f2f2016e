/*
 * Immutable value holding finished synthesis audio as raw bytes plus the sample rate and channel
 * count, with value-style equality, hashing and printing.
 */
package app.speech;

import java.util.Arrays;

public final class CompletedSynthesisAudio {

    public final byte[] bytes;
    public final int sampleRateHz;
    public final int channelCount;

    /**
     * The argument order is not the field order: sample rate comes first, then channel count, then
     * the byte array, which is stored as given.
     */
    public CompletedSynthesisAudio(int i, int i2, byte[] bArr) {
        this.bytes = bArr;
        this.sampleRateHz = i;
        this.channelCount = i2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletedSynthesisAudio)) {
            return false;
        }
        CompletedSynthesisAudio completedSynthesisAudio = (CompletedSynthesisAudio) obj;
        // Intrinsics.areEqual falls back to Object.equals, which compares arrays by identity, so
        // two instances match only when they hold the same array object.
        return kotlin.jvm.internal.Intrinsics.areEqual(this.bytes, completedSynthesisAudio.bytes) && this.sampleRateHz == completedSynthesisAudio.sampleRateHz && this.channelCount == completedSynthesisAudio.channelCount;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.channelCount) + (Arrays.hashCode(this.bytes) * 31 + Integer.hashCode(this.sampleRateHz)) * 31;
    }

    @Override
    public final String toString() {
        return "CompletedSynthesisAudio(bytes=" + Arrays.toString(this.bytes) + ", sampleRateHz=" + this.sampleRateHz + ", channelCount=" + this.channelCount + ")";
    }
}
