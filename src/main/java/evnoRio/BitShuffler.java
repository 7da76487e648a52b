/*
 * Hashes the UTF-8 bytes of a string with MD5 and renders the 16-byte digest in base 16.
 */
package evnoRio;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * BitShuffler.
 *
 */
public class BitShuffler {
	
	//
	// getMD5Hash: lower-case hex, leading zeros dropped.
	//
	public static String getMD5Hash(final String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		// Signum 1 reads the digest as unsigned, so a high first byte never produces a minus sign.
		return new BigInteger(1, digest).toString(16);
	}
}
