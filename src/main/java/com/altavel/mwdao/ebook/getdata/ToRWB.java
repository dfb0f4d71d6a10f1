package com.altavel.mwdao.ebook.getdata;

import com.altavel.mwdao.ebook.download.Utils;

/**
 * zlib-inflates a decrypted book paragraph; the work is done by Utils.decompress.
 */
public class ToRWB {

	public static byte[] decompress(byte[] data) {
		return Utils.decompress(data);
	}
}
