package com.zalvidor.mvpn.common;

/*
 * This class includes cryptographic related functions
 */
public class Crypt {
	private static final String TAG = "COMMON_CRYPT"; // log tag name
	static {
		System.loadLibrary("msecure-common"); // common crypt JNI library
	}

	/**
	 * native function for Message-Digest algorithm 4 (MD4)
	 * 
	 * @param input
	 *            : data for generate MD4 hashed value
	 * @return : MD4 hashed data
	 */
	static native byte[] md4(byte input[]);

	/**
	 * Get password as string and generates MD4 hashed password as HEX string
	 * 
	 * @param password
	 *            : plain password text ,
	 * @return MD4 hashed password as HEX string, or an empty string for null
	 *         or empty input
	 */
	static public String encryptMD4(String password) {

		if (password == null || password.length() == 0) {
			return "";
		} else {

			// getBytes() uses the platform default charset, so the hash of non-ASCII passwords
			// depends on it.
			byte[] mdbytes = md4(password.getBytes());

			// convert the bytes to two-digit hex format
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 0x100 always yields three hex digits, so substring(1) keeps two with any
				// leading zero; e.g. 0x0a gives "10a", then "0a".
				hexString.append(Integer.toString((mdbytes[i] & 0xff) + 0x100,
						16).substring(1));
			}

			String ret = hexString.toString();
			hexString.delete(0, hexString.length()); // clear internal buffer
			return ret;
		}
	}

}
