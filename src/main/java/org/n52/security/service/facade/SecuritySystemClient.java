package org.n52.security.service.facade;

import java.net.URL;
import java.util.List;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;
import org.n52.security.precondition.PreconditionHandlingException;
import org.n52.security.service.base.ServiceException;

/**
 * Client through which a facade talks to a security system.
 */
public interface SecuritySystemClient {

	/** @return the preconditions that the security system sets */
	List getPreconditions() throws ServiceException;

	/** @return the handler for the given precondition */
	PreconditionHandler getPreconditionHandler(Precondition prec);

	/**
	 * Forwards an OWS request that came with the protocol pdcp, e.g. "HTTP_GET", through the
	 * security system. @return the answer, the facade's URL in place of the security system's
	 */
	Transferable doRequest(Transferable owsRequest, String pdcp, URL facadeUrl) throws ServiceException;

	/** @return the URL of the security system */
	URL getURL();

	/** @return whether the preconditions are processed */
	boolean preconditionsProcessed();

	/** Processes the preconditions. */
	void processPreconditions() throws PreconditionHandlingException;

	/** @return whether the facade is extended */
	boolean isFacadeExtended();
}
