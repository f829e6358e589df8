/*
 * Converts QualifyingProperties between JAXB and DOM both ways and reads them out of a signed
 * sample by position.
 */
package org.galtabex.jaxbxades.jaxb;

import static org.junit.Assert.assertEquals;

import javax.xml.parsers.DocumentBuilderFactory;

import org.galtabex.jaxbxades.xades.gen.binding.ObjectFactory;
import org.galtabex.jaxbxades.xades.gen.binding.QualifyingPropertiesType;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ConvertJaxbDomTest {

	@Test
	public void qualifyingPropertiesToDomAndBack() throws Exception {
		ObjectFactory factory = new ObjectFactory();
		QualifyingPropertiesType properties = factory.createQualifyingPropertiesType();
		properties.setTarget("#S0");
		Node node = ConvertJaxbDom.jaxbToDom(factory.createQualifyingProperties(properties)).getNode();
		// The node name must carry the "xad" prefix, so jaxbToDom has to map the XAdES namespace
		// to that prefix.
		assertEquals("xad:QualifyingProperties", node.getNodeName());
		// A round trip must keep the Target value "#S0".
		assertEquals("#S0", ((QualifyingPropertiesType) ConvertJaxbDom.DomtoJaxb(node)).getTarget());
	}

	@Test
	public void readsTheQualifyingPropertiesAtAnIndex() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Parsing must be namespace-aware, or the XAdES elements would not be found by their
		// namespace.
		dbf.setNamespaceAware(true);
		Document document = dbf.newDocumentBuilder().parse("src/test/resources/signed-sample.xml");
		// Without an index, the first QualifyingProperties of the document is read, here that of
		// signature S0.
		assertEquals("#S0", ConvertJaxbDom.DomtoJaxb(document).getTarget());
		QualifyingPropertiesType second = ConvertJaxbDom.DomtoJaxb(document, 1);
		assertEquals("#S1", second.getTarget());
		// Index 1 selects the second signature's properties. Their SigningTime in the sample has
		// hour 11, which checks that nested signed properties are bound too.
		assertEquals(11, second.getSignedProperties().getSignedSignatureProperties().getSigningTime().getHour());
	}
}
