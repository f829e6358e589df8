package org.galtabex.jaxbxades.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ValidateTest {

	static final File SAMPLE = new File("src/test/resources/signed-sample.xml");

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
		File changed = copy("changed.xml", sample().replace("10:00:00Z", "10:00:01Z"));
		assertFalse(Validate.validateFirstSignatureS0(changed));
		assertTrue(Validate.validateSecondSignatureS1(changed));
	}

	@Test
	public void noSecondSignatureInAOneSignatureFile() throws Exception {
		String xml = sample();
		File one = copy("one.xml", xml.substring(0, xml.lastIndexOf("<ds:Signature ")) + "</Signatures>");
		assertTrue(Validate.validateFirstSignatureS0(one));
		assertFalse(Validate.validateSecondSignatureS1(one));
	}
}
