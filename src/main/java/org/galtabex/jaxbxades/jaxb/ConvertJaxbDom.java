package org.galtabex.jaxbxades.jaxb;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.transform.dom.DOMResult;

import org.galtabex.jaxbxades.xades.gen.binding.QualifyingPropertiesType;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static helpers converting between JAXB objects of the generated XAdES binding package and DOM
 * nodes.
 */
public class ConvertJaxbDom {

	private ConvertJaxbDom() {
		// NO INSTANTIATION
	}

	/**
	 * 
	 * @param jaxbElement
	 *            Représente un Element de haut niveau
	 * @return DOMStructure de l'objet Jaxb
	 */
	public static DOMStructure jaxbToDom(Object jaxbElement) throws JAXBException {
		// A new context is built on every call and only knows the classes of this binding package.
		JAXBContext jaxbCtx = JAXBContext.newInstance("org.galtabex.jaxbxades.xades.gen.binding");

		Marshaller marshaller = jaxbCtx.createMarshaller();
		DOMResult domRes = new DOMResult();

		// Utilisé dans le cas Qualifying Properties
		marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapperImpl());
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");

		marshaller.marshal(jaxbElement, domRes);

		// The DOMResult node is the new Document, so its first child is the root element of the
		// marshalled object.
		return new DOMStructure(domRes.getNode().getFirstChild());
	}

	/**
	 * 
	 * @param domElement
	 *            Element
	 * @return Objet Jaxb
	 */
	public static Object DomtoJaxb(Node domElement) throws JAXBException {
		JAXBContext jaxbCtx = JAXBContext.newInstance("org.galtabex.jaxbxades.xades.gen.binding");
		Unmarshaller unmarshaller = jaxbCtx.createUnmarshaller();

		@SuppressWarnings("unchecked")
		JAXBElement<? > jaxbReverse = (JAXBElement<? >) unmarshaller.unmarshal(domElement);

		// The node must map to a root element wrapped in a JAXBElement, otherwise the cast fails;
		// the bound value is returned unwrapped.
		return jaxbReverse.getValue();
	}
	
	/**
	 * Récupère le premier nœud <code>QualifyingProperties</code>
	 * dans le document passé en argument.
	 */
	
	public static QualifyingPropertiesType DomtoJaxb(Document document) throws JAXBException {		
		// Index 0 is the first match in document order.
		return DomtoJaxb(document, 0);
	}
	
	/**
	 * Récupère le nœud <code>QualifyingProperties</code>
	 * à l'index spécifié, dans le document passé en argument.
	 */
	
	public static QualifyingPropertiesType DomtoJaxb(Document document, int index) throws JAXBException {		
		// Only the XAdES 1.3.2 namespace is searched; item returns null when fewer than index + 1
		// elements match.
		return (QualifyingPropertiesType)DomtoJaxb(
				document.getElementsByTagNameNS(
						"http://uri.etsi.org/01903/v1.3.2#", 
						"QualifyingProperties").item(index));
	}
}
