/*
 * Builds OCSP requests with BouncyCastle, posts them to the configured responder and prints what a
 * response contains. A request covers either one certificate, identified by its issuer and serial
 * number, or every certificate of a chain, and both kinds carry a random nonce extension. send
 * DER-encodes the request, posts it over HTTP and parses the body as an OCSPResp; the sendRequest
 * overloads chain generation and sending. display takes both the response and the request it
 * answers, so it can compare their nonces before listing statuses.
 */
package org.galtabex.jaxbxades.client;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.SingleResp;
import org.galtabex.jaxbxades.utils.XadesSetup;
import org.galtabex.jaxbxades.utils.encode.HexaEncoding;

public class OcspClient {
    private OcspClient() {

    }

	/**
	 * The certificate ID hashes the issuer's name and public key with SHA-1 and pairs them with
	 * the serial, so issuerCert must be the CA that signed the certificate with that serial.
	 */
	public static OCSPReq generateOCSPRequest(final X509Certificate issuerCert, final BigInteger serialNumber)
			throws OCSPException {
		// Add provider BC
		Security.addProvider(new BouncyCastleProvider());

		// Generate OCSP request
		OCSPReqGenerator ocspReqGen = new OCSPReqGenerator();

		CertificateID certId = new CertificateID(CertificateID.HASH_SHA1, issuerCert, serialNumber);
		ocspReqGen.addRequest(certId);

		// Create a nonce to avoid replay attack
		BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong());

		Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();
		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		// false marks the extension non-critical, so a responder that does not support nonces may
		// ignore it.
		values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));

		ocspReqGen.setRequestExtensions(new X509Extensions(oids, values));

		// Build the OCSP request
		return ocspReqGen.generate();
	}

	/**
	 * Each element is taken to be issued by the element after it, and the last is its own issuer.
	 * With [leaf, intermediate, root], the IDs are leaf under intermediate, intermediate under
	 * root and root under root.
	 */
	public static OCSPReq generateOCSPRequest(final List<X509Certificate> chain) throws OCSPException {

		// Add provider BC
		Security.addProvider(new BouncyCastleProvider());

		// Generate OCSP request
		OCSPReqGenerator ocspReqGen = new OCSPReqGenerator();

		for (int i = 0; i < chain.size(); i++) {
			CertificateID certId;
			if (i == chain.size() - 1) {

				certId = new CertificateID(CertificateID.HASH_SHA1, chain.get(i), chain.get(i).getSerialNumber());

			} else {
				certId = new CertificateID(CertificateID.HASH_SHA1, chain.get(i + 1), chain.get(i).getSerialNumber());
			}
			ocspReqGen.addRequest(certId);
		}

		// Create a nonce to avoid replay attack
		BigInteger nonce = BigInteger.valueOf(new SecureRandom().nextLong());

		Vector<DERObjectIdentifier> oids = new Vector<DERObjectIdentifier>();
		Vector<X509Extension> values = new Vector<X509Extension>();
		oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));

		ocspReqGen.setRequestExtensions(new X509Extensions(oids, values));

		// Build the OCSP request
		return ocspReqGen.generate();
	}

	public static OCSPResp send(final OCSPReq ocspRequest) throws OCSPException {
		// Read the response

		OCSPResp ocspResp = null;
		try {
			// The DER-encoded request becomes the body; writing to the output stream with doOutput
			// set makes HttpURLConnection send a POST.
			byte request[] = ocspRequest.getEncoded();

			String ocspUrl = XadesSetup.getDefaultInstance().getOcspUrl();
			URL url = new URL(ocspUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			con.setRequestProperty("Content-Type", "application/ocsp-request");
			con.setRequestProperty("Accept", "application/ocsp-response");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
			dataOut.write(request);

			dataOut.flush();
			// Closing flushes the buffered bytes and closes the connection's output stream, so the
			// whole body is sent before the response code is read.
			dataOut.close();

			// Integer division by 100 accepts the whole 2xx range: 200 and 204 give 2 and pass,
			// while 404 gives 4 and throws with the code in the message.
			if ((con.getResponseCode() / 100) != 2) {
				throw new OCSPException("http erreur:" + con.getResponseCode());
			}

			try (InputStream in = (InputStream) con.getContent()) {
				ocspResp = new OCSPResp(in);
			}

		} catch (MalformedURLException e) {
			throw new OCSPException(e.getMessage(), e);
		} catch (IOException e) {
			throw new OCSPException(e.getMessage(), e);
		}
		return ocspResp;
	}

	public static OCSPResp sendRequest(final List<X509Certificate> chain) throws OCSPException {
		return send(generateOCSPRequest(chain));
	}

	public static OCSPResp sendRequest(final X509Certificate crt, final X509Certificate crtCa)
			throws OCSPException {
		return send(generateOCSPRequest(crtCa, crt.getSerialNumber()));
	}

	/**
	 * ocspRequest should be the request that produced ocspResp, because its nonce is compared with
	 * the response's.
	 */
	public static void display(final OCSPResp ocspResp, final OCSPReq ocspRequest) throws OCSPException {

		System.out.println("ocsp Status:" + ocspResp.getStatus());

		// Extract the response
		BasicOCSPResp ocspResponse = (BasicOCSPResp) ocspResp.getResponseObject();

		System.out.println("ocsp ProducedAt:" + ocspResponse.getProducedAt());
		System.out.println("ocsp Signature:" + HexaEncoding.data2hex(ocspResponse.getSignature()));

		System.out.print("ocsp ResponderId:");
		DERTaggedObject o = (DERTaggedObject) ocspResponse.getResponderId().toASN1Object().getDERObject();
		// The responder ID is an ASN.1 choice: tag 1 holds the responder's name, printed as text,
		// and the tag-2 form holds a key hash, printed in hex.
		if (o.getTagNo() == 1) {
			DEREncodable de = o.getObjectParser(1, true);
			System.out.println(de.toString());
		} else {
			DEROctetString oct = (DEROctetString) o.getObjectParser(2, true);
			System.out.println(HexaEncoding.data2hex(oct.getOctets()));
		}

		SingleResp[] responses = ocspResponse.getResponses();

		byte[] requestNonce = ocspRequest.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
		byte[] responseNonce = ocspResponse.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());

		// The check runs only when the request carried a nonce. A response without one gives null,
		// Arrays.equals returns false, and no statuses are printed.
		if (requestNonce != null && !Arrays.equals(requestNonce, responseNonce)) {
			System.out.println("response nonce failed to validate");
		} else {
			for (int i = 0; i != responses.length; i++) {
				System.out.print(responses[i].getCertID().getSerialNumber());

				// Every status other than GOOD, unknown included, is printed as revoked.
				if (responses[i].getCertStatus() == CertificateStatus.GOOD) {
					System.out.println(" status: good");
				} else {
					System.out.println(" status: revoked");
				}
			}
		}

	}

}
