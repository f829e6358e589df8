/*
 * Gives each client test class one running XadesServicesStub, built and started before its tests
 * and stopped after them, and a helper that captures what a call prints.
 */
package org.galtabex.jaxbxades.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import org.galtabex.jaxbxades.stubs.XadesServicesStub;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Démarre le stand-in de stubs/ autour des tests des clients. */
public abstract class WithServicesStub {

	/**
	 * Static and shared by all tests of a class; a test that stops it must start it again.
	 */
	static XadesServicesStub stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// The PEM files go to target/pki-test, apart from the default folder used by the stub's
		// main.
		stub = new XadesServicesStub(new File("target/pki-test"));
		stub.start();
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/** Ce que display écrit sur System.out. */
	static String printed(Callable<?> call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Encoding is UTF-8 on both the writing and the reading side, so accented output comes
		// back unchanged.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			call.call();
		} finally {
			// System.out is put back in finally, so a call that throws does not leave later output
			// captured.
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}
}
