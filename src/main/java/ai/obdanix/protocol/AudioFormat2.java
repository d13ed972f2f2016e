package ai.obdanix.protocol;

/**
 * Supported audio encodings.
 */
public enum AudioFormat2 {
	/**
	 * Rate and channel count are carried separately by AudioSpec.
	 */
	PCM_16BIT,  // Raw 16-bit PCM audio
	WAV,        // WAV container format
	MP3,        // MP3 compressed audio
	OGG_OPUS    // OGG container with Opus codec
}
