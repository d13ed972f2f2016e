/*
 * Immutable record of sentence timings for one index and request id; a null list becomes an empty
 * list, and a null request id becomes an empty string.
 */
package ai.obdanix.protocol;

import java.util.Collections;
import java.util.List;

public final class SentenceTimings {
	private final int index;
	private final List<SentenceTiming> sentences;
	private final String requestId;

	public SentenceTimings(final int index, final List<SentenceTiming> sentences, final String requestId) {
		this.index = index;
		// Wraps rather than copies, so later changes to the caller's list show through this
		// read-only view.
		this.sentences = sentences == null
		    ? Collections.<SentenceTiming>emptyList()
		    : Collections.unmodifiableList(sentences);
		this.requestId = requestId == null ? "" : requestId;
	}

	public String getRequestId() {
		return requestId;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Ordered sentence timings.
	 */
	public List<SentenceTiming> getSentences() {
		return sentences;
	}
}
