package org.n52.security.service.licbro.client;

import org.apache.axis.client.Call;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.n52.security.service.base.ServiceException;

/**
 * Talks to a License Broker with SOAP 1.1. The request body is
 * <code>geodrm:GetLicenseModel</code> holding a <code>geodrm:ProductId</code> per product.
 */
public class LicenseBrokerConnector {

	private static final String GEODRM_NS = "urn:ogc:ows4:geodrm:licensing";

	/**
	 * @return the License Broker's answer with the licence models of the products
	 * @throws ServiceException if the License Broker fails or can't be reached
	 */
	public static SOAPEnvelope getLicenseModel(String[] productIds, String url) throws ServiceException {
		try {
			SOAPBodyElement request = new SOAPBodyElement(GEODRM_NS, "GetLicenseModel");
			for (String productId : productIds) {
				request.addChildElement("ProductId", "geodrm", GEODRM_NS).addTextNode(productId);
			}
			SOAPEnvelope envelope = new SOAPEnvelope();
			envelope.addBodyElement(request);
			return new Call(url).invoke(envelope);
		} catch (Exception e) {
			throw new ServiceException("License Broker request failed: " + e.getMessage(), "ServiceError");
		}
	}
}
