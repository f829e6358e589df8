/*
 * Checked exception raised when an issuer chain cannot be fetched or is empty.
 */
package org.galtabex.jaxbxades.client;

public class FindCertAcException extends Exception {
	public FindCertAcException(String msg, Throwable throwable) {
		super(msg, throwable);
	}

	public FindCertAcException(String msg) {
		super(msg);
	}
}
