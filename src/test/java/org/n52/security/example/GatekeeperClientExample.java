/*
 * Runs a GatekeeperSecurityClient against the gatekeeper at args[0] and prints each precondition
 * it reports. Identity preconditions are met with a ticket built here for the user in args[1], and
 * the licence model of the other handlers is printed. The KVP request in args[2] is then forwarded
 * as HTTP_GET, and the answer's MIME type is printed, followed by the payload's byte count for a
 * stream or its text otherwise. The test class also uses createTicket to hand tickets to identity
 * handlers.
 */
package org.n52.security.example;

import java.net.URL;
import java.util.Date;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.io.IOUtils;
import org.apache.rahas.Token;
import org.n52.security.enforcement.artifact.StreamPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;
import org.n52.security.service.gatekeeper.client.GatekeeperSecurityClient;
import org.n52.security.service.gatekeeper.precondition.IDPreconditionHandler;
import org.n52.security.service.gatekeeper.precondition.LicenseReferencePreconditionHandler;

/**
 * Example: meets a gatekeeper's preconditions and forwards a KVP request through it.
 * Arguments: the gatekeeper's URL, a user name and the KVP request.
 */
public class GatekeeperClientExample {

	/** The facade's address in answers */
	public static final String FACADE_URL = "http://localhost:8080/facade";

	public static void main(String[] args) throws Exception {
		GatekeeperSecurityClient client = new GatekeeperSecurityClient(new URL(args[0]), "example", false);
		// getPreconditions returns a raw List, so each element is cast to Precondition.
		for (Object precondition : client.getPreconditions()) {
			Precondition prec = (Precondition) precondition;
			System.out.println(prec.getType() + " " + prec.getParams());
			PreconditionHandler handler = client.getPreconditionHandler(prec);
			// Every handler that is not an identity handler is taken to be a licence handler.
			if (handler instanceof IDPreconditionHandler) {
				((IDPreconditionHandler) handler).setSamlTicket(createTicket(args[1]));
			} else {
				System.out.println("Licence model: "
						+ XMLUtils.toOM(((LicenseReferencePreconditionHandler) handler).getLicenseModel()));
			}
		}
		// The facade URL is passed so that addresses in the answer point at the facade; the null
		// encoding is ignored for textual transferables.
		Transferable answer = client.doRequest(TransferableFactory.getInstance().createTextualTransferable(
				"text/plain", args[2], null), "HTTP_GET", new URL(FACADE_URL));
		System.out.println(answer.getMimeType());
		// Binary answers such as images arrive as a StreamPayload, which is read to its end only
		// to count the bytes; other payloads print through toString.
		if (answer.getPayload() instanceof StreamPayload) {
			System.out.println(IOUtils.toByteArray(((StreamPayload) answer.getPayload()).getInputStream()).length + " bytes");
		} else {
			System.out.println(answer.getPayload());
		}
	}

	/** Plays the authentication service: a ticket with a SAML assertion for the user. */
	public static Token createTicket(String user) throws Exception {
		// The underscore keeps the id from starting with a digit, because AssertionID is an XML
		// ID; the token and the assertion share this id.
		String id = "_" + System.nanoTime();
		// The ticket is valid from now for 3600000 ms, which is one hour.
		Token ticket = new Token(id, new Date(), new Date(System.currentTimeMillis() + 3600000));
		ticket.setToken(AXIOMUtil.stringToOM("<saml:Assertion xmlns:saml='urn:oasis:names:tc:SAML:1.0:assertion'"
				+ " MajorVersion='1' MinorVersion='1' AssertionID='" + id + "' Issuer='example'><saml:AuthenticationStatement>"
				+ "<saml:Subject><saml:NameIdentifier>" + user + "</saml:NameIdentifier></saml:Subject>"
				+ "</saml:AuthenticationStatement></saml:Assertion>"));
		return ticket;
	}
}
