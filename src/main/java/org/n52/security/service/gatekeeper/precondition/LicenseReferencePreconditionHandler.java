package org.n52.security.service.gatekeeper.precondition;

import org.apache.axis.message.SOAPEnvelope;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Handles a LicensePrecondition: holds the licence model of the License Broker and the licence
 * reference that the caller ordered.
 */
public class LicenseReferencePreconditionHandler implements PreconditionHandler {

	private LicenseReferenceResultListener m_listener;

	private Element m_licenseModel;

	private Node m_licRef;

	public LicenseReferencePreconditionHandler(Precondition precondition, LicenseReferenceResultListener listener) {
		m_listener = listener;
	}

	/** Keeps and returns the licence model from the body of the License Broker's answer. */
	public Element getLicenseModel(SOAPEnvelope licenseBrokerResponse) {
		try {
			m_licenseModel = licenseBrokerResponse.getFirstBody().getAsDOM();
		} catch (Exception e) {
			throw new IllegalArgumentException("No licence model in the answer: " + e.getMessage(), e);
		}
		return m_licenseModel;
	}

	/** @return the licence model kept, or null */
	public Element getLicenseModel() {
		return m_licenseModel;
	}

	/** @return the licence reference, or null before one is handed in */
	public Node getLicRef() {
		return m_licRef;
	}

	/** Keeps the licence reference and tells the listener. */
	public void setLicRef(Node licRef) {
		m_licRef = licRef;
		m_listener.licenseReferenceAvailable(this);
	}
}
