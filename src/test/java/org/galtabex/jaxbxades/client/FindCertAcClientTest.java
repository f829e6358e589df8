/*
 * Checks how FindCertAcClient builds an issuer chain: a user certificate's chain lists the
 * intermediate CA, then the root. A second certificate from the same issuer still gets that chain
 * after the service has stopped. A certificate whose issuer the service does not know makes
 * FindCertAcException.
 */
package org.galtabex.jaxbxades.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

public class FindCertAcClientTest extends WithServicesStub {

	@Test
	public void chainIsSubCaThenRootAndComesFromTheCacheAsACopy() throws Exception {
		List<X509Certificate> chain = FindCertAcClient.getCertChain(stub.user);
		assertEquals(Arrays.asList(stub.subCa, stub.root), chain);
		// Clearing the returned list must not empty the cached chain, so the cache has to hand out
		// a separate list on each call.
		chain.clear();
		stub.stop();
		try {
			// même émetteur, service arrêté : la chaîne vient du cache, intacte
			assertEquals(Arrays.asList(stub.subCa, stub.root), FindCertAcClient.getCertChain(stub.revoked));
		} finally {
			// The service is restarted in finally because the other tests of the class share it,
			// even when the assertion fails.
			stub.start();
		}
	}

	@Test(expected = FindCertAcException.class)
	public void anIssuerUnknownToTheServiceHasNoChain() throws Exception {
		// le certificat auto-signé de l'échantillon : son émetteur n'est pas une AC du service
		String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/signed-sample.xml")), StandardCharsets.UTF_8);
		// The 20 skipped characters are the length of "<ds:X509Certificate>", so only the Base64
		// text between the tags is kept.
		String base64 = xml.substring(xml.indexOf("<ds:X509Certificate>") + 20, xml.indexOf("</ds:X509Certificate>"));
		// The "&#13;" carriage-return entities are removed before decoding, because the MIME
		// decoder skips line breaks but not entity text.
		FindCertAcClient.getCertChain((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64.replace("&#13;", "")))));
	}
}
