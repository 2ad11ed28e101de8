/*
 * JUnit tests of GatekeeperSecurityClient against the local gatekeeper and License Broker that
 * StandIns starts once per class on a free port and stops afterwards. Each test gets a fresh
 * client, so a ticket or licence reference set in one test never reaches another. The tests check
 * the preconditions read from the gatekeeper's metadata and how handlers are created and reused.
 * They also check that doRequest maps answers back to the facade and the original binding, or to a
 * stream. Finally, they check how failures surface as ServiceException codes or RuntimeExceptions.
 */
package org.n52.security.service.gatekeeper.client;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.enforcement.artifact.StreamPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.example.GatekeeperClientExample;
import org.n52.security.precondition.Precondition;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.gatekeeper.precondition.IDPreconditionHandler;
import org.n52.security.service.gatekeeper.precondition.LicenseReferencePreconditionHandler;
import org.n52.security.stubs.StandIns;

public class GatekeeperSecurityClientTest {

	private static StandIns sStandIns;

	private static URL sFacadeUrl;

	private GatekeeperSecurityClient m_client;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// Port 0 lets the server pick any free port, and the URLs are then read back from
		// sStandIns.
		sStandIns = new StandIns(0);
		sFacadeUrl = new URL(GatekeeperClientExample.FACADE_URL);
	}

	@AfterClass
	public static void stopStandIns() {
		sStandIns.stop();
	}

	@Before
	public void createClient() throws Exception {
		// A new client per test matters: failuresBecome... expects a ServiceError only because
		// this client has no ticket set.
		m_client = new GatekeeperSecurityClient(new URL(sStandIns.getGatekeeperUrl()), "facade", false);
	}

	@Test
	public void getPreconditionsGivesTypeUrlAndTokenType() throws Exception {
		List preconditions = m_client.getPreconditions();
		// The order follows the metadata: the identity precondition first, then the licence
		// precondition.
		assertEquals(2, preconditions.size());
		assertPrecondition("IdentityPrecondition", sStandIns.getAuthenticationUrl(), StandIns.SAML_TOKEN_TYPE, preconditions.get(0));
		assertPrecondition("LicensePrecondition", sStandIns.getLicenseBrokerUrl(), StandIns.LICENSE_TOKEN_TYPE, preconditions.get(1));
	}

	@Test
	public void getPreconditionHandlerReusesIdentityHandlerAndFetchesLicenceModel() {
		Precondition identity = new Precondition("IdentityPrecondition");
		// Asking twice for the identity handler must give the same object, so a ticket set on it
		// stays with the client.
		assertSame(m_client.getPreconditionHandler(identity), m_client.getPreconditionHandler(identity));
		// The License Broker echoes each ProductId it is sent, so this passes only if the client
		// asked for the gatekeeper's URL as a product.
		assertTrue(licenseHandler(sStandIns.getLicenseBrokerUrl()).getLicenseModel().getTextContent().contains(sStandIns.getGatekeeperUrl()));
		try {
			// An unknown precondition type must fail with an unchecked exception rather than
			// return null.
			m_client.getPreconditionHandler(new Precondition("PaymentPrecondition"));
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void doRequestMapsAnswersBackToTheOriginalBindingOrAStream() throws Exception {
		((IDPreconditionHandler) m_client.getPreconditionHandler(new Precondition("IdentityPrecondition")))
				.setSamlTicket(GatekeeperClientExample.createTicket("alice"));
		licenseHandler(sStandIns.getLicenseBrokerUrl()).setLicRef(
				DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElementNS(null, "LicenseReference"));
		Transferable answer = m_client.doRequest(text("SERVICE=WMS&REQUEST=GetCapabilities"), "HTTP_GET", sFacadeUrl);
		// This shows that the empty LicenseReference element made above reached the gatekeeper
		// inside the security header.
		assertTrue(sStandIns.getLastSecurity().contains("<LicenseReference"));
		assertEquals("text/xml", answer.getMimeType());
		// The gatekeeper rewrites the OWS address to its own and turns Get and Post into SOAP with
		// a constraint element. The client must put back the facade URL plus "?" and restore
		// <Get>. The (?s) flag lets "." cross the document's line breaks.
		String capabilities = answer.getPayload().toString();
		assertTrue(capabilities.contains("<OnlineResource xlink:href=\"" + sFacadeUrl + "?\"/>"));
		assertTrue(capabilities.contains("<Get>"));
		assertFalse(capabilities.matches("(?s).*(gatekeeper|SOAP|constraint).*"));

		// A POST with an XML stream payload must come back with only the Post binding restored.
		capabilities = m_client.doRequest(TransferableFactory.getInstance().createStreamTransferable("text/xml",
				new ByteArrayInputStream("<GetCapabilities service=\"WMS\"/>".getBytes()), null), "HTTP_POST", sFacadeUrl).getPayload().toString();
		assertTrue(capabilities.contains("<Post>") && !capabilities.contains("<Get>"));

		// An answer that is a ServiceExceptionReport is expected with the OGC exception MIME type.
		answer = m_client.doRequest(text("SERVICE=WMS&REQUEST=GetFeature"), "HTTP_GET", sFacadeUrl);
		assertEquals("text/vnd.ogc.se_xml", answer.getMimeType());

		// A GetMap image arrives as an attachment and must come back as a StreamPayload with
		// exactly the bytes of the file, which is read relative to the working directory.
		answer = m_client.doRequest(text("SERVICE=WMS&REQUEST=GetMap&LAYERS=blank"), "HTTP_GET", sFacadeUrl);
		assertEquals("image/png", answer.getMimeType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/ows/GetMap.png")),
				IOUtils.toByteArray(((StreamPayload) answer.getPayload()).getInputStream()));
	}

	@Test
	public void failuresBecomeServiceErrorsInvalidFormatsOrRuntimeExceptions() throws Exception {
		// Without a ticket the gatekeeper answers with a SOAP fault, which must surface as code
		// ServiceError.
		assertCode("ServiceError", text("SERVICE=WMS&REQUEST=GetCapabilities"));
		// A payload that is a plain String, neither textual nor stream, must be rejected as
		// InvalidFormat.
		assertCode("InvalidFormat", new Transferable("text/plain", "neither textual nor stream payload"));
		// Binding port 0 and closing the socket at once yields a port that is most likely unused,
		// so the License Broker URL built from it can't be reached.
		int closedPort;
		try (ServerSocket closed = new ServerSocket(0)) {
			closedPort = closed.getLocalPort();
		}
		try {
			licenseHandler("http://localhost:" + closedPort + "/licensebroker");
			fail();
		} catch (RuntimeException e) {
			// The failure must be an unchecked exception whose message starts with this prefix.
			assertTrue(e.getMessage().startsWith("Creating LicenseModel failed"));
		}
		// A failed licence model fetch must not stop a later handler for a reachable broker from
		// getting its model.
		assertNotNull(licenseHandler(sStandIns.getLicenseBrokerUrl()).getLicenseModel());
	}

	private void assertCode(String code, Transferable request) {
		try {
			m_client.doRequest(request, "HTTP_GET", sFacadeUrl);
			fail();
		} catch (ServiceException e) {
			assertEquals(code, e.getCode());
		}
	}

	private static void assertPrecondition(String type, String url, String tokenType, Object precondition) {
		Precondition prec = (Precondition) precondition;
		// Comparing arrays reports all three values at once when one of them differs.
		assertArrayEquals(new String[] {type, url, tokenType},
				new String[] {prec.getType(), prec.getParams().get("url"), prec.getParams().get("tokenType")});
	}

	/**
	 * Only the url parameter is set, since the licence handler is built from that address.
	 */
	private LicenseReferencePreconditionHandler licenseHandler(String licenseBrokerUrl) {
		Precondition license = new Precondition("LicensePrecondition");
		license.getParams().put("url", licenseBrokerUrl);
		return (LicenseReferencePreconditionHandler) m_client.getPreconditionHandler(license);
	}

	/**
	 * The null encoding is ignored for textual transferables.
	 */
	private static Transferable text(String request) {
		return TransferableFactory.getInstance().createTextualTransferable("text/plain", request, null);
	}
}
