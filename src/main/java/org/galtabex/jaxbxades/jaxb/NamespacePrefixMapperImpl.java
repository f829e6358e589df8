/*
 * Chooses XML prefixes during JAXB marshalling: xsi for schema instance, xad for both XAdES
 * namespaces, and the empty prefix (the default namespace) for XML Signature; any other namespace
 * keeps the marshaller's suggestion.
 */
package org.galtabex.jaxbxades.jaxb;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

public class NamespacePrefixMapperImpl extends NamespacePrefixMapper {

	public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requiredPrefix) {

		if ("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceUri)) {
			return "xsi";
		}

		if ("http://www.w3.org/2000/09/xmldsig#".equals(namespaceUri)) {
			return "";
		}

		if ("http://uri.etsi.org/01903/v1.2.2#".equals(namespaceUri)) {
			return "xad";
		}
		
		if ("http://uri.etsi.org/01903/v1.3.2#".equals(namespaceUri)) {
			return "xad";
		}

		return suggestion;
	}

	public String[] getPreDeclaredNamespaceUris() {
		return new String[] {};
	}

}
