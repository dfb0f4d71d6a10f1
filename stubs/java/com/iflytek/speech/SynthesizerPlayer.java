/*
 * Stand-in for the iFlytek speech SDK's synthesizer player. The app only cancels it (it never
 * creates one or gives it text), so cancel has nothing to stop.
 */
package com.iflytek.speech;

public class SynthesizerPlayer {

	public void cancel() {
	}
}
