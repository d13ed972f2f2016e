/*
 * Immutable meeting request holding required content plus an optional title and language code. The
 * three shorter constructors fill the missing values with null and delegate to the full one. Only
 * the content is checked, and no field is trimmed.
 */
package ai.obdanix.live;

import ai.obdanix.protocol.LanguageCode;

public final class MeetingRequest {
	private final String content;

	private final String title;

	private final LanguageCode config;

	public MeetingRequest(String content) {
		this(content, null, null);
	}

	public MeetingRequest(String content, String title) {
		this(content, title, null);
	}

	public MeetingRequest(String content, LanguageCode config) {
		this(content, null, config);
	}

	public MeetingRequest(String content, String title, LanguageCode config) {
		if (isBlank(content)) {
			throw new IllegalArgumentException("meetingContent cannot be null or blank");
		}
		// Stored as passed, including any surrounding spaces.
		this.content = content;
		// Title and config are stored without any check, so a blank title or a null config is kept
		// as given.
		this.title = title;
		this.config = config;
	}

	// Blank means null or made only of Character.isWhitespace code points.
	private static boolean isBlank(String value) {
		if (value == null) {
			return true;
		}
		int i = 0;
		while (i < value.length()) {
			int codePoint = value.codePointAt(i);
			if (!Character.isWhitespace(codePoint)) {
				return false;
			}
			i += Character.charCount(codePoint);
		}
		return true;
	}

	public String getContent() {
		return this.content;
	}

	public String getTitle() {
		return this.title;
	}

	public LanguageCode getConfig() {
		return this.config;
	}
}
