/*
 * Stand-in for the iFlytek speech SDK's recognizer callbacks.
 */
package com.iflytek.speech;

import java.util.ArrayList;

public interface RecognizerListener {
	void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	void onEnd(SpeechError error);

	void onCancel();

	void onBeginOfSpeech();

	void onBufferReceived(byte[] buffer, int level);

	void onEndOfSpeech();
}
