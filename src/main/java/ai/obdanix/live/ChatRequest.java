/*
 * Immutable chat request whose text fields are trimmed, with blank values stored as null, and
 * whose keyword list is cleaned of blank entries. The enabled flag is kept as given and may be
 * null.
 */
package ai.obdanix.live;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class ChatRequest {
	private final String title;

	private final String subject;

	private final String tone;

	private final String language;

	private final Boolean enabled;

	private final List<String> keywords;

	public ChatRequest(String title, String subject, String tone, String language, List<String> keywords, Boolean enabled) {
		this.title = trimToNull(title);
		this.subject = trimToNull(subject);
		this.tone = trimToNull(tone);
		this.language = trimToNull(language);
		this.keywords = filterKeywords(keywords);
		this.enabled = enabled;
	}

	/**
	 * Public test that also serves as the keyword filter; null or whitespace-only text returns
	 * false.
	 */
	public static boolean isNonBlank(String value) {
		return hasNonWhitespace(value);
	}

	private static boolean hasNonWhitespace(String value) {
		if (value != null) {
			int length = value.length();
			int i = 0;
			while (i < length) {
				int codePoint = value.codePointAt(i);
				if (!Character.isWhitespace(codePoint)) {
					return true;
				}
				i += Character.charCount(codePoint);
			}
		}
		return false;
	}

	private static String trimToNull(String value) {
		// Blank input such as "   " becomes null; otherwise leading and trailing whitespace is
		// cut, so " Intro " becomes "Intro".
		return hasNonWhitespace(value) ? value.trim() : null;
	}

	private static List<String> filterKeywords(List<String> values) {
		// Null and empty input both give the shared immutable empty list.
		if (values == null || values.isEmpty()) {
			return Collections.emptyList();
		}
		// Drops null and blank entries, then trims the rest, so [" jazz ", " ", null] becomes
		// ["jazz"]. The stream collects into a new list, so later changes to the caller's list do
		// not reach this one.
		return Collections.unmodifiableList(values.stream().filter(ChatRequest::isNonBlank).map(String::trim).collect(Collectors.toList()));
	}

	public Boolean getEnabled() {
		return this.enabled;
	}

	public String getTitle() {
		return this.title;
	}

	public String getSubject() {
		return this.subject;
	}

	public String getLanguage() {
		return this.language;
	}

	public List<String> getKeywords() {
		return Collections.unmodifiableList(this.keywords);
	}

	public String getTone() {
		return this.tone;
	}

	public boolean hasTitle() {
		// The constructor stores either a trimmed value or null, so this is true exactly when the
		// title is non-null.
		return hasNonWhitespace(this.title);
	}
}
