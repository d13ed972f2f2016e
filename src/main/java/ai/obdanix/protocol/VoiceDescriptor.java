/*
 * Immutable description of one synthesis voice: an identifier, a gender from the nested enum, a
 * display name and the language it speaks.
 */
package ai.obdanix.protocol;

/**
 * Describes a synthesis voice.
 */
public final class VoiceDescriptor {
	public enum Gender {
		MALE,
		FEMALE,
		NEUTRAL
	}

	private final String voiceId;
	private final Gender gender;
	private final String displayName;
	private final LanguageCode languageCode;

	/**
	 * Only voiceId and languageCode are required; gender and displayName may be null, and all
	 * values are stored untrimmed.
	 */
	public VoiceDescriptor(final String voiceId, final Gender gender, final String displayName, final LanguageCode languageCode) {
		if (voiceId == null || voiceId.isBlank()) {
			throw new IllegalArgumentException("voiceId cannot be null or blank");
		}
		if (languageCode == null) {
			throw new IllegalArgumentException("languageCode cannot be null");
		}

		// A voiceId with surrounding spaces passes the blank check and keeps those spaces.
		this.voiceId = voiceId;
		this.gender = gender;
		this.displayName = displayName;
		this.languageCode = languageCode;
	}

	/**
	 * Voice identifier.
	 */
	public String getVoiceId() {
		return voiceId;
	}

	/**
	 * Speaker gender classification.
	 */
	public Gender getGender() {
		return gender;
	}

	/**
	 * Human-readable voice name.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Language supported by the voice.
	 */
	public LanguageCode getLanguageCode() {
		return languageCode;
	}
}
