package org.n52.security.precondition;

import java.util.HashMap;
import java.util.Map;

/**
 * A precondition that a security system sets before it serves requests, e.g. an identity.
 */
public class Precondition {

	private String m_type;

	private Map<String, String> m_params = new HashMap<String, String>();

	public Precondition(String type) {
		m_type = type;
	}

	/** @return the type, e.g. "IdentityPrecondition" */
	public String getType() {
		return m_type;
	}

	/** @return the parameters by name, e.g. "url" and "tokenType" */
	public Map<String, String> getParams() {
		return m_params;
	}
}
