package org.galtabex.jaxbxades.utils.encode;

public class HexaEncoding {

	private static final char[] HEXA = "0123456789ABCDEF".toCharArray();

	private HexaEncoding() {
		// NO INSTANTIATION
	}

	/**
	 * @return les octets en hexadécimal majuscule, deux caractères par octet
	 */
	public static String data2hex(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The & 0x0F after the shift drops sign extension: byte -1 (0xFF) gives "FF", not a
			// negative index.
			hex.append(HEXA[(b >> 4) & 0x0F]).append(HEXA[b & 0x0F]);
		}
		return hex.toString();
	}
}
