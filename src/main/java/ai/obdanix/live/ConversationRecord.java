/*
 * Immutable record of one conversation entry, created only through a builder that fixes the id up
 * front and collects the other fields through chained setters. build() hands the builder to the
 * private constructor, which checks the id and round index and trims the text fields, storing
 * blank ones as null. Setters accept any value, so invalid input surfaces only when build() runs.
 */
package ai.obdanix.live;

public final class ConversationRecord {

	private final long id;

	private final String userId;

	private final String sessionId;

	private final String content;

	private final Integer roundIndex;

	private final String model;

	private final String context;

	private final String tag;

	private ConversationRecord(ConversationRecordBuilder builder) {
		// Ids start at 1, so builder(0).build() throws here.
		if (builder.id < 1L) {
			throw new IllegalArgumentException("id must be >= 1");
		}
		// The round index is optional: null passes, while 0 or a negative value throws, so
		// builder(5).setRoundIndex(0).build() fails.
		if (builder.roundIndex != null && builder.roundIndex < 1) {
			throw new IllegalArgumentException("roundIndex must be >= 1");
		}
		this.id = builder.id;
		this.userId = trimToNull(builder.userId);
		this.sessionId = trimToNull(builder.sessionId);
		this.content = trimToNull(builder.content);
		// Kept as the same Integer, which may still be null, so getRoundIndex can return null.
		this.roundIndex = builder.roundIndex;
		this.model = trimToNull(builder.model);
		this.context = trimToNull(builder.context);
		this.tag = trimToNull(builder.tag);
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

	/**
	 * The id is the only value required up front, and it cannot be changed on the builder
	 * afterwards because its field is final.
	 */
	public static ConversationRecordBuilder builder(long id) {
		return new ConversationRecordBuilder(id);
	}

	public String getContext() {
		return this.context;
	}

	public String getModel() {
		return this.model;
	}

	public long getId() {
		return this.id;
	}

	public String getTag() {
		return this.tag;
	}

	public Integer getRoundIndex() {
		return this.roundIndex;
	}

	public String getContent() {
		return this.content;
	}

	public String getUserId() {
		return this.userId;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Mutable and unchecked; one builder can produce several records, each reflecting the setters
	 * called so far.
	 */
	public static final class ConversationRecordBuilder {

		private final long id;

		private String userId;

		private String sessionId;

		private String content;

		private Integer roundIndex;

		private String model;

		private String context;

		private String tag;

		private ConversationRecordBuilder(long id) {
			this.id = id;
		}

		public ConversationRecord build() {
			return new ConversationRecord(this);
		}

		public ConversationRecordBuilder setContext(String context) {
			this.context = context;
			return this;
		}

		public ConversationRecordBuilder setModel(String model) {
			this.model = model;
			return this;
		}

		public ConversationRecordBuilder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public ConversationRecordBuilder setRoundIndex(Integer roundIndex) {
			this.roundIndex = roundIndex;
			return this;
		}

		public ConversationRecordBuilder setContent(String content) {
			this.content = content;
			return this;
		}

		public ConversationRecordBuilder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public ConversationRecordBuilder setSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}
	}
}
