/*
 * Obtains an RFC 3161 timestamp for content from the configured time-stamping authority. A DOM
 * node is serialised to a string by an identity transform and a string becomes UTF-8 bytes. The
 * byte overload does the work: it hashes the bytes with SHA-1, builds a request with a random
 * nonce, POSTs it, then parses and validates the reply. For an https URL it first sets the
 * JVM-wide SSL trust-store and key-store properties from the configuration. display prints the
 * token's generation time and signer identity.
 */
package org.galtabex.jaxbxades.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.cms.SignerId;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.galtabex.jaxbxades.utils.XadesSetup;
import org.w3c.dom.Node;

public class TspClient {
    private TspClient() {

    }

	/**
	 * The node is serialised with the factory's default output settings, so the stamped bytes
	 * depend on that serialisation and not on a canonical form.
	 */
	public static TimeStampResponse getTimeStampTSP(final Node contentToStamp) throws TSPException {
		// Create transformer factory
		TransformerFactory factory = TransformerFactory.newInstance();

		// Read content to stamp.
		StringWriter digestContentWriter = new StringWriter();
		Transformer transformer;
		try {
			transformer = factory.newTransformer();
			transformer.transform(new DOMSource(contentToStamp), new StreamResult(digestContentWriter));

		} catch (TransformerConfigurationException e) {
			throw new TSPException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new TSPException(e.getMessage(), e);
		}

		return getTimeStampTSP(digestContentWriter.toString());
	}

	public static TimeStampResponse getTimeStampTSP(final String contentToStamp) throws TSPException {

		try {
			return getTimeStampTSP(contentToStamp.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new TSPException(e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the authority answers with any status other than 200. Transport, URI and
	 * algorithm errors surface as TSPException.
	 */
	public static TimeStampResponse getTimeStampTSP(final byte[] contentToStamp) throws TSPException {
		TimeStampResponse tspResp = null;
		ByteArrayInputStream in = null;
		OutputStream out = null;

		try {
			// /////////////
			// Création de la structure de la requête TSP
			// /////////////

			TimeStampRequestGenerator reqgen = new TimeStampRequestGenerator();

			// /////////
			// Calcul de l'empreinte
			// /////////
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(contentToStamp);
			byte[] digest = md.digest();

			// ////////
			// Création de la structure et de l'algorithme
			// ////////
			SecureRandom rndGen = SecureRandom.getInstance("SHA1PRNG");

			// The random long is the request nonce, which the response must echo for the later
			// validate call to pass.
			TimeStampRequest tspRequest = reqgen.generate(TSPAlgorithms.SHA1, digest, BigInteger.valueOf(rndGen.nextLong()));
			byte[] request = tspRequest.getEncoded();

			// //////////
			// Connexion
			// //////////
			String tsaUrl = XadesSetup.getDefaultInstance().getTsaUrl();
			URI uri = new URI(tsaUrl);
			// These are process-wide system properties, so they also apply to other SSL
			// connections in the JVM that use the default settings.
			if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("https")) {
				System.setProperty("javax.net.ssl.trustStore",
						XadesSetup.getDefaultInstance().getTsaTruststore());
				System.setProperty("javax.net.ssl.trustStorePassword",
						XadesSetup.getDefaultInstance().getTsaTruststorePassword());
				System.setProperty("javax.net.ssl.keyStore",
						XadesSetup.getDefaultInstance().getTsaKeystore());
				System.setProperty("javax.net.ssl.keyStorePassword",
						XadesSetup.getDefaultInstance().getTsaKeystorePassword());
			}
			URL url = uri.toURL();

			HttpURLConnection httpsConn = (HttpURLConnection) url.openConnection();

			httpsConn.setDoInput(true);
			httpsConn.setDoOutput(true);
			httpsConn.setUseCaches(false);

			// ////////
			// En-tête
			// ////////
			httpsConn.setRequestProperty("Content-Type", "application/timestamp-query");
			// The encoded request's length is known before sending, so it is declared explicitly.
			httpsConn.setRequestProperty("Content-Length", Long.toString(request.length));

			// ////////
			// Envoi de la requête
			// ////////
			httpsConn.setRequestMethod("POST");
			out = httpsConn.getOutputStream();

			in = new ByteArrayInputStream(request);
			byte outbuf[] = new byte[1024];
			int count = 0;
			// read returns -1 once the request bytes run out; a 1500-byte request, for instance,
			// is written as 1024 bytes and then 476.
			while ((count = in.read(outbuf)) >= 0) {
				out.write(outbuf, 0, count);
			}
			out.flush();

			// ////////
			// Contact the web server and get the HTTP response status
			// ////////
			if (httpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // validee

				try (InputStream is = httpsConn.getInputStream()) {
					tspResp = new TimeStampResponse(is);
				}
				// validate checks the response against this request and throws TSPException when
				// they do not match.
				tspResp.validate(tspRequest);

			}

		} catch (MalformedURLException e) {
			throw new TSPException(e.getMessage(), e);
		} catch (ProtocolException e) {
			throw new TSPException(e.getMessage(), e);
		} catch (IOException e) {
			throw new TSPException(e.getMessage(), e);
		} catch (URISyntaxException e) {
			throw new TSPException(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new TSPException(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return tspResp;

	}

	/**
	 * The token is read without a null check, so the response must carry one, as a validated
	 * response from getTimeStampTSP does.
	 */
	public static void display(final TimeStampResponse repTSP) {
		System.out.println("TimeStamp verified.");
		TimeStampToken tspToken = repTSP.getTimeStampToken();
		TimeStampTokenInfo tspInfo = tspToken.getTimeStampInfo();
		SignerId signerId = tspToken.getSID();

		System.out.println("Generation time " + tspInfo.getGenTime());
		System.out.println("Signer ID serial " + signerId.getSerialNumber());
		System.out.println("Signer ID issuer " + signerId.getIssuerAsString());
	}

}
