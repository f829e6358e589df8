/*
 * Imitates, on localhost, the CA certificate service, the OCSP responder and the time-stamping
 * authority named by the settings. The constructor builds a five-certificate RSA PKI and writes it
 * as PEM files. start binds one HTTP context per service, at the port of the OCSP URL. Each answer
 * is computed from the request and the certificates issued here. A null answer is sent as 404, and
 * an exception as 500 with its text.
 */
package org.galtabex.jaxbxades.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.galtabex.jaxbxades.utils.XadesSetup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN, pas un vrai serveur : remplace, pour les tests et l'exemple, les trois services
 * extérieurs de signature.properties (service de certificats d'AC acCert.url, répondeur OCSP
 * ocsp.url, TSA tsa.url), sur localhost. Il crée au démarrage une petite PKI (AC racine, AC
 * intermédiaire, certificat TSA, un utilisateur valide, un utilisateur révoqué) et l'écrit en PEM
 * dans un dossier. Chaque réponse est calculée à partir de la requête.
 */
public class XadesServicesStub {

	private interface Service {
		byte[] answer(HttpExchange exchange) throws Exception;
	}

	public final X509Certificate root, subCa, tsa, user, revoked;

	private final PrivateKey subCaKey, tsaKey;

	private final List<X509Certificate> issued = new ArrayList<X509Certificate>();

	private final Date revokedAt = new Date();

	private long tokenSerial;

	private HttpServer server;

	/** Crée la PKI et écrit root.pem, subca.pem, tsa.pem, user.pem, revoked.pem dans pemDir. */
	public XadesServicesStub(File pemDir) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPair rootKeys = newKeys(), subKeys = newKeys(), tsaKeys = newKeys();
		root = issue(1, "CN=Racine Test, O=Stand-in, C=FR", rootKeys, null, rootKeys.getPrivate(), false);
		subCa = issue(2, "CN=AC Test, O=Stand-in, C=FR", subKeys, root, rootKeys.getPrivate(), false);
		tsa = issue(3, "CN=TSA Test, O=Stand-in, C=FR", tsaKeys, subCa, subKeys.getPrivate(), true);
		user = issue(4, "CN=Utilisateur Valide, O=Stand-in, C=FR", newKeys(), subCa, subKeys.getPrivate(), false);
		revoked = issue(5, "CN=Utilisateur Revoque, O=Stand-in, C=FR", newKeys(), subCa, subKeys.getPrivate(), false);
		subCaKey = subKeys.getPrivate();
		tsaKey = tsaKeys.getPrivate();

		pemDir.mkdirs();
		String[] names = { "root", "subca", "tsa", "user", "revoked" };
		for (int i = 0; i < names.length; i++) {
			OutputStream out = new FileOutputStream(new File(pemDir, names[i] + ".pem"));
			out.write(("-----BEGIN CERTIFICATE-----\n"
					+ Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(issued.get(i).getEncoded())
					+ "\n-----END CERTIFICATE-----\n").getBytes("US-ASCII"));
			out.close();
		}
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** issuer null : certificat auto-signé. Les AC (racine, intermédiaire) ont serial 1 et 2. */
	private X509Certificate issue(long serial, String dn, KeyPair keys, X509Certificate issuer, PrivateKey issuerKey,
			boolean timeStamping) throws Exception {
		X500Principal subject = new X500Principal(dn);
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serial));
		generator.setSubjectDN(subject);
		generator.setIssuerDN(issuer == null ? subject : issuer.getSubjectX500Principal());
		generator.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		generator.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
		generator.setPublicKey(keys.getPublic());
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if (serial <= 2) {
			generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		}
		if (timeStamping) {
			generator.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		}
		X509Certificate cert = generator.generate(issuerKey, "BC");
		issued.add(cert);
		return cert;
	}

	private X509Certificate findCa(X500Principal name) {
		for (X509Certificate ca : Arrays.asList(root, subCa)) {
			if (ca.getSubjectX500Principal().equals(name)) {
				return ca;
			}
		}
		return null;
	}

	/** Niveau 0 : l'AC nommée ; niveau N : N émetteurs au-dessus. Rien (404) au-delà de la racine. */
	private byte[] acCert(HttpExchange exchange) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
			int eq = param.indexOf('=');
			params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
		}
		X509Certificate ca = findCa(new X500Principal(params.get("name")));
		for (int level = Integer.parseInt(params.get("level")); ca != null && level > 0; level--) {
			X500Principal issuer = ca.getIssuerX500Principal();
			ca = issuer.equals(ca.getSubjectX500Principal()) ? null : findCa(issuer);
		}
		return ca == null ? null : ca.getEncoded();
	}

	/** Statut tiré de ce que la PKI a émis : bon, révoqué ou inconnu. Signé par l'AC intermédiaire. */
	private byte[] ocsp(HttpExchange exchange) throws Exception {
		OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
		BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(subCa.getPublicKey());
		for (Req req : request.getRequestList()) {
			CertificateStatus status = new UnknownStatus();
			for (X509Certificate cert : issued) {
				X509Certificate ca = findCa(cert.getIssuerX500Principal());
				if (ca != null && req.getCertID().matchesIssuer(ca, "BC")
						&& cert.getSerialNumber().equals(req.getCertID().getSerialNumber())) {
					status = cert == revoked ? new RevokedStatus(revokedAt, CRLReason.keyCompromise) : CertificateStatus.GOOD;
				}
			}
			generator.addResponse(req.getCertID(), status);
		}
		X509Extensions extensions = request.getRequestExtensions();
		X509Extension nonce = extensions == null ? null : extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		if (nonce != null) {
			generator.setResponseExtensions(new X509Extensions(
					new Vector<DERObjectIdentifier>(Arrays.asList(OCSPObjectIdentifiers.id_pkix_ocsp_nonce)),
					new Vector<X509Extension>(Arrays.asList(nonce))));
		}
		return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				generator.generate("SHA256WithRSA", subCaKey, new X509Certificate[] { subCa }, new Date(), "BC")).getEncoded();
	}

	private byte[] timeStamp(HttpExchange exchange) throws Exception {
		TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
		TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(tsaKey, tsa, TSPAlgorithms.SHA256, "1.2.3.4");
		tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Arrays.asList(tsa, subCa, root)), "BC"));
		return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
				.generate(request, BigInteger.valueOf(++tokenSerial), new Date(), "BC").getEncoded();
	}

	/** Écoute sur localhost, au port et aux chemins des URL de signature.properties. */
	public void start() throws IOException {
		XadesSetup setup = XadesSetup.getDefaultInstance();
		server = HttpServer.create(new InetSocketAddress("localhost", URI.create(setup.getOcspUrl()).getPort()), 0);
		serve(setup.getAcCertUrl(), "application/pkix-cert", this::acCert);
		serve(setup.getOcspUrl(), "application/ocsp-response", this::ocsp);
		serve(setup.getTsaUrl(), "application/timestamp-reply", this::timeStamp);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(String url, String contentType, Service service) {
		server.createContext(URI.create(url).getPath(), exchange -> {
			byte[] body;
			int status;
			try {
				body = service.answer(exchange);
				status = body == null ? 404 : 200;
			} catch (Exception e) {
				body = String.valueOf(e).getBytes("UTF-8");
				status = 500;
			}
			exchange.getResponseHeaders().set("Content-Type", status == 200 ? contentType : "text/plain");
			exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
	}

	/** java ... XadesServicesStub [dossier des PEM, par défaut target/pki] */
	public static void main(String[] args) throws Exception {
		File pemDir = new File(args.length > 0 ? args[0] : "target/pki");
		new XadesServicesStub(pemDir).start();
		System.out.println("Stand-in démarré (" + XadesSetup.getDefaultInstance().getOcspUrl() + "...), PEM dans " + pemDir);
	}
}
