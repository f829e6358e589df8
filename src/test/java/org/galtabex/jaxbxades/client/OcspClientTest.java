/*
 * Drives OcspClient against the running services: a request for a whole chain, a request for the
 * revoked certificate, and display, which must check the response nonce against the request it is
 * given.
 */
package org.galtabex.jaxbxades.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.junit.Test;

public class OcspClientTest extends WithServicesStub {

	/**
	 * The cast assumes a successful response whose body is a basic OCSP response; any other status
	 * would fail here.
	 */
	private static SingleResp[] responses(OCSPResp response) throws Exception {
		return ((BasicOCSPResp) response.getResponseObject()).getResponses();
	}

	@Test
	public void aChainRequestAnswersGoodForEachEntry() throws Exception {
		// One request covers all three certificates, so the response must carry exactly one single
		// response per certificate.
		SingleResp[] responses = responses(OcspClient.sendRequest(Arrays.asList(stub.user, stub.subCa, stub.root)));
		assertEquals(3, responses.length);
		for (SingleResp response : responses) {
			// BouncyCastle reports a good status as null, not as an object.
			assertNull(response.getCertStatus()); // CertificateStatus.GOOD
		}
	}

	@Test
	public void theRevokedCertificateAnswersRevoked() throws Exception {
		assertTrue(responses(OcspClient.sendRequest(stub.revoked, stub.subCa))[0].getCertStatus() instanceof RevokedStatus);
	}

	@Test
	public void displayChecksTheNonceOfItsRequest() throws Exception {
		OCSPReq request = OcspClient.generateOCSPRequest(stub.subCa, stub.user.getSerialNumber());
		OCSPResp response = OcspClient.send(request);
		String shown = printed(() -> {
			OcspClient.display(response, request);
			return null;
		});
		// The responder id must print as 40 uppercase hex digits, the 20 bytes of a SHA-1 key
		// hash, followed by the serial and "good".
		assertTrue(shown, shown.matches("(?s).*ocsp ResponderId:[0-9A-F]{40}\\s+" + stub.user.getSerialNumber() + " status: good\\s*"));
		// The test relies on a second request, built from the same arguments, carrying its own
		// nonce, so checking the first response against it must fail.
		OCSPReq other = OcspClient.generateOCSPRequest(stub.subCa, stub.user.getSerialNumber());
		shown = printed(() -> {
			OcspClient.display(response, other);
			return null;
		});
		assertTrue(shown, shown.contains("response nonce failed to validate"));
	}
}
