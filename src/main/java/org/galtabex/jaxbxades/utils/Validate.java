/*
 * Checks the XML Signature at a given position in a file. The file is parsed with namespaces on,
 * the chosen Signature element is unmarshalled through a JSR 105 factory, and the key to verify it
 * comes from getPubKey, which matches a certificate in KeyInfo. doValidate prints the outcome, and
 * on failure also the status of the signature value and of each reference. It turns every checked
 * error into a false result. The two public wrappers only fix the position to 0 or 1, and main
 * runs both on the same path.
 */
package org.galtabex.jaxbxades.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Validate {
	
	/**
	 * Expects the file path as the first argument and checks signatures 0 and 1 one after the
	 * other; a file with a single signature makes the second call print a stack trace and return
	 * false.
	 */
	public static void main(String [] args) {
		validateFirstSignatureS0(new File(args[0]));
		validateSecondSignatureS1(new File(args[0]));
	}

	/**
	 * Validates the first signature (position 0) of the file
	 * 
	 * @param file
	 *            the file to validate
	 */
	public static boolean validateFirstSignatureS0(File file) {
		return doValidate(file, 0);
	}

	/**
	 * Validates the second signature (position 1) of the file
	 * 
	 * @param file
	 *            the file to validate
	 */
	public static boolean validateSecondSignatureS1(File file) {
		return doValidate(file, 1);
	}

	/**
	 * Performs the effective validation
	 * 
	 * @param file
	 *            the file to validate
	 * @param signaturePosition
	 *            position of the signature in the document (0 or 1 for example)
	 * @return true if the signature passed core validation
	 */
	@SuppressWarnings("unchecked")
	private static boolean doValidate(final File file, int signaturePosition) {
		// Stays false unless core validation completes, and each catch branch sets it false again.
		boolean result = false;
		try {
			// Instantiate the document to be validated
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed so that getElementsByTagNameNS below can find
			// Signature by its namespace.
			dbf.setNamespaceAware(true);
			// These two features stop the parser from loading external general and parameter
			// entities while reading the file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(file);

			// Find Signature element
			NodeList nl = doc.getElementsByTagNameNS(
					XMLSignature.XMLNS, "Signature");
			// A document with no Signature element is reported through XMLSignatureException,
			// which the catch below turns into false.
			if (nl.getLength() == 0) {
				throw new XMLSignatureException("Cannot find Signature element");
			}

			// Check the signature position
			if (signaturePosition > nl.getLength() - 1) {
				// Positions are zero-based: with two signatures, 0 and 1 pass, and 2 lands here
				// because 2 > 2 - 1.
				throw new XMLSignatureException("Cannot find Signature position "
						+ signaturePosition);
			}

			// Save the Id attribute of the XAdES signature
			String signId = ((Element) nl.item(signaturePosition)).getAttribute("Id");

			// Create a DOM XMLSignatureFactory that will be used
			// to unmarshal the document containing the XMLSignature
			String providerName = System.getProperty("jsr105Provider",
					"org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			// The provider class name comes from the jsr105Provider system property, falling back
			// to the reference implementation, and the class is created by reflection; an unknown
			// name ends in ClassNotFoundException and a false result.
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance(
					"DOM",
					(Provider) Class.forName(providerName)
							.newInstance());
			Node sigElement = nl.item(signaturePosition);

			// Unmarshal the XMLSignature
			XMLSignature signature = fac.unmarshalXMLSignature(new DOMStructure(
					sigElement));

			// Validate the XMLSignature
			PublicKey signVerifKey = getPubKey(signature).getPublicKey();
			// The public key of the matched certificate verifies SignatureValue, and the Signature
			// element serves as the context node for resolving references.
			DOMValidateContext valContext = new DOMValidateContext(
					signVerifKey, nl.item(signaturePosition));
			// Relative reference URIs are resolved against the folder that holds the file, so
			// detached data lying next to it can be found.
			valContext.setBaseURI(file.getParentFile().getCanonicalFile().toURI()
					.toString());
			boolean coreValidity = signature.validate(valContext);

			// Check core validation status
			String sigDesc = "Signature id=" + signId;
			// After a core failure, the signature value and each reference are checked again on
			// their own, so the output shows which part failed.
			if (coreValidity == false) {
				System.err.println(sigDesc + " failed core validation");
				boolean sv = signature.getSignatureValue().validate(valContext);
				System.out.println(sigDesc + " signature validation status: "
						+ sv);
				// Check the validation status of each Reference
				int i = 0;
				// i counts references in SignedInfo order, giving the ref[i] index printed in the
				// messages.
				for (Iterator j = signature.getSignedInfo().getReferences()
						.iterator(); j.hasNext(); i++) {
					Reference ref = (Reference) j.next();
					boolean refValid = ref.validate(valContext);
					System.out.println(sigDesc + " - ref[" + i + "] "
							+ ref.getURI()
							+ " validity status: " + refValid);
				}
			} else {
				System.out.println(sigDesc + " passed core validation");
			}
			result = coreValidity;
		} catch (FileNotFoundException e) {
			// Every listed failure, from parsing through key lookup, prints its stack trace and
			// yields false instead of propagating.
			result = false;
			e.printStackTrace();
		} catch (DOMException e) {
			result = false;
			e.printStackTrace();
		} catch (SAXException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			result = false;
			e.printStackTrace();
		} catch (InstantiationException e) {
			result = false;
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			result = false;
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			result = false;
			e.printStackTrace();
		} catch (MarshalException e) {
			result = false;
			e.printStackTrace();
		} catch (XMLSignatureException e) {
			result = false;
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			// KeyException thrown by getPubKey arrives here, along with any other security error
			// of that family.
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Finds the signer certificate in KeyInfo. If a KeyValue is present, its public key selects
	 * the X509Certificate carrying the same key. Otherwise the first X509IssuerSerial selects the
	 * certificate with that issuer and serial number. Either way a matching certificate must exist
	 * in X509Data, or a KeyException is thrown.
	 */
	@SuppressWarnings("unchecked")
	public static X509Certificate getPubKey(XMLSignature signature)
			throws GeneralSecurityException {
		if (signature.getKeyInfo() == null)
			throw new KeyException("KeyInfo element not found");
		List content = signature.getKeyInfo().getContent();
		X500Principal issuerX500 = null;
		BigInteger serial = null;
		PublicKey pubKey = null;
		X509Certificate certificate = null;
		List x509Datas = null;

		// When KeyInfo holds several KeyValue or X509Data items, the last of each kind wins, since
		// each match overwrites the variable.
		for (Object x : content) {
			if (x instanceof KeyValue) {
				pubKey = ((KeyValue) x).getPublicKey();
			} else if (x instanceof X509Data) {
				x509Datas = ((X509Data) x).getContent();
			}
		}

		if (x509Datas == null)
			throw new KeyException("X509Data element not found");

		// IssuerSerial is read only when there is no KeyValue, and the break keeps only the first
		// X509IssuerSerial.
		if (pubKey == null) {
			for (Object x : x509Datas) {
				if (x instanceof X509IssuerSerial) {
					X509IssuerSerial issuerSerial = (X509IssuerSerial) x;
					issuerX500 = new X500Principal(issuerSerial.getIssuerName());
					serial = issuerSerial.getSerialNumber();
					break;
				}
			}
			if (issuerX500 == null) {
				throw new KeyException(
						"X509 IssuerSerial not found. Cannot identify the end certificate");
			}
		}

		// Every certificate is scanned with no early exit, so when several match, the last
		// matching one is returned.
		for (Object x : x509Datas) {
			if (x instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate) x;
				if (pubKey != null && cert.getPublicKey().equals(pubKey)) {
					certificate = cert;
				} else if (cert.getIssuerX500Principal().equals(issuerX500)
						&& cert.getSerialNumber().equals(serial)) {
					pubKey = cert.getPublicKey();
					certificate = cert;
				}
			}
		}

		// A null key here can only come from the IssuerSerial path, so issuerX500 is set when
		// building the message.
		if (pubKey == null)
			throw new KeyException("End certificate "
					+ issuerX500.getName()
					+ " corresponding to the X509 IssuerSerial is not found.");
		// Reached when a KeyValue was given but no certificate in X509Data carries that same key.
		if (certificate == null)
			throw new KeyException("End certificate corresponding to the KeyValue is not found.");

		return certificate;
	}
}
