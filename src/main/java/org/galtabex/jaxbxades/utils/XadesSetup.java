/*
 * Holds signature settings in a Properties object and gives typed access to them: policy,
 * production place, signer role, commitment type, timestamp authority, OCSP and certificate URLs.
 * getDefaultInstance loads signature.properties from the classpath once and caches it in a static
 * field under the class lock, so later calls share one object. The public constructors build
 * separate instances that bypass that cache. Plain string getters return null for an absent key,
 * while the enabled checks then return false.
 */
package org.galtabex.jaxbxades.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.galtabex.jaxbxades.utils.encode.HashUtils;

public class XadesSetup {

	private static final String FILE_SETTING = "signature.properties";

	private Properties propertiesFile;

	private static XadesSetup initialInstance = null;

	public XadesSetup() {
		this.propertiesFile = new Properties();
	}

	/**
	 * Keeps the given Properties itself, so later changes made to that object are seen by this
	 * instance.
	 */
	public XadesSetup(Properties propertiesFile) {
		this.propertiesFile = propertiesFile;
	}

	public static synchronized XadesSetup getDefaultInstance() {
		if (initialInstance == null) {
			XadesSetup setup = new XadesSetup();

			// Looked up through the class loader, so the name is relative to the classpath root.
			InputStream fis = setup.getClass().getClassLoader().getResourceAsStream(FILE_SETTING);

			if (fis == null) {
				// A missing file fails the call with an unchecked exception and leaves the cache
				// empty, so the next call tries again.
				throw new RuntimeException(FILE_SETTING + " is not found !!!");
			}
			try {
				setup.propertiesFile.load(fis);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					// RAS SSI Ok
				}
			}
			// The cache is set only after a complete load, so a failed load is never stored.
			initialInstance = setup;
		}

		return initialInstance;
	}

	private String getSetting(String property) {
		return this.propertiesFile.getProperty(property);
	}
	
	private boolean isEnabled(String property) {
		String enabledSetting = getSetting(property);
		
		// Only the text true, in any letter case, enables a feature; a missing, empty or other
		// value means off.
		if (enabledSetting != null && enabledSetting.equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	}

	public HashUtils.ShaAlgo getCertShaAlgo() {
		// Turning the algorithm name into a ShaAlgo is left to fromString, which also receives
		// null when the key is absent.
		return HashUtils.ShaAlgo.fromString(getSetting("certDigest.sha.algo"));
	}

	public byte[] getSignaturePolicyShaHash() {		
		// Returns the bytes of the property text in the platform default charset; the value is not
		// decoded from hex or Base64 here.
		return getSetting("signaturePolicy.sha.hash").getBytes();
	}

	public HashUtils.ShaAlgo getSignaturePolicyShaAlgo() {
		return HashUtils.ShaAlgo.fromString(getSetting("signaturePolicy.sha.algo"));
	}
	
	public String getSignaturePolicyUri() {		
		return getSetting("signaturePolicy.uri");
	}
	
	public String getSignaturePolicyDescription() {
		return getSetting("signaturePolicy.description");
	}
	
	public String getSignatureProductionPlaceCity() {
		return getSetting("signatureProductionPlace.city");
	}
	
	public String getSignatureProductionPlaceCountryname() {
		return getSetting("signatureProductionPlace.countryname");
	}
	
	public String getSignatureProductionPlacePostalcode() {
		return getSetting("signatureProductionPlace.postalcode");
	}
	
	public String getsignerRoleClaimedRoles() {
		return getSetting("signerRole.claimedRoles");
	}
	
	public String getSignedDataObjectPropertiesCommitmenttypeid() {
		return getSetting("signedDataObjectProperties.commitmenttypeid");
	}
	
	public boolean isSignatureProductionPlaceEnabled() {
		return isEnabled("signatureProductionPlace.enabled");
	}
	
	public boolean isSignerRoleEnabled() {
		return isEnabled("signerRole.enabled");
	}
	
	public boolean isSignedDataObjectPropertiesEnabled() {
		return isEnabled("signedDataObjectProperties.enabled");
	}
	
	public String getTsaUrl() {
		return getSetting("tsa.url");
	}
	
	public String getTsaKeystore() {
		return getSetting("tsa.keystore");
	}
	
	public String getTsaKeystorePassword() {
		return getSetting("tsa.keystore.password");
	}
	
	public String getTsaTruststore() {
		return getSetting("tsa.truststore");
	}
	
	public String getTsaTruststorePassword() {
		return getSetting("tsa.truststore.password");
	}
	
	public String getOcspUrl() {
		return getSetting("ocsp.url");
	}
	
	public String getAcCertUrl() {
		return getSetting("acCert.url");
	}
  
}
