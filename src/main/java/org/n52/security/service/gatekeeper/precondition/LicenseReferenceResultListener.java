package org.n52.security.service.gatekeeper.precondition;

/**
 * Told when a {@link LicenseReferencePreconditionHandler} holds a licence reference.
 */
public interface LicenseReferenceResultListener {

	void licenseReferenceAvailable(LicenseReferencePreconditionHandler handler);
}
