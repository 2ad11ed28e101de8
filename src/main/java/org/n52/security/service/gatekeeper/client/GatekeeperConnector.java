package org.n52.security.service.gatekeeper.client;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.rahas.Token;
import org.w3c.dom.Node;

/**
 * Sends an OWS request to the gatekeeper as SOAP 1.2 over HTTP, the body being {@code <GatekeeperRequest>
 * <OWSRequest>request text</OWSRequest><OriginalBinding>Get/KVP, Post/XML or empty</OriginalBinding>
 * </GatekeeperRequest>}, a wsse:Security header holding the ticket's SAML assertion and the licence
 * reference, each if there is one.
 */
public class GatekeeperConnector {

	private static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private String m_gatekeeperUrl;

	private Token m_samlTicket;

	private Node m_licenseReference;

	private String m_owsRequest;

	private String m_originalBinding;

	public GatekeeperConnector(String gatekeeperUrl, Token samlTicket, Node licenseReference, String owsRequest, String originalBinding) {
		m_gatekeeperUrl = gatekeeperUrl;
		m_samlTicket = samlTicket;
		m_licenseReference = licenseReference;
		m_owsRequest = owsRequest;
		m_originalBinding = originalBinding;
	}

	/**
	 * @return the gatekeeper's answer, its attachments read
	 * @throws GatekeeperClientException on a transport failure or a SOAP fault
	 */
	public SOAPEnvelope getGatekeeperResponse() throws GatekeeperClientException {
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMElement request = fac.createOMElement("GatekeeperRequest", null);
		fac.createOMElement("OWSRequest", null, request).setText(m_owsRequest);
		fac.createOMElement("OriginalBinding", null, request).setText(m_originalBinding);
		try {
			ServiceClient client = new ServiceClient();
			client.getOptions().setTo(new EndpointReference(m_gatekeeperUrl));
			client.getOptions().setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
			OMElement security = fac.createOMElement("Security", WSSE_NS, "wsse");
			if (m_samlTicket != null) {
				security.addChild(m_samlTicket.getToken().cloneOMElement());
			}
			if (m_licenseReference != null) {
				security.addChild(OMXMLBuilderFactory.createOMBuilder(m_licenseReference, false).getDocumentElement().cloneOMElement());
			}
			if (security.getFirstElement() != null) {
				client.addHeader(security);
			}
			client.sendReceive(request);
			SOAPEnvelope response = client.getLastOperationContext()
					.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE).getEnvelope();
			response.buildWithAttachments();
			client.cleanupTransport();
			return response;
		} catch (AxisFault e) {
			throw new GatekeeperClientException(e.getMessage());
		}
	}
}
