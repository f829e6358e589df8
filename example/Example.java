import java.io.FileInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;

import org.bouncycastle.ocsp.OCSPReq;
import org.galtabex.jaxbxades.client.FindCertAcClient;
import org.galtabex.jaxbxades.client.OcspClient;
import org.galtabex.jaxbxades.client.TspClient;
import org.galtabex.jaxbxades.jaxb.ConvertJaxbDom;
import org.galtabex.jaxbxades.xades.gen.binding.ObjectFactory;
import org.galtabex.jaxbxades.xades.gen.binding.QualifyingPropertiesType;

/**
 * Exemple : ce que fait un appelant de la bibliothèque, contre les serveurs de
 * signature.properties (le stand-in de stubs/). Argument : le certificat utilisateur en PEM.
 */
public class Example {

	/**
	 * args[0] must be the path of the user certificate in PEM; no argument means no run.
	 */
	public static void main(String[] args) throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new FileInputStream(args[0]));

		// Chaîne de l'émetteur, auprès du service de certificats d'AC
		List<X509Certificate> chain = FindCertAcClient.getCertChain(cert);
		for (X509Certificate ca : chain) {
			System.out.println("AC : " + ca.getSubjectX500Principal());
		}

		// OCSP de toute la chaîne, puis du certificat seul ; display vérifie le nonce de la requête
		chain.add(0, cert);
		OCSPReq chainRequest = OcspClient.generateOCSPRequest(chain);
		OcspClient.display(OcspClient.send(chainRequest), chainRequest);
		// After the insert, index 0 is cert itself and index 1 is its direct issuer, the one the
		// serial number belongs to.
		OCSPReq certRequest = OcspClient.generateOCSPRequest(chain.get(1), cert.getSerialNumber());
		OcspClient.display(OcspClient.send(certRequest), certRequest);

		// QualifyingProperties en DOM, horodaté, puis relu
		ObjectFactory factory = new ObjectFactory();
		QualifyingPropertiesType properties = factory.createQualifyingPropertiesType();
		properties.setTarget("#signature");
		DOMStructure dom = ConvertJaxbDom.jaxbToDom(factory.createQualifyingProperties(properties));
		// The same node is stamped and then read back, so the stamp covers exactly what is printed
		// below.
		TspClient.display(TspClient.getTimeStampTSP(dom.getNode()));
		QualifyingPropertiesType readBack = (QualifyingPropertiesType) ConvertJaxbDom.DomtoJaxb(dom.getNode());
		System.out.println("QualifyingProperties relu, Target=" + readBack.getTarget());
	}
}
