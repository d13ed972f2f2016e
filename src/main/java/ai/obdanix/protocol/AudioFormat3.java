/*
 * Lists the supported audio container formats, each paired with the lower-case name that
 * getFormatName returns, plus an AUTO choice.
 */
package ai.obdanix.protocol;

public enum AudioFormat3 {

    AUTO("auto"),
    WAV("wav"),
    MP3("mp3"),
    FLAC("flac"),
    OGG("ogg");
    
    private final String formatName;
    
    AudioFormat3(String formatName) {
        this.formatName = formatName;
    }
    
    public String getFormatName() {
        return formatName;
    }
}
