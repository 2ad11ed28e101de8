package org.n52.security.enforcement.artifact;

import java.io.InputStream;
import java.util.Scanner;

/**
 * A payload read from a stream, e.g. binary data.
 */
public class StreamPayload {

	private InputStream m_inputStream;

	private String m_encoding;

	/**
	 * @param inputStream the content
	 * @param encoding the character encoding of the content as text, or null for UTF-8
	 */
	public StreamPayload(InputStream inputStream, String encoding) {
		m_inputStream = inputStream;
		m_encoding = encoding == null ? "UTF-8" : encoding;
	}

	/** @return the stream of the content */
	public InputStream getInputStream() {
		return m_inputStream;
	}

	/** Reads the stream to its end. @return the content as text */
	public String toString() {
		Scanner content = new Scanner(m_inputStream, m_encoding).useDelimiter("\\A");
		return content.hasNext() ? content.next() : "";
	}
}
