/*
 * Immutable holder of six strings describing one voice. They are set once by the constructor and
 * returned unchanged by the getters, with no validation.
 */
package ai.obdanix.protocol;

/**
 * One entry of the TTS voice list.
 */
public final class SentenceTiming {
	private final String voiceId;
	private final String voice;
	private final String model;
	private final String language;
	private final String gender;
	private final String description;

	/**
	 * A null or empty argument is kept as given and returned as is by its getter.
	 */
	public SentenceTiming(final String voiceId, final String voice, final String model, final String language,
	                      final String gender, final String description) {
		this.voiceId = voiceId;
		this.voice = voice;
		this.model = model;
		this.language = language;
		this.gender = gender;
		this.description = description;
	}

	public String getVoiceId() {
		return voiceId;
	}

	public String getVoice() {
		return voice;
	}

	public String getModel() {
		return model;
	}

	public String getLanguage() {
		return language;
	}

	public String getGender() {
		return gender;
	}

	public String getDescription() {
		return description;
	}
}
