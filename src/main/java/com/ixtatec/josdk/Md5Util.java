package com.ixtatec.josdk;

import java.security.MessageDigest;

public class Md5Util {
	private static final char[] HEX_DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'A', 'B', 'C', 'D', 'E', 'F'};


	/**
	 * Returns the 32-character uppercase hex MD5 of text, or null if hashing throws, as for null
	 * input.
	 */
	public static String md5Hex(byte[] text) {
		try {
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.update(text);
			return toHex(msgDigest.digest());
		} catch (Throwable error) {
		}
		return null;

	}

	/**
	 * ARRAY Bytes TO HEX
	 * 
	 * @param b
	 * @return
	 */
	private static String toHex(byte[] b) {
		return bytesToHex(b, 0, b.length);
	}

	/**
	 * BYTES TO HEX String
	 * 
	 * @param b
	 * @param off
	 * @param len
	 * @return
	 */
	private static String bytesToHex(byte[] b, int off, int len) {
		StringBuffer buff = new StringBuffer(2 * len);
		int sentinel = off + len;
		for (int i = off; i < sentinel; ++i) {
			appendHexByte(b[i], buff);
		}
		return buff.toString();
	}

	/**
	 * HEX TO APPEND
	 * 
	 * @param b
	 * @param buff
	 */
	private static void appendHexByte(byte b, StringBuffer buff) {
		// Masking before the shift keeps sign extension out. Byte 0xAB (-85) gives indexes 10 and
		// 11, so "AB".
		char char0 = HEX_DIGITS[(b & 0xf0) >> 4];
		char char1 = HEX_DIGITS[b & 0xf];
		buff.append(char0);
		buff.append(char1);
	}
}
