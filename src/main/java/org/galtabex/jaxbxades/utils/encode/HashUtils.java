package org.galtabex.jaxbxades.utils.encode;

public class HashUtils {

	private HashUtils() {
		// NO INSTANTIATION
	}

	/**
	 * Algorithmes SHA des réglages (certDigest.sha.algo, signaturePolicy.sha.algo).
	 */
	public enum ShaAlgo {
		SHA1("SHA-1"), SHA256("SHA-256"), SHA512("SHA-512");

		private final String algoName;

		private ShaAlgo(String algoName) {
			this.algoName = algoName;
		}

		/**
		 * Accepte le nom JCA ("SHA-256") comme le nom de la constante ("SHA256"), sans tenir
		 * compte de la casse.
		 */
		public static ShaAlgo fromString(String text) {
			for (ShaAlgo algo : values()) {
				if (algo.algoName.equalsIgnoreCase(text) || algo.name().equalsIgnoreCase(text)) {
					return algo;
				}
			}
			throw new IllegalArgumentException("Algorithme SHA inconnu : " + text);
		}
	}
}
