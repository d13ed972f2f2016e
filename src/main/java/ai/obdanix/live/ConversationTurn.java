/*
 * Immutable conversation turn whose user id, session id and content are required and stored
 * trimmed. Context, role and tag are optional and stored as null when blank, and the round index
 * must be at least 1.
 */
package ai.obdanix.live;

public final class ConversationTurn {

	private final String context;

	private final String content;

	private final String role;

	private final String tag;

	private final String userId;

	private final String sessionId;

	private final int roundIndex;

	public ConversationTurn(String userId, String sessionId, int roundIndex, String content) {
		// Passes null for context, role and tag; in the full constructor context sits second,
		// before sessionId.
		this(userId, null, sessionId, roundIndex, content, null, null);
	}

	public ConversationTurn(String userId, String context, String sessionId, int roundIndex, String content, String role, String tag) {
		// Checks run in field order, so when both userId and content are blank only the userId
		// error is reported.
		this.userId = requireNonBlank(userId, "userId");
		this.context = trimToNull(context);
		this.sessionId = requireNonBlank(sessionId, "sessionId");
		if (roundIndex < 1) {
			throw new IllegalArgumentException("roundIndex must be >= 1");
		}
		this.roundIndex = roundIndex;
		this.content = requireNonBlank(content, "content");
		this.role = trimToNull(role);
		this.tag = trimToNull(tag);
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
		// Reuses trimToNull, so both "  " and null fail, while " s1 " is returned as "s1".
		String trimmed = trimToNull(value);
		if (trimmed == null) {
			throw new IllegalArgumentException(fieldName + " cannot be blank");
		}
		return trimmed;
	}

	public String getRole() {
		return this.role;
	}

	public String getContent() {
		return this.content;
	}

	public String getTag() {
		return this.tag;
	}

	public int getRoundIndex() {
		return this.roundIndex;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getContext() {
		return this.context;
	}
}
