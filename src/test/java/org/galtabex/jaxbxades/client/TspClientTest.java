/*
 * Time-stamps a small parsed element through TspClient and checks two things. The stamped imprint
 * must be the SHA-1 of the node serialised by a default Transformer in UTF-8. display must print
 * the serial of the TSA certificate that signed the token.
 */
package org.galtabex.jaxbxades.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class TspClientTest extends WithServicesStub {

	@Test
	public void stampsTheSha1OfTheSerialisedNodeAndDisplaysTheSigner() throws Exception {
		Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<a b='1'>contenu</a>"))).getDocumentElement();
		TimeStampResponse response = TspClient.getTimeStampTSP(node);

		StringWriter serialised = new StringWriter();
		// The default Transformer's output, XML declaration included, must match byte for byte
		// what TspClient hashes, or the digests differ.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(serialised));
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(serialised.toString().getBytes("UTF-8")),
				response.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest());

		String shown = printed(() -> {
			TspClient.display(response);
			return null;
		});
		// The TSA certificate has serial 3 in the services stub, so the line shown must name that
		// serial.
		assertTrue(shown, shown.contains("Signer ID serial " + stub.tsa.getSerialNumber()));
	}
}
