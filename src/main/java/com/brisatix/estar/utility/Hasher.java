package com.brisatix.estar.utility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes hash for a given string
 */
public class Hasher {

	// Returns the SHA-256 digest of the string as hex.
	public static String sha256(String base) throws NoSuchAlgorithmException {
		// NoSuchAlgorithmException propagates to the caller.
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		// getBytes() uses the platform default charset, so non-ASCII input depends on it.
		digest.update(base.getBytes());
		return  toHex(digest.digest());
	}

	public static String toHex(byte[] bytes) {
	    StringBuffer sb = new StringBuffer();
	    for (byte b : bytes) {
	    	// Adding 0x100 forces three hex digits, and substring(1) keeps a zero-padded pair,
	    	// e.g. 0x0A gives "10a", then "0a".
	    	int number = (b & 0xFF) + 0x100;
	        sb.append(Integer.toString(number, 16).substring(1));
	    }
	    return sb.toString();
	}
}
