/*
 * Connects a facade to a gatekeeper security service over SOAP. getPreconditions fetches the
 * gatekeeper's WS-Policy metadata and turns each policy into an identity or license precondition.
 * getPreconditionHandler creates one handler per precondition kind and caches it. doRequest
 * forwards an OWS request together with the SAML ticket and license reference held by those cached
 * handlers; a kind whose handler has not been created yet is passed on as null. Responses come
 * back either as a binary attachment, wrapped as a stream, or as XML whose gatekeeper URLs and
 * SOAP binding elements are rewritten to show the facade URL and the original GET or POST binding.
 */
package org.n52.security.service.gatekeeper.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.dataretrieval.client.MexClient;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.apache.rahas.Token;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.xpath.XPath;
import org.n52.security.common.xml.DOMSerializer;
import org.n52.security.common.xml.XMLPathCtx;
import org.n52.security.enforcement.artifact.StreamPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;
import org.n52.security.precondition.PreconditionHandlingException;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.facade.SecuritySystemClient;
import org.n52.security.service.gatekeeper.precondition.IDPreconditionHandler;
import org.n52.security.service.gatekeeper.precondition.IDResultListener;
import org.n52.security.service.gatekeeper.precondition.LicenseReferencePreconditionHandler;
import org.n52.security.service.gatekeeper.precondition.LicenseReferenceResultListener;
import org.n52.security.service.licbro.client.LicenseBrokerConnector;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class holds all information regarding to a security system,
 * it interacts with the appropriate gatekeeper.
 * 
 *
 */
public class GatekeeperSecurityClient implements SecuritySystemClient, IDResultListener, LicenseReferenceResultListener {

	private static Logger sLogger = Logger.getLogger(GatekeeperSecurityClient.class);
	/** URL of the actual security system i.e. gatekeeper */
	private URL m_gkURL;
	
	/**
	 * Stored only so that getDesiredFacadeName can return it.
	 */
	private String m_desiredFacadeName;
	
	/**
	 * Stored only so that isFacadeExtended can report it.
	 */
	private boolean m_facadeExtended;

	/** Handler for IdentityPrecondition managed by this client */
	private IDPreconditionHandler m_idPrecHandler = null;

	/** Handler for LicensePrecondition managed by this client */
	private LicenseReferencePreconditionHandler m_licensePrecHandler = null;

	/**
	 * Creates a new instance of <code> GatekeeperSecurityClient </code>
	 * 
	 * @param gkURL
	 *            URL of the security system this client will connect to
	 * @param desiredFacadeName the desired name of the facade
	 * @param facadeExtended a flag determining if the facade is extended
	 */
	public GatekeeperSecurityClient(URL gkURL, String desiredFacadeName, boolean facadeExtended) {
		m_gkURL = gkURL;
		m_desiredFacadeName = desiredFacadeName;
		m_facadeExtended = facadeExtended;
	}

	/* (non-Javadoc)
	 * @see org.n52.security.service.facade.SecuritySystemClient#getPreconditions()
	 */
	public List getPreconditions() throws ServiceException {
		
		OMElement result = null;
		MexClient serviceClient;
		Options options;
		
		try {
			// Sends a WS-MetadataExchange GetMetadata request that asks for the gatekeeper's
			// policy dialect.
			serviceClient = new MexClient();
			options = serviceClient.getOptions();
			options.setTo(new EndpointReference(m_gkURL.toString()));
			options.setAction("http://schemas.xmlsoap.org/ws/2004/09/mex/GetMetadata/Request");
			// Makes a SOAP fault arrive as an AxisFault, so that it is rethrown below as a
			// ServiceException with code ServiceError.
			options.setExceptionToBeThrownOnSOAPFault(true);
	    	
	    	// send get metadata request	    	
	    	OMElement request = serviceClient.setupGetMetadataRequest("http://schemas.xmlsoap.org/ws/2004/09/policy", null);
	    	result = serviceClient.sendReceive(request);
		} catch (AxisFault e) {			
			throw new ServiceException( e.getMessage(), "ServiceError");
		} 


		// pre-process returned OMElement
		List preconditionsList = new ArrayList();
		Document doc = null;
		List policiesList = null;
		
		try {						
			// Walks a fixed four levels of first child elements down to the policy content. A
			// response with a different shape fails here and is reported as InvalidFormat.
			// getOwnerDocument hands the whole DOM to JDOM, so the XPath below searches from the
			// document root.
			org.w3c.dom.Document dom = XMLUtils.toDOM(result.getFirstElement()
					.getFirstElement().getFirstElement().getFirstElement()).getOwnerDocument();
			DOMBuilder builder = new DOMBuilder();
			doc = builder.build(dom);						
		} catch ( Exception e ) {
			throw new ServiceException("Extracting SOAP body failed: " + e.getMessage(), "InvalidFormat");
		}
		
		// search for Policy elements using XPath
		
		try {												
			// The leading // matches Policy elements at any depth, nested ones included.
			XPath xpath = XPath.newInstance("//wsp:Policy");
			xpath.addNamespace("wsp", "http://schemas.xmlsoap.org/ws/2004/09/policy"); 
			policiesList = xpath.selectNodes(doc);			
			sLogger.debug(policiesList.size() + "preconditions found.");
		} catch ( JDOMException e ) {
			throw new ServiceException( "XPath query failed: " + e.getMessage(), "InvalidFormat" );
		}
		
		// post-process individual Policy elements
		// post-processing will depend on the precondition type.
		Element tempElement = null;
		Namespace wsuNamespace = Namespace.getNamespace("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");		
		Namespace wsaNamespace = Namespace.getNamespace("wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
		Namespace wsseNamespace = Namespace.getNamespace("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
		Namespace geodrmNamespace = Namespace.getNamespace("geodrm", "urn:ogc:ows4:geodrm:licensing");
		
		for ( int i = 0; i < policiesList.size(); i++ ) {
			tempElement = (Element) policiesList.get(i);
			
			String preconditionType = null;	
	    	
	    	// The precondition type is the Id attribute from the first of the wsu, wsa and wsse
	    	// namespaces that carries one. If none of them does, the type stays null.
	    	if ( tempElement.getAttributeValue("Id", wsuNamespace) != null ) {
				preconditionType = tempElement.getAttributeValue("Id", wsuNamespace);
			} else if ( tempElement.getAttributeValue("Id", wsaNamespace) != null ) {
				preconditionType = tempElement.getAttributeValue("Id", wsaNamespace);
			} else if ( tempElement.getAttributeValue("Id", wsseNamespace) != null ) {
				preconditionType = tempElement.getAttributeValue("Id", wsseNamespace);
			}
	    	
			Precondition precondition = new Precondition(preconditionType);
			
			// Every policy must carry RelatedService/EndpointReference/Address. Its trimmed text
			// becomes the url parameter, which getPreconditionHandler later uses as the License
			// Broker address.
			precondition.getParams().put("url", tempElement.getChild("RelatedService", wsseNamespace).getChild("EndpointReference", wsaNamespace).getChild("Address", wsaNamespace).getTextTrim());
			
			// Types are compared case-insensitively. The token type is read from
			// SecurityToken/TokenType for identity policies and from geodrm LicenseToken/TokenType
			// for license policies.
			if ( precondition.getType().equalsIgnoreCase("IdentityPrecondition")) {
				precondition.getParams().put("tokenType",tempElement.getChild("SecurityToken", wsseNamespace).getChild("TokenType", wsseNamespace).getTextTrim());
				// Add precondition to list
				preconditionsList.add(precondition);
				sLogger.debug(precondition.getType() + " successfully added to preconditions list.");
			} else if ( precondition.getType().equalsIgnoreCase("LicensePrecondition") ) {
				precondition.getParams().put("tokenType", tempElement.getChild("LicenseToken", geodrmNamespace).getChild("TokenType", wsseNamespace).getTextTrim());
				// Add precondition to list
				preconditionsList.add(precondition);
				sLogger.debug(precondition.getType() + " successfully added to preconditions list.");
			} else {
				// A single policy of any other type aborts the whole call, so no partial list is
				// ever returned.
				throw new ServiceException("Malformed precondition. Please contact service administrator.", "InvalidFormat");
			}
		}
		
		return preconditionsList;
	}

	/* (non-Javadoc)
	 * @see org.n52.security.service.facade.SecuritySystemClient#doRequest(org.n52.security.enforcement.artifact.Transferable, java.lang.String, java.net.URL)
	 */
	public Transferable doRequest(Transferable owsRequest, String pdcp, URL facadeUrl)
			throws ServiceException {
		

		String owsRequestString = null;

		// transfer Transferable to SOAP body
		if (owsRequest.getPayload() instanceof TextualPayload
				|| owsRequest.getPayload() instanceof StreamPayload) {
			// Only textual and stream payloads are accepted, and their toString form is sent as
			// the request body.
			owsRequestString = owsRequest.getPayload().toString();			
		} else {
			throw new ServiceException(
					"SOAP Response could not be transfered into Transferable.",
					"InvalidFormat");
		}

		// extraction of ticket and/or license
		Token samlTicket = null;
		// A handler that has not been created yet leaves its ticket null, and GatekeeperConnector
		// receives that null.
		if ( m_idPrecHandler != null ) {
			samlTicket = m_idPrecHandler.getSamlTicket();
		}
		Node licenseTicket = null;
		if ( m_licensePrecHandler != null ) {
			licenseTicket = m_licensePrecHandler.getLicRef();
		}

		// Initialisation of gatekeeperResponse
		SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
		SOAPEnvelope gkResponse = soapFac.createSOAPEnvelope();
		
		// Stays empty when pdcp is neither HTTP_GET nor HTTP_POST. In that case
		// transferNonBinaryToTransferable leaves the SOAP binding elements unrenamed.
		String originalBinding = "";
		
		if (pdcp.equalsIgnoreCase("HTTP_GET")) {
			originalBinding = "Get/KVP";
		} else if (pdcp.equalsIgnoreCase("HTTP_POST")){
			originalBinding = "Post/XML";
		}

		try {
			// The empty envelope created above is replaced by the connector's response, and a
			// connector failure becomes a ServiceException with code ServiceError.
			GatekeeperConnector gkConnector = new GatekeeperConnector(m_gkURL.toString(),
					samlTicket, licenseTicket, owsRequestString, originalBinding);
	
			// do real request				
			gkResponse = gkConnector.getGatekeeperResponse();		
			sLogger.debug("Gatekeeper successfully requested.");
		} catch(GatekeeperClientException e) {
			throw new ServiceException(e.getMessage(), "ServiceError");
		}

		// check for attached data
		InputStream inputStream = null;
		// Looks three element levels below the SOAP body and takes the first child node there,
		// which may be text or an element.
		OMNode possibleAttachment = gkResponse.getBody().getFirstElement().getFirstElement()
				.getFirstElement().getFirstOMChild();
		if (possibleAttachment instanceof OMText)
		{
			OMText attachment = (OMText) possibleAttachment;
			// Binary text carries the attachment; its DataHandler stream and content type are
			// wrapped directly, without any XML rewriting.
			if (attachment.isBinary()) {
				DataHandler dataHandler = (DataHandler) attachment.getDataHandler();
				String contentType = dataHandler.getContentType();
				sLogger.debug("Attachment of type " + contentType + " detected...");
				
				try {
					inputStream = dataHandler.getInputStream();
					return TransferableFactory.getInstance().createStreamTransferable(contentType, inputStream, null);
				} catch (IOException e) {
					throw new ServiceException("Parsing attachments failed: " + e.getMessage(), "InvalidFormat");
				}				
			} else {
				// Non-binary text is treated as XML content, the same as the element case below.
				return transferNonBinaryToTransferable(gkResponse, facadeUrl, originalBinding);
			}
		} else {
			return transferNonBinaryToTransferable(gkResponse, facadeUrl, originalBinding);
		}		
	}
	
	/**
	 * Extracts the contents of the body of <code>response</code>, serializes
	 * it to an XML string and returns a <code>Transferable</code> containing
	 * this XML string.
	 * 
	 * @param response
	 *            The <code>SOAPEnvelope</code> containing the original OWS
	 *            Response as body contents
	 * @return A <code>Transferable</code> object containing the original OWS
	 *         Response as XML document
	 * @throws ServiceException
	 *             If method is unable to extract valid XML from body contents
	 */
	private Transferable transferNonBinaryToTransferable(SOAPEnvelope response,
			URL facadeUrl, String originalBinding) throws ServiceException {

		org.w3c.dom.Document dom = null;
		try {			
			// Takes the element three levels below the SOAP body, one level shallower than the
			// attachment check in doRequest. It then works on the owning DOM document so that the
			// constraint removal and serialization cover the whole tree.
			dom = XMLUtils.toDOM(response.getBody().getFirstElement()
					.getFirstElement().getFirstElement()).getOwnerDocument();
			removeBindingConstraint(dom);
		} catch (Exception e) {
			throw new ServiceException("Extracting SOAP body failed: " + e.getMessage(),
					"InvalidFormat");
		}		
		
		// serialize document tree into string
		StringWriter writer = new StringWriter();		
		DOMSerializer.createNew().serialize(dom, writer);
		String xmlString = writer.toString();			
		
		// determine mime type
		String mimeType;							
		// Any occurrence of the substring ServiceException in the serialized XML selects the OGC
		// exception MIME type, wherever that occurrence appears.
		if (xmlString.indexOf("ServiceException") != -1) {
			mimeType = "text/vnd.ogc.se_xml";
		} else {
			mimeType = "text/xml";
		}
		
		// replace Gatekeeper URL with Facade node URL 
		
		Pattern pattern = Pattern.compile(Pattern.quote(m_gkURL.toString()));
		Matcher matcher = pattern.matcher(xmlString);
		xmlString = matcher.replaceAll(Matcher.quoteReplacement(facadeUrl.toString()));
		
		// map the SOAP binding element back to the original binding
		if(originalBinding.equalsIgnoreCase("Get/KVP")) {
			// Only bare <SOAP> and </SOAP> tags match, so tags with attributes or a namespace
			// prefix are left unchanged. For Get/KVP they become <Get> and </Get>.
			pattern = Pattern.compile("<SOAP>");
			matcher = pattern.matcher(xmlString);
			xmlString = matcher.replaceAll("<Get>");						
			pattern = Pattern.compile("</SOAP>");
			matcher = pattern.matcher(xmlString);
			xmlString = matcher.replaceAll("</Get>");				
		} else if(originalBinding.equalsIgnoreCase("Post/XML")){
			// The same renaming as above, with Post tags for a Post/XML binding.
			pattern = Pattern.compile("<SOAP>");
			matcher = pattern.matcher(xmlString);
			xmlString = matcher.replaceAll("<Post>");			
			pattern = Pattern.compile("</SOAP>");
			matcher = pattern.matcher(xmlString);
			xmlString = matcher.replaceAll("</Post>");			
		}
		
		Transferable transferable = TransferableFactory.getInstance()
				.createTextualTransferable(mimeType, xmlString, null);
		
		return transferable;
	}
	
	
	/* (non-Javadoc)
	 * @see org.n52.security.service.facade.SecuritySystemClient#getPreconditionHandler(org.n52.security.precondition.Precondition)
	 */
	public PreconditionHandler getPreconditionHandler(Precondition prec) { 				
		// The handler is created on the first call and returned on every later call of the same
		// kind, even when a different precondition object is passed.
		if ( prec.getType().equalsIgnoreCase("IdentityPrecondition") ) {
			if ( m_idPrecHandler == null ) {				
				m_idPrecHandler =
					new IDPreconditionHandler(prec, this);					
			}
			return m_idPrecHandler;
		} else if ( prec.getType().equalsIgnoreCase("LicensePrecondition") ) {
			if ( m_licensePrecHandler == null ) {				
				LicenseReferencePreconditionHandler handler = new LicenseReferencePreconditionHandler(prec, this);

				// retrieve license model
				String[] productIds = {this.m_gkURL.toString() };
								
				// The gatekeeper URL is the only product id sent, and the License Broker address
				// comes from the precondition's url parameter set in getPreconditions.
				org.apache.axis.message.SOAPEnvelope soapEnvelope;
				try {
					sLogger.debug("Trying to get license model from License Broker...");
					soapEnvelope = LicenseBrokerConnector
							.getLicenseModel(productIds, prec.getParams()
									.get("url").toString());
					sLogger.debug("License model successfully fetched for " + productIds[0] + ".");
				} catch (ServiceException e) {
					sLogger.debug("Create LicenseModel failed for " + productIds[0] + ".");
					// The ServiceException is rethrown unchecked. Because the handler has not been
					// stored yet, a later call tries the License Broker again.
					throw new RuntimeException("Creating LicenseModel failed: "
							+ e.getMessage());
				}
				// The handler receives the license model before it is cached, so a stored license
				// handler always has one.
				handler.getLicenseModel(soapEnvelope);
				m_licensePrecHandler = handler;
			}
			return m_licensePrecHandler;					
		}
		// Any type other than the two handled above is rejected with an unchecked exception.
		throw new RuntimeException("Cannot process preconditions of type " + prec.getType());
	}
	
	
	/**
	 * Removes the constraint element from each SOAP element of the document.
	 */
	private void removeBindingConstraint(org.w3c.dom.Document document) {
		// Pairs the constraint and SOAP elements by their index in document order, removing
		// constraint i from SOAP element i. Each constraint must be a direct child of the SOAP
		// element at the same index, otherwise removeChild throws, and the caller reports this as
		// InvalidFormat.
		XMLPathCtx ctx = XMLPathCtx.createNew();
		NodeList constraints = ctx.findIn(document).all("//constraint").get();			
		NodeList list = ctx.findIn(document).all("//SOAP").get();			
		for (int i = 0; i < list.getLength(); i++){		
			list.item(i).removeChild(constraints.item(i));
		}
	}

	/* (non-Javadoc)
	 * @see org.n52.security.service.facade.SecuritySystemClient#getURL()
	 */
	public URL getURL() {
		return m_gkURL;
	}

	/* (non-Javadoc)
	 * @see org.n52.security.service.facade.SecuritySystemClient#preconditionsProcessed()
	 */
	public boolean preconditionsProcessed() {
		// Returns false regardless of handler state.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.n52.security.service.facade.SecuritySystemClient#processPreconditions()
	 */
	public void processPreconditions() throws PreconditionHandlingException {

	}
	
	/**
	 * {@inheritDoc}
	 */
	public void ticketAvailable(IDPreconditionHandler precHandler) {
		
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void licenseReferenceAvailable(LicenseReferencePreconditionHandler handler) {
		
		
	}	
	/**
	 * @return The handler of the IdentityPrecondition for the underlying security service
	 */
	public IDPreconditionHandler getIdPrecHandler(){
		// Null until getPreconditionHandler is first called with an IdentityPrecondition.
		return m_idPrecHandler;
	}

	/**
	 * @return The handler of the LicensePrecondition for the underlying security service
	 */
	public LicenseReferencePreconditionHandler getLicensePrecHandler(){
		// Null until a license handler has been created and its license model loaded.
		return m_licensePrecHandler;
	}
	
	/**
	 * @return The desired name of this SmartFacade 
	 */
	public String getDesiredFacadeName(){
		return m_desiredFacadeName;
	}

	@Override
	public boolean isFacadeExtended() {
		
		// Returns the flag exactly as it was given to the constructor.
		return m_facadeExtended;
	}
}
