/*
 * Validates the two signatures of a signed sample and of copies changed as text. Changing one
 * signed value must fail only the signature that covers it. A file with one signature has no
 * second one. A signature without Id is still checked. A key that leads to no certificate must
 * give false rather than an exception.
 */
package org.galtabex.jaxbxades.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.junit.Test;

public class ValidateTest {

	static final File SAMPLE = new File("src/test/resources/signed-sample.xml");

	/**
	 * Each copy goes under target/ and replaces any earlier file of that name, which the loop in
	 * the last test relies on.
	 */
	private static File copy(String name, String xml) throws Exception {
		Path path = Paths.get("target", name);
		Files.write(path, xml.getBytes(StandardCharsets.UTF_8));
		return path.toFile();
	}

	private static String sample() throws Exception {
		return new String(Files.readAllBytes(SAMPLE.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void bothSignaturesOfTheSamplePass() {
		assertTrue(Validate.validateFirstSignatureS0(SAMPLE));
		assertTrue(Validate.validateSecondSignatureS1(SAMPLE));
	}

	@Test
	public void aChangedSignedByteFailsOnlyItsSignature() throws Exception {
		// String.replace changes every "10:00:00Z", so S1 stays valid only if that text occurs
		// solely in content signed by S0.
		File changed = copy("changed.xml", sample().replace("10:00:00Z", "10:00:01Z"));
		assertFalse(Validate.validateFirstSignatureS0(changed));
		assertTrue(Validate.validateSecondSignatureS1(changed));
	}

	@Test
	public void noSecondSignatureInAOneSignatureFile() throws Exception {
		String xml = sample();
		// The trailing space keeps the search from matching elements such as ds:SignatureValue.
		// Everything from the last signature on is cut, and the root is closed again with
		// "</Signatures>".
		File one = copy("one.xml", xml.substring(0, xml.lastIndexOf("<ds:Signature ")) + "</Signatures>");
		assertTrue(Validate.validateFirstSignatureS0(one));
		assertFalse(Validate.validateSecondSignatureS1(one));
	}

	@Test
	public void aSignatureWithoutIdIsValidated() throws Exception {
		// With Id="S0" removed, the first signature must still be found and pass, so it is picked
		// by position rather than by Id.
		assertTrue(Validate.validateFirstSignatureS0(copy("no-id.xml", sample().replace(" Id=\"S0\"", ""))));
	}

	@Test
	public void noCertificateForTheKeyFailsWithoutThrowing() throws Exception {
		String xml = sample();
		// The 13 added characters are the length of "</ds:KeyInfo>", so the whole element, closing
		// tag included, is replaced.
		String keyInfo = xml.substring(xml.indexOf("<ds:KeyInfo>"), xml.indexOf("</ds:KeyInfo>") + 13);
		// A freshly generated RSA key, so its modulus matches no certificate in the sample.
		RSAPublicKey other = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		String keyValue = "<ds:KeyValue><ds:RSAKeyValue><ds:Modulus>"
				+ Base64.getEncoder().encodeToString(other.getModulus().toByteArray())
				+ "</ds:Modulus><ds:Exponent>AQAB</ds:Exponent></ds:RSAKeyValue></ds:KeyValue>";
		// Three variants: no KeyInfo at all, only a KeyName, and the original KeyInfo with an
		// unrelated KeyValue placed ahead of its content.
		String[] keyInfos = { "", "<ds:KeyInfo><ds:KeyName>S0</ds:KeyName></ds:KeyInfo>",
				keyInfo.replace("<ds:KeyInfo>", "<ds:KeyInfo>" + keyValue) };
		for (String replacement : keyInfos) {
			// Each variant must return false; an exception would make the test fail as an error.
			assertFalse(Validate.validateFirstSignatureS0(copy("key.xml", xml.replace(keyInfo, replacement))));
		}
	}
}
