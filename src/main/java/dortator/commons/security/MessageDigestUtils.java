/*
 * Computes message digests of byte arrays with the JDK MessageDigest, returning either the raw
 * bytes or the text that StrUtils.toHexString makes of them.
 */
package dortator.commons.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import dortator.commons.util.ExceptionUtils;
import dortator.commons.util.StrUtils;

public class MessageDigestUtils {

	static public byte[] messageDigest(byte[] data, String digestName)
			throws NoSuchAlgorithmException {
		// A fresh instance is made on each call, so calls share no digest state across threads.
		MessageDigest messageDigest = MessageDigest.getInstance(digestName);
		messageDigest.reset();
		messageDigest.update(data);
		return messageDigest.digest();
	}

	static public String messageDigestAsHex(byte[] data, String digestName)
			throws NoSuchAlgorithmException {
		return StrUtils.toHexString(messageDigest(data, digestName));
	}

	static public String getMD5(byte[] data) {
		try {
			return StrUtils.toHexString(messageDigest(data, "MD5"));
		} catch (Throwable ex) {
			// A missing MD5 provider surfaces as an unchecked exception.
			throw ExceptionUtils.toRuntimeException(ex);
		}
	}
}
