package org.n52.security.precondition;

/**
 * Failure while processing preconditions.
 */
public class PreconditionHandlingException extends Exception {
}
