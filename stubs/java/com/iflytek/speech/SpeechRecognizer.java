/*
 * Stand-in for the iFlytek speech SDK's recognizer: there is no microphone here, so listening
 * ends at once with an error reported to the listener.
 */
package com.iflytek.speech;

public class SpeechRecognizer {

	private static final SpeechRecognizer sRecognizer = new SpeechRecognizer();

	public static SpeechRecognizer getRecognizer() {
		return sRecognizer;
	}

	public void startListening(RecognizerListener listener, String grammar, String params, String extra) {
		// "No microphone available"
		listener.onEnd(new SpeechError(1, "没有可用的麦克风"));
	}

	public void stopListening() {
	}

	public void cancel() {
	}
}
