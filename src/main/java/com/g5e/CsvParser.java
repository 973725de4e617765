/*
 * Splits CSV text into fields one line per call, honouring a double-quote character and a
 * backslash escape. A quoted field still open at the end of a line is stored in pendingLine with a
 * newline appended, and the next parseLine call resumes inside quotes with that text, so a
 * multi-line record comes back from the call that closes it. Callers feed lines in order and may
 * pass null at end of input to get any unfinished field as a one-element array; hasPendingLine
 * tells whether one is waiting.
 */
package com.g5e;

import java.util.ArrayList;
import java.util.List;

public final class CsvParser {
	private String pendingLine;
	/**
	 * Flipped by quote characters and set by ordinary characters; it is an instance field never
	 * reset at the start of parseLine, so its value carries over between calls.
	 */
	private boolean inField = false;
	private final char separator;
	private final char quoteChar;
	private final char escapeChar;
	private final boolean strictQuotes;
	private final boolean ignoreLeadingWhiteSpace;

	private CsvParser() {
		this(',');
	}

	/**
	 * Only the separator is configurable; it must be non-zero and differ from the double quote and
	 * backslash, otherwise UnsupportedOperationException is thrown.
	 */
	public CsvParser(final char separator) {
		if (matchesChar(separator, '"')
				|| matchesChar(separator, '\\') || matchesChar('"', '\\')) {
			throw new UnsupportedOperationException(
					"The separator, quote, and escape characters must be different!");
		}
		if (separator == '\0') {
			throw new UnsupportedOperationException(
					"The separator character must be defined!");
		}
		this.separator = separator;
		this.quoteChar = '"';
		this.escapeChar = '\\';
		this.strictQuotes = false;
		this.ignoreLeadingWhiteSpace = true;
	}

	private static boolean matchesChar(final char c1, final char c2) {
		return c1 != '\0' && c1 == c2;
	}

	private static boolean isBlank(CharSequence cs) {
		boolean returnValue = true;
		for (int i = 0; i < cs.length(); i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				returnValue = false;
				break;
			}
		}
		return returnValue;
	}

	public boolean hasPendingLine() {
		return this.pendingLine != null;
	}

	public String[] parseLine(final String nextLine) {
		String[] result;
		if (nextLine == null) {
			if (this.pendingLine != null) {
				final String s = this.pendingLine;
				this.pendingLine = null;
				result = new String[] { s };
			} else {
				result = null;
			}
		} else {
			final List<String> tokensOnThisLine = new ArrayList<String>();
			StringBuilder currentToken = new StringBuilder(128);
			boolean inQuotes;
			if (this.pendingLine != null) {
				currentToken.append(this.pendingLine);
				this.pendingLine = null;
				inQuotes = true;
			} else {
				inQuotes = false;
			}

			for (int i = 0; i < nextLine.length(); ++i) {
				final char c = nextLine.charAt(i);
				if (c == this.escapeChar) {
					if (inQuotes || this.inField) {
						if (nextLine.length() > i + 1
								&& (nextLine.charAt(i + 1) == this.quoteChar || nextLine
										.charAt(i + 1) == this.escapeChar)) {
							currentToken.append(nextLine.charAt(i + 1));
							++i;
						}
					}
				} else if (c == this.quoteChar) {
					// Inside quotes or a started field a doubled quote yields one literal quote,
					// e.g. the line "a""b" parses to the single field a"b.
					if ((inQuotes || this.inField)
							&& nextLine.length() > i + 1
							&& nextLine.charAt(i + 1) == this.quoteChar) {
						currentToken.append(nextLine.charAt(i + 1));
						++i;
					} else {
						// A quote past index 2 with no separator on either side and not at the
						// line end is kept as text, or instead clears a whitespace-only prefix,
						// while still toggling quote mode.
						if (!this.strictQuotes && i > 2
								&& nextLine.charAt(i - 1) != this.separator
								&& nextLine.length() > i + 1
								&& nextLine.charAt(i + 1) != this.separator) {
							if (this.ignoreLeadingWhiteSpace
									&& currentToken.length() > 0
									&& isBlank(currentToken)) {
								currentToken.setLength(0);
							} else {
								currentToken.append(c);
							}
						}
						inQuotes = !inQuotes;
					}
					this.inField = !this.inField;
				} else if (c == this.separator && !inQuotes) {
					// A separator outside quotes closes the current field, so a,,b gives three
					// fields with an empty middle one.
					tokensOnThisLine.add(currentToken.toString());
					currentToken.setLength(0);
					this.inField = false;
				} else if (!this.strictQuotes || inQuotes) {
					currentToken.append(c);
					this.inField = true;
				}
			}

			// An open quote at the end of the line saves the text gathered so far for the next
			// call; the unfinished field is left out of this call's result, though earlier fields
			// of the line are returned.
			if (inQuotes) {
				currentToken.append("\n");
				this.pendingLine = currentToken.toString();
				currentToken = null;
			}

			if (currentToken != null) {
				tokensOnThisLine.add(currentToken.toString());
			}
			result = tokensOnThisLine.toArray(new String[tokensOnThisLine
					.size()]);
		}
		return result;
	}
}
