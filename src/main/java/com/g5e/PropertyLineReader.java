/*
 * Read state for Properties.load: the source Reader, an 8192-char buffer with its fill count and
 * position, and a growable 1024-char line buffer that load updates directly.
 */
package com.g5e;

import java.io.InputStream;
import java.io.Reader;

final class PropertyLineReader {
	char lineBuffer[];
	int bytesRead;
	int position;
	Reader reader;
	char charBuffer[];
	private Properties owner;
	byte byteBuffer[];
	InputStream inputStream;

	public PropertyLineReader(final Properties owner, final Reader reader) {
		this.owner = owner;
		this.lineBuffer = new char[1024];
		this.bytesRead = 0;
		this.position = 0;
		this.reader = reader;
		this.charBuffer = new char[8192];
	}
}
