package org.n52.security.service.gatekeeper.precondition;

/**
 * Told when an {@link IDPreconditionHandler} holds a ticket.
 */
public interface IDResultListener {

	void ticketAvailable(IDPreconditionHandler precHandler);
}
