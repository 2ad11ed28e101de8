/*
 * Stand-in, not the real servers: a small gatekeeper (/gatekeeper) with the OWS behind it (the
 * documents in stubs/ows) and a License Broker (/licensebroker), answering only what
 * GatekeeperSecurityClient asks of them.
 */
package org.n52.security.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPVersion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Starts the stand-ins on localhost; the main takes the port. */
public class StandIns {

	public static final String SAML_TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1";

	public static final String LICENSE_TOKEN_TYPE = "urn:ogc:ows4:geodrm:licensing:LicenseReference";

	/** The OWS's own address in its documents, replaced by the gatekeeper's */
	private static final String OWS_URL = "http://localhost/ows";

	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private HttpServer m_server;

	private String m_baseUrl;

	private volatile String m_lastSecurity;

	/** Starts the stand-ins at the port, 0 for a free one. */
	public StandIns(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		m_server.createContext("/gatekeeper", exchange -> answer(exchange, true));
		m_server.createContext("/licensebroker", exchange -> answer(exchange, false));
		m_server.start();
		m_baseUrl = "http://localhost:" + m_server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		StandIns standIns = new StandIns(Integer.parseInt(args[0]));
		System.out.println("Gatekeeper: " + standIns.getGatekeeperUrl());
	}

	public String getGatekeeperUrl() {
		return m_baseUrl + "/gatekeeper";
	}

	public String getLicenseBrokerUrl() {
		return m_baseUrl + "/licensebroker";
	}

	/** Played by the caller */
	public String getAuthenticationUrl() {
		return m_baseUrl + "/authentication";
	}

	/** @return the WS-Security header of the last OWS request */
	public String getLastSecurity() {
		return m_lastSecurity;
	}

	public void stop() {
		m_server.stop(0);
	}

	/** Answers a SOAP request in its SOAP version; any failure becomes a SOAP fault. */
	private void answer(HttpExchange exchange, boolean gatekeeper) throws IOException {
		SOAPEnvelope request = OMXMLBuilderFactory.createSOAPModelBuilder(exchange.getRequestBody(), "UTF-8").getSOAPEnvelope();
		SOAPFactory fac = (SOAPFactory) request.getOMFactory();
		SOAPEnvelope response = fac.getDefaultEnvelope();
		OMOutputFormat format = new OMOutputFormat();
		format.setSOAP11(fac.getSOAPVersion() == SOAPVersion.SOAP11);
		int status = 200;
		try {
			OMElement body = request.getBody().getFirstElement();
			if (!gatekeeper) {
				response.getBody().addChild(licenseModels(body));
			} else if (body.getLocalName().equals("GetMetadata")) {
				response.getBody().addChild(metadata());
			} else {
				OMElement security = request.getHeader() == null ? null : request.getHeader().getFirstChildWithName(new QName(WSSE, "Security"));
				m_lastSecurity = String.valueOf(security);
				if (security == null || security.getFirstElement() == null
						|| !security.getFirstElement().getLocalName().equals("Assertion")) {
					throw new IllegalStateException("No SAML assertion in the WS-Security header");
				}
				OMElement owsResponse = fac.createOMElement("OWSResponse", null,
						fac.createOMElement("GatekeeperResponse", null, response.getBody()));
				format.setDoOptimize(ows(body.getFirstChildWithName(new QName("OWSRequest")).getText(), owsResponse));
			}
		} catch (Exception e) {
			status = 500;
			response = fac.getDefaultEnvelope();
			SOAPFault fault = fac.createSOAPFault(response.getBody());
			SOAPFaultCode code = fac.createSOAPFaultCode(fault);
			(format.isSOAP11() ? code : fac.createSOAPFaultValue(code)).setText(fac.getSOAPVersion().getReceiverFaultCode());
			SOAPFaultReason reason = fac.createSOAPFaultReason(fault);
			(format.isSOAP11() ? reason : fac.createSOAPFaultText(reason)).setText(e.getMessage());
		}
		exchange.getResponseHeaders().set("Content-Type", format.getContentType());
		exchange.sendResponseHeaders(status, 0);
		try {
			response.serialize(exchange.getResponseBody(), format);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
		exchange.close();
	}

	/** The WS-Policy of the identity and the licence precondition, below GetMetadata's answer. */
	private OMElement metadata() throws Exception {
		return AXIOMUtil.stringToOM("<mex:Metadata xmlns:mex='http://schemas.xmlsoap.org/ws/2004/09/mex'"
				+ " xmlns:wsp='http://schemas.xmlsoap.org/ws/2004/09/policy' xmlns:wsse='" + WSSE + "'"
				+ " xmlns:wsu='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd'"
				+ " xmlns:wsa='http://schemas.xmlsoap.org/ws/2004/08/addressing' xmlns:geodrm='urn:ogc:ows4:geodrm:licensing'>"
				+ "<mex:MetadataSection Dialect='http://schemas.xmlsoap.org/ws/2004/09/policy'>"
				+ "<wsp:Policy><wsp:ExactlyOne><wsp:All>"
				+ policy("IdentityPrecondition", getAuthenticationUrl(), "wsse:SecurityToken", SAML_TOKEN_TYPE)
				+ policy("LicensePrecondition", getLicenseBrokerUrl(), "geodrm:LicenseToken", LICENSE_TOKEN_TYPE)
				+ "</wsp:All></wsp:ExactlyOne></wsp:Policy></mex:MetadataSection></mex:Metadata>");
	}

	private String policy(String id, String serviceUrl, String token, String tokenType) {
		return "<wsp:Policy wsu:Id='" + id + "'><wsse:RelatedService><wsa:EndpointReference><wsa:Address>" + serviceUrl
				+ "</wsa:Address></wsa:EndpointReference></wsse:RelatedService><" + token + "><wsse:TokenType>"
				+ tokenType + "</wsse:TokenType></" + token + "></wsp:Policy>";
	}

	/** The License Broker's answer: a licence model for each product id asked for. */
	private OMElement licenseModels(OMElement request) throws Exception {
		StringBuilder models = new StringBuilder("<geodrm:LicenseModels xmlns:geodrm='urn:ogc:ows4:geodrm:licensing'>");
		for (Iterator<?> ids = request.getChildElements(); ids.hasNext();) {
			models.append("<geodrm:LicenseModel><geodrm:ProductId>").append(((OMElement) ids.next()).getText())
					.append("</geodrm:ProductId><geodrm:Right>view</geodrm:Right></geodrm:LicenseModel>");
		}
		return AXIOMUtil.stringToOM(models.append("</geodrm:LicenseModels>").toString());
	}

	/**
	 * Puts the OWS document that the request names into the element as a gatekeeper does.
	 * @return whether it is an attachment
	 */
	private boolean ows(String owsRequest, OMElement owsResponse) throws Exception {
		String name = owsRequest.trim().startsWith("<") ? AXIOMUtil.stringToOM(owsRequest).getLocalName()
				: owsRequest.replaceAll("(?i)^(.*[?&])?REQUEST=([^&]*).*|.*", "$2");
		File[] documents = new File("stubs/ows").listFiles((dir, file) -> file.startsWith(name + "."));
		if (documents.length == 0) {
			owsResponse.addChild(AXIOMUtil.stringToOM("<ServiceExceptionReport version='1.1.1'>"
					+ "<ServiceException code='OperationNotSupported'>No document for request " + name
					+ "</ServiceException></ServiceExceptionReport>"));
			return false;
		}
		String type = URLConnection.guessContentTypeFromName(documents[0].getName());
		byte[] content = Files.readAllBytes(documents[0].toPath());
		if (type.endsWith("xml")) {
			owsResponse.addChild(AXIOMUtil.stringToOM(new String(content, "UTF-8").replace(OWS_URL, getGatekeeperUrl())
					.replaceAll("<(Get|Post)>", "<SOAP><constraint>$1</constraint>").replaceAll("</(Get|Post)>", "</SOAP>")));
			return false;
		}
		OMElement attachment = owsResponse.getOMFactory().createOMElement("Attachment", null, owsResponse);
		attachment.addChild(owsResponse.getOMFactory().createOMText(new DataHandler(new ByteArrayDataSource(content, type)), true));
		return true;
	}
}
