package org.n52.security.service.gatekeeper.client;

/**
 * Failure of a request to the gatekeeper.
 */
public class GatekeeperClientException extends Exception {

	public GatekeeperClientException(String message) {
		super(message);
	}
}
