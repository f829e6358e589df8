/*
 * Checks XadesSetup settings. It covers the values read from the settings file on the classpath
 * and how enabled flags are parsed from Properties. It also covers ShaAlgo name lookup, and the
 * rule that getDefaultInstance does not keep a failed first load.
 */
package org.galtabex.jaxbxades.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.galtabex.jaxbxades.utils.encode.HashUtils.ShaAlgo;
import org.junit.Test;

public class XadesSetupTest {

	@Test
	public void readsTheShippedSettings() {
		XadesSetup setup = XadesSetup.getDefaultInstance();
		assertEquals(ShaAlgo.SHA256, setup.getCertShaAlgo());
		assertTrue(setup.isSignatureProductionPlaceEnabled());
		assertFalse(setup.isSignerRoleEnabled());
	}

	@Test
	public void enabledOnlyForTrueInAnyCase() {
		Properties properties = new Properties();
		properties.setProperty("signerRole.enabled", "TRUE");
		properties.setProperty("signatureProductionPlace.enabled", "yes");
		XadesSetup setup = new XadesSetup(properties);
		assertTrue(setup.isSignerRoleEnabled());
		// Only "true", in any case, enables a flag; "yes" gives false.
		assertFalse(setup.isSignatureProductionPlaceEnabled());
		// A key missing from the properties gives false as well.
		assertFalse(setup.isSignedDataObjectPropertiesEnabled());
	}

	@Test
	public void shaAlgoFromJcaOrConstantName() {
		// Both the JCA name and the constant name are accepted, in any case; an unknown name such
		// as MD5 must throw IllegalArgumentException.
		assertEquals(ShaAlgo.SHA1, ShaAlgo.fromString("sha-1"));
		assertEquals(ShaAlgo.SHA512, ShaAlgo.fromString("SHA512"));
		try {
			ShaAlgo.fromString("MD5");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void aFailedFirstLoadIsNotKept() throws Exception {
		URL classes = XadesSetup.class.getProtectionDomain().getCodeSource().getLocation();
		// A loader with no parent and no resources loads its own copy of XadesSetup, with its own
		// static state, but cannot find the settings file.
		ClassLoader withoutSettings = new URLClassLoader(new URL[] { classes }, null) {
			@Override
			public URL findResource(String name) {
				return null;
			}
		};
		Method getDefaultInstance = withoutSettings.loadClass(XadesSetup.class.getName()).getMethod("getDefaultInstance");
		// Both calls must throw from inside the method, wrapped in InvocationTargetException. The
		// first failure must therefore be neither cached nor raised as a class initialisation
		// error, which invoke would throw directly.
		for (int call = 0; call < 2; call++) {
			try {
				getDefaultInstance.invoke(null);
				fail();
			} catch (InvocationTargetException expected) {
			}
		}
	}
}
