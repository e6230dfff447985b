package com.bririrex.data;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MD5 {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of str. Passwords are sent in this form, and cached
	 * files are named by the MD5 of their URL.
	 */
	public static String getMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16));
				sb.append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * HMAC-SHA1 of data's UTF-8 bytes under key; returns the raw 20-byte MAC.
	 */
	public static byte[] getHmacsha1(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			// SecretKeySpec refuses an empty key, so an empty key is passed as one zero byte,
			// which HMAC pads to the same block as no key at all.
			byte[] keyBytes = key.getBytes("UTF-8");
			mac.init(new SecretKeySpec(keyBytes.length == 0 ? new byte[1] : keyBytes, "HmacSHA1"));
			return mac.doFinal(data.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
