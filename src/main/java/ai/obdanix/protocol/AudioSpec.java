package ai.obdanix.protocol;

public final class AudioSpec {
	private final int sampleRateHz;
	private final AudioFormat2 encoding;
	private final int channelCount;

	/**
	 * Rate and channels must be positive and encoding non-null; e.g. (16000, 1, PCM_16BIT) is mono
	 * at 16 kHz. Channels come before encoding here.
	 */
	public AudioSpec(final int sampleRateHz, final int channelCount, final AudioFormat2 encoding) {
		if (sampleRateHz <= 0) {
			throw new IllegalArgumentException("sampleRateHz must be positive");
		}
		if (channelCount <= 0) {
			throw new IllegalArgumentException("channelCount must be positive");
		}
		if (encoding == null) {
			throw new IllegalArgumentException("encoding cannot be null");
		}

		this.sampleRateHz = sampleRateHz;
		this.channelCount = channelCount;
		this.encoding = encoding;
	}

	/**
	 * Number of audio channels, for example 1 for mono and 2 for stereo.
	 */
	public int getChannelCount() {
		return channelCount;
	}

	/**
	 * Encoding used by the audio stream.
	 */
	public AudioFormat2 getEncoding() {
		return encoding;
	}

	/**
	 * Sample rate of the audio stream in hertz.
	 */
	public int getSampleRateHz() {
		return sampleRateHz;
	}
}
