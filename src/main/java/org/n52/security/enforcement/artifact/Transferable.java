package org.n52.security.enforcement.artifact;

/**
 * A request or answer passed on by the enforcement: a MIME type and a payload.
 */
public class Transferable {

	private String m_mimeType;

	private Object m_payload;

	public Transferable(String mimeType, Object payload) {
		m_mimeType = mimeType;
		m_payload = payload;
	}

	/** @return the MIME type of the payload */
	public String getMimeType() {
		return m_mimeType;
	}

	/** @return the payload, e.g. a {@link TextualPayload} or a {@link StreamPayload} */
	public Object getPayload() {
		return m_payload;
	}
}
