package com.altavel.mwdao.tools;

/**
 * MIME type of a file from its extension, as AutoUpdate.getMIMEType (private there) gives it, with
 * the sound recorder's amr, 3gpp and aac counted as audio.
 */
public class RemwordMIMEType {

	public static String getMIMEType(String fileName) {
		String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length())
				.toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")
				|| end.equals("amr") || end.equals("3gpp") || end.equals("aac")) {
			return "audio/*";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			return "video/*";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			return "image/*";
		}
		return "*/*";
	}
}
