package org.n52.security.enforcement.artifact;

/**
 * A payload of text.
 */
public class TextualPayload {

	private String m_text;

	public TextualPayload(String text) {
		m_text = text;
	}

	/** @return the text */
	public String toString() {
		return m_text;
	}
}
