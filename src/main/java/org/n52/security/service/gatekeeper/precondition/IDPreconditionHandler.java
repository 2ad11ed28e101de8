package org.n52.security.service.gatekeeper.precondition;

import org.apache.rahas.Token;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;

/**
 * Handles an IdentityPrecondition: holds the SAML ticket that the caller got from the
 * authentication service named in the precondition's "url".
 */
public class IDPreconditionHandler implements PreconditionHandler {

	private IDResultListener m_listener;

	private Token m_samlTicket;

	public IDPreconditionHandler(Precondition precondition, IDResultListener listener) {
		m_listener = listener;
	}

	/** @return the SAML ticket, or null before one is handed in */
	public Token getSamlTicket() {
		return m_samlTicket;
	}

	/** Keeps the SAML ticket and tells the listener. */
	public void setSamlTicket(Token samlTicket) {
		m_samlTicket = samlTicket;
		m_listener.ticketAvailable(this);
	}
}
