/*
 * Immutable transcription outcome holding source, target, romanized and phonetic texts, a full
 * text and optional timed segments. The constructors trim each optional text to null when it is
 * blank, copy the segment list without nulls, and refuse a result that carries no source text, no
 * target text and no non-blank full text. TranscriptionSegment reuses the public normalizeText, so
 * segment text and speaker follow the same trim-to-null rule.
 */
package ai.obdanix.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TranscriptionResult {
	private final String sourceText;
	private final String targetText;
	private final String romanizedText;
	private final List<TranscriptionSegment> segments;
	private final String fullText;
	private final String phoneticText;

	public TranscriptionResult(final String sourceText, final String targetText, final String romanizedText, final String phoneticText, final List<TranscriptionSegment> segments, final String fullText) {
		this.sourceText = trimToNull(sourceText);
		this.targetText = trimToNull(targetText);
		this.romanizedText = trimToNull(romanizedText);
		this.phoneticText = trimToNull(phoneticText);
		this.segments = copySegments(segments);
		// Full text is not trimmed; only null is mapped to an empty string.
		this.fullText = fullText == null ? "" : fullText;

		// Romanized or phonetic text alone is not enough: a result with only romanizedText "abc"
		// still throws.
		if (this.sourceText == null && this.targetText == null && this.fullText.isBlank()) {
			throw new IllegalArgumentException("At least one transcription field must be present");
		}
	}

	public TranscriptionResult(final String sourceText, final String targetText, final String romanizedText, final String phoneticText, final String fullText) {
		this(sourceText, targetText, romanizedText, phoneticText, Collections.<TranscriptionSegment>emptyList(), fullText);
	}

	public static String normalizeText(final String value) {
		return trimToNull(value);
	}

	/**
	 * Returns the trimmed value, or null for null or whitespace-only input: "  hi " gives "hi",
	 * and "   " gives null.
	 */
	private static String trimToNull(final String value) {
		if (value == null) {
			return null;
		}

		final String trimmed = value.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	/**
	 * Same filtering as the request's language list: null segments are dropped, and an all-null or
	 * empty input yields the shared empty list.
	 */
	private static List<TranscriptionSegment> copySegments(final List<TranscriptionSegment> value) {
		if (value == null || value.isEmpty()) {
			return Collections.emptyList();
		}

		final ArrayList<TranscriptionSegment> copy = new ArrayList<TranscriptionSegment>();
		for (final TranscriptionSegment segment : value) {
			if (segment != null) {
				copy.add(segment);
			}
		}
		return copy.isEmpty() ? Collections.<TranscriptionSegment>emptyList() : Collections.unmodifiableList(copy);
	}

	/**
	 * Complete transcription text.
	 */
	public String getFullText() {
		return fullText;
	}

	/**
	 * Ordered transcription segments, when available.
	 */
	public List<TranscriptionSegment> getSegments() {
		return segments;
	}

	/**
	 * Phonetic transcription.
	 */
	public String getPhoneticText() {
		return phoneticText;
	}

	/**
	 * Source-language transcript.
	 */
	public String getSourceText() {
		return sourceText;
	}

	/**
	 * Target-language transcript.
	 */
	public String getTargetText() {
		return targetText;
	}

	/**
	 * Romanized transcription.
	 */
	public String getRomanizedText() {
		return romanizedText;
	}

	public boolean hasSourceText() {
		return sourceText != null;
	}

	public boolean hasTargetText() {
		return targetText != null;
	}

	/**
	 * True only when at least one non-null segment was supplied.
	 */
	public boolean hasSegments() {
		return !segments.isEmpty();
	}

	public static final class TranscriptionSegment {
		private final int index;
		private final int startMs;
		private final int endMs;
		private final String speaker;
		private final String text;

		/**
		 * Indexes start at 1, and a range needs endMs strictly after startMs, so (1, 0, 0) is
		 * rejected while (1, 0, 1) is accepted.
		 */
		public TranscriptionSegment(final int index, final int startMs, final int endMs, final String speaker, final String text) {
			if (index <= 0) {
				throw new IllegalArgumentException("index must be > 0");
			}
			if (startMs < 0 || endMs <= startMs) {
				throw new IllegalArgumentException("Invalid subtitle time range");
			}

			final String normalizedText = TranscriptionResult.normalizeText(text);
			if (normalizedText == null) {
				throw new IllegalArgumentException("text cannot be null or blank");
			}

			this.index = index;
			this.startMs = startMs;
			this.endMs = endMs;
			// Speaker is optional and becomes null when blank, unlike text, which must survive
			// trimming.
			this.speaker = TranscriptionResult.normalizeText(speaker);
			this.text = normalizedText;
		}

		public int getEndMs() {
			return endMs;
		}

		public int getIndex() {
			return index;
		}

		public String getSpeaker() {
			return speaker;
		}

		public int getStartMs() {
			return startMs;
		}

		public String getText() {
			return text;
		}
	}
}
