/*
 * Immutable session descriptor whose user and session ids are required and stored trimmed. Title
 * and label are optional and stored as null when blank.
 */
package ai.obdanix.live;

public final class SessionInfo {

	private final String title;

	private final String userId;

	private final String label;

	private final String sessionId;

	public SessionInfo(String userId, String sessionId) {
		// Leaves title and label null; in the full constructor title comes between userId and
		// sessionId.
		this(userId, null, sessionId, null);
	}

	public SessionInfo(String userId, String title, String sessionId, String label) {
		// userId is checked before sessionId, so when both are blank only the userId error is
		// thrown.
		this.userId = requireNonBlank(userId, "userId");
		this.title = trimToNull(title);
		this.sessionId = requireNonBlank(sessionId, "sessionId");
		this.label = trimToNull(label);
	}

	// Null when the value is null or made only of Character.isWhitespace code points.
	private static String trimToNull(String value) {
		if (value == null) {
			return null;
		}
		int i = 0;
		while (i < value.length()) {
			int codePoint = value.codePointAt(i);
			if (!Character.isWhitespace(codePoint)) {
				return value.trim();
			}
			i += Character.charCount(codePoint);
		}
		return null;
	}

	private static String requireNonBlank(String value, String fieldName) {
		// Null and whitespace-only ids both fail, while " s1 " is kept as "s1".
		String trimmed = trimToNull(value);
		if (trimmed == null) {
			throw new IllegalArgumentException(fieldName + " cannot be blank");
		}
		return trimmed;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public String getLabel() {
		return this.label;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getTitle() {
		return this.title;
	}
}
