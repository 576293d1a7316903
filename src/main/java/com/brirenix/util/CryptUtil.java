package com.brirenix.util;

import java.security.MessageDigest;

public class CryptUtil {

	/**
	 * Same as StringUtil.stringToMD5: 32 lower-case hex characters of the UTF-8 bytes, null on
	 * failure.
	 */
	public static String md5(String str) {
		return StringUtil.stringToMD5(str);
	}

	/**
	 * 32 lower-case hex characters, null on failure.
	 */
	public static String md5(byte[] data) {
		byte[] hash;
		try {
			hash = MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			return null;
		}
		return hex(hash);
	}

	/**
	 * 32 lower-case hex characters of a digest (also FileMD5's).
	 */
	public static String hex(byte[] hash) {
		StringBuilder hex = new StringBuilder(hash.length * 2);
		for (byte b : hash) {
			if ((b & 0xFF) < 0x10)
				hex.append("0");
			hex.append(Integer.toHexString(b & 0xFF));
		}
		return hex.toString();
	}
}
