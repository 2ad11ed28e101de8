package org.n52.security.service.base;

/**
 * Failure of a service call, with a code such as "ServiceError" or "InvalidFormat".
 */
public class ServiceException extends Exception {

	private String m_code;

	public ServiceException(String message, String code) {
		super(message);
		m_code = code;
	}

	/** @return the code of this failure */
	public String getCode() {
		return m_code;
	}
}
