/*
 * Hashtable filled from the Java properties text format: load reads logical lines from a Reader,
 * joining backslash-continued lines, dropping blank lines and lines starting with # or !,
 * splitting each at the first unescaped =, : or whitespace, and decoding escapes in key and value
 * before put. getProperty looks a key up here and falls back along the defaults chain when one is
 * set. Read position and buffers live in a PropertyLineReader whose fields load updates directly.
 */
package com.g5e;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public final class Properties extends Hashtable {

	/** Hexadecimal digits */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	private Properties defaults = null;

	/**
	 * Turns a backslash-u sequence of four hex digits into one char, backslash t, r, n and f into
	 * control characters and any other escaped char into itself, e.g. a\:b becomes a:b; a non-hex
	 * digit after backslash-u throws IllegalArgumentException. temp is used as output when it
	 * holds at least len chars, otherwise a buffer of 2*len, capped at Integer.MAX_VALUE on
	 * overflow, is allocated.
	 */
	private static String decodeEscapes(final char buffer[], final int off,
			final int len, char temp[]) {
		char outBuf[] = temp.length < len ? new char[len * 2 < 0 ? Integer.MAX_VALUE
				: len * 2]
				: temp;
		int limit = off + len;
		int outLen = 0;
		char aChar;
		for (int x = off; x < limit;) {
			aChar = buffer[x++];
			if (aChar == '\\') {
				aChar = buffer[x++];
				if (aChar == 'u') {
					int value = 0;
					for (int i = 0; i < 4; i++) {
						aChar = buffer[x++];
						switch (aChar) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							// Each hex digit shifts the value left 4 bits, e.g. digits 0041 give
							// 0x41, the letter A.
							value = (value << 4) + aChar - '0';
							break;

						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + aChar - 'a';
							break;

						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + aChar - 'A';
							break;

						default:
							throw new IllegalArgumentException(
									"Malformed \\uxxxx encoding.");
						}
					}
					outBuf[outLen++] = (char) value;
				} else {
					if (aChar == 't') {
						aChar = '\t';
					} else if (aChar == 'r') {
						aChar = '\r';
					} else if (aChar == 'n') {
						aChar = '\n';
					} else if (aChar == 'f') {
						aChar = '\f';
					}
					outBuf[outLen++] = aChar;
				}
			} else {
				outBuf[outLen++] = aChar;
			}
		}
		return new String(outBuf, 0, outLen);
	}

	public final String getProperty(final String key) {
		Object value;
		String result;
		Properties current = this;
		while (true) {
			value = current.get(key);
			// A value that is not a String counts as absent, so the lookup moves on to defaults.
			result = value instanceof String ? (String) value : null;
			if (result != null || current.defaults == null)
				break;
			current = current.defaults;
		}
		return result;
	}

	public final synchronized void load(final Reader reader) throws IOException {
		final PropertyLineReader pr = new PropertyLineReader(this, reader);
		final char character_buffer[] = new char[1024];
		char c;
		// One pass per logical line; all flags and limit are reset first.
		while (true) {
			c = 0;
			boolean char_is_escaped = false;
			boolean char_skipped = false;
			boolean line_is_comment = false;
			boolean appended_line_begin = false;
			boolean check_for_whitespace = true;
			boolean check_if_line_is_comment = true;
			int limit = 0;

			while (true) {
				// Refills when the buffer is used up; at end of input, a line with nothing
				// collected or a comment line sets limit to -1 so the outer loop stops.
				if (pr.position >= pr.bytesRead) {
					pr.bytesRead = pr.inputStream == null ? pr.reader
							.read(pr.charBuffer)
							: pr.inputStream.read(pr.byteBuffer);
					pr.position = 0;
					if (pr.bytesRead <= 0) {
						if (limit == 0 || line_is_comment) {
							limit = -1;
						}
						break;
					}
				}
				c = pr.inputStream == null ? pr.charBuffer[pr.position++]
						: (char) (pr.byteBuffer[pr.position++] & 0xff);
				// After a continuation ending in \r, a following \n is skipped so \r\n counts as
				// one break.
				if (char_skipped) {
					char_skipped = false;
					if (c == '\n')
						continue;
				}
				// Leading whitespace is skipped; line breaks are skipped too, except right after a
				// continuation, where a break ends the line.
				if (check_for_whitespace) {
					if (c == ' ' || c == '\t' || c == '\f'
							|| !appended_line_begin && (c == '\r' || c == '\n'))
						continue;
					check_for_whitespace = false;
					appended_line_begin = false;
				}

				if (check_if_line_is_comment) {
					check_if_line_is_comment = false;
					if (c == '#' || c == '!') {
						line_is_comment = true;
						continue;
					}
				}
				if (c != '\n' && c != '\r') {
					pr.lineBuffer[limit++] = c;
					// Doubles the line buffer when full, e.g. 1024 to 2048 chars, capping at
					// Integer.MAX_VALUE on overflow.
					if (limit == pr.lineBuffer.length) {
						int new_length = pr.lineBuffer.length * 2;
						if (new_length < 0)
							new_length = Integer.MAX_VALUE;
						char new_line[] = new char[new_length];
						System.arraycopy(pr.lineBuffer, 0, new_line, 0,
								pr.lineBuffer.length);
						pr.lineBuffer = new_line;
					}
					// Backslashes toggle the flag, so an odd run escapes the next char and a line
					// ending in two backslashes is not continued.
					if (c == '\\') {
						if (char_is_escaped) {
							char_is_escaped = false;
						} else {
							char_is_escaped = true;
						}
					} else {
						char_is_escaped = false;
					}
				} else {
					// A comment or empty line is discarded and scanning restarts for the next
					// line.
					if (line_is_comment || limit == 0) {
						line_is_comment = false;
						limit = 0;
						check_for_whitespace = true;
						check_if_line_is_comment = true;
						continue;
					}
					// Refills before deciding on continuation; end of input simply ends the line.
					if (pr.position >= pr.bytesRead) {
						pr.bytesRead = pr.inputStream == null ? pr.reader
								.read(pr.charBuffer) : pr.inputStream
								.read(pr.byteBuffer);
						pr.position = 0;
						if (pr.bytesRead <= 0)
							break;
					}
					if (!char_is_escaped)
						break;
					char_is_escaped = false;
					// Removes the continuation backslash from the collected text.
					limit--;
					if (c == '\r')
						char_skipped = true;
					appended_line_begin = true;
					check_for_whitespace = true;
				}
			}

			if (limit < 0) {
				break;
			}
			// A continuation backslash right before end of input is dropped as well.
			if (char_is_escaped)
				limit--;
			int key_length = 0;
			int value_start = limit;
			boolean has_separator = false;
			char_is_escaped = false;
			// Key ends at the first unescaped =, : or space, tab or form feed.
			while (key_length < limit) {
				c = pr.lineBuffer[key_length];
				if ((c == '=' || c == ':') && !char_is_escaped) {
					value_start = key_length + 1;
					has_separator = true;
					break;
				}

				if ((c == ' ' || c == '\t' || c == '\f') && !char_is_escaped) {
					value_start = key_length + 1;
					break;
				}

				if (c == '\\') {
					if (char_is_escaped)
						char_is_escaped = false;
					else
						char_is_escaped = true;
				} else {
					char_is_escaped = false;
				}
				key_length++;
			}

			// Skips whitespace and at most one = or : when none was seen yet, e.g. a = b gives key
			// a and value b.
			while (value_start < limit) {
				c = pr.lineBuffer[value_start];
				if (c == ' ' || c == '\t' || c == '\f') {
					value_start++;
					continue;
				}
				if (has_separator || c != '=' && c != ':')
					break;
				value_start++;
				has_separator = true;
			}

			// character_buffer serves both decodes; each result is copied into a new String, so
			// reusing it is fine.
			put(decodeEscapes(pr.lineBuffer, 0, key_length, character_buffer),
					decodeEscapes(pr.lineBuffer, value_start, limit - value_start,
							character_buffer));
		}
	}
}
