/*
 * Sink for audio byte ranges, ended with finish or abandoned with cancel; the whole-array write
 * rejects null.
 */
package sdk.api;

public interface AudioStream {
    void write(byte[] audio, int offset, int length);

    default void write(byte[] audio) {
        if (audio == null) {
            throw new IllegalArgumentException("audioData cannot be null");
        }
        write(audio, 0, audio.length);
    }

    void finish();

    void cancel();

    boolean isActive();
}
