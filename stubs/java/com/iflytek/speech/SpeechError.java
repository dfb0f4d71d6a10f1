/*
 * Stand-in for the iFlytek speech SDK's error: a code and a description.
 */
package com.iflytek.speech;

public class SpeechError {

	private final int mCode;
	private final String mDesc;

	SpeechError(int code, String desc) {
		mCode = code;
		mDesc = desc;
	}

	public int getErrorCode() {
		return mCode;
	}

	public String getErrorDesc() {
		return mDesc;
	}
}
