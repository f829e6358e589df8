/*
 * Fetches the CA chain for a certificate's issuer from the configured HTTP service, one
 * certificate per request, and caches it per issuer name. getCertChain asks getOneCert for levels
 * 0, 1, 2 and so on until a request yields no certificate, stores the list in the shared static
 * cache and gives each caller its own copy. URL and network errors surface as FindCertAcException,
 * while a non-200 status or an unparseable body simply ends the chain.
 */
package org.galtabex.jaxbxades.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.galtabex.jaxbxades.utils.XadesSetup;

public class FindCertAcClient {
    private FindCertAcClient() {

    }

	/**
	 * Keyed by the issuer principal's toString(). Lookups and puts lock the map, but not the build
	 * between them, so two threads can both miss and both build the same chain; the later put wins.
	 */
	static HashMap<String, ArrayList<X509Certificate>> cache = new HashMap<String, ArrayList<X509Certificate>>();

	/**
	 * An empty result throws before anything is cached, so a later call for the same issuer asks
	 * the service again.
	 */
	public static List<X509Certificate> getCertChain(final X509Certificate x509Cert)
			throws FindCertAcException {
		X509Certificate x509ca = null;
		String x500Name = x509Cert.getIssuerX500Principal().toString();
		ArrayList<X509Certificate> chain;
		synchronized (cache) {
			chain = cache.get(x500Name);
		}
		if (chain == null) {
			chain = new ArrayList<X509Certificate>();
	
			// Levels rise by one per request. For example, if levels 0 and 1 return certificates
			// and level 2 returns nothing, three requests were made and the chain holds two
			// entries.
			int level = 0;
			do {
				x509ca = getOneCert(x500Name, level);
				level++;
				if (x509ca != null) {
					chain.add(x509ca);
				}
			} while (x509ca != null);
	
			// pas de chemin de validation
			if (chain.size() == 0) {
				throw new FindCertAcException("Pas de chemin de certification pour issuer:"
						+ x509Cert.getIssuerX500Principal().getName());
			}
			synchronized (cache) {
				cache.put(x500Name, chain);
			}
		}

		// The cached list is shared, so each caller gets a shallow copy and can add or remove
		// entries without altering the cache.
		chain = (ArrayList<X509Certificate>) chain.clone();

		return chain;
	}

	private static X509Certificate getOneCert(final String x500Name, final int level)
			throws FindCertAcException {
		X509Certificate x509ca = null;
		try {
			String acCertUrl = XadesSetup.getDefaultInstance().getAcCertUrl();
			String encodedX500Name = URLEncoder.encode(x500Name, "UTF-8");

			// The configured URL is a prefix: the encoded issuer name and the level parameter are
			// appended to it.
			URI uri = new URI(acCertUrl + encodedX500Name + "&level=" + level);
			URL url = uri.toURL();
			HttpURLConnection httpsConn = (HttpURLConnection) url.openConnection();
			httpsConn.setDoInput(true);
			httpsConn.setDoOutput(true);
			httpsConn.setUseCaches(false);

			httpsConn.setRequestMethod("GET");
			// Contact the web server and get the status
			httpsConn.connect();
			// Any status other than 200 returns null, which the caller reads as the end of the
			// chain.
			if (httpsConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // validee

				try (InputStream in = httpsConn.getInputStream()) {
					CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
					x509ca = (X509Certificate) certificatefactory.generateCertificate(in);
				}
			}

		} catch (UnsupportedEncodingException e) {
			throw new FindCertAcException(e.getMessage(), e);
		} catch (MalformedURLException e) {
			throw new FindCertAcException(e.getMessage(), e);
		} catch (ProtocolException e) {
			throw new FindCertAcException(e.getMessage(), e);
		} catch (CertificateException e) {
			// A body that is not a parseable X.509 certificate also yields null and ends the chain
			// instead of failing the lookup.
			x509ca = null;
		} catch (URISyntaxException e) {
			throw new FindCertAcException(e.getMessage(), e);
		} catch (IOException e) {
			throw new FindCertAcException(e.getMessage(), e);
		}

		return x509ca;
	}
}
