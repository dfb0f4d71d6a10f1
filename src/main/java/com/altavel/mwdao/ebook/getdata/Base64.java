package com.altavel.mwdao.ebook.getdata;

/**
 * Base64 text without line breaks; decoding skips line breaks and spaces.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
