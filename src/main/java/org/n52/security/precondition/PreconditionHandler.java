package org.n52.security.precondition;

/**
 * Handles one precondition of a security system on behalf of its caller.
 */
public interface PreconditionHandler {
}
