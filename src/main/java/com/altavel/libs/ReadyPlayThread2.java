/*
 * Background thread that plays an in-memory MP3 buffer a set number of times through the native
 * decodeMp3, then notifies a listener. onPCMDataHead builds a streaming AudioTrack from the stream
 * format, and onPCMDataArrive writes PCM into it, so a header must come before any data. run
 * releases the track after playback and reports completion after an optional pause.
 */
package com.altavel.libs;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.altavel.mwdao.reminterface.OnPlayCompletedListener;

public class ReadyPlayThread2 extends Thread {
	Activity activity;
	int delay;
	byte[] soundData;
	OnPlayCompletedListener listener;
	int playcount;
	int playswitch;
	AudioTrack audioTrack;

	public ReadyPlayThread2(Activity activity, byte[] bs, int delay,
			int playcount, int playswitch, OnPlayCompletedListener listener) {
		this.activity = activity;
		this.delay = delay;
		this.soundData = bs;
		this.listener = listener;
		this.playcount = playcount;
		this.playswitch = playswitch;
	}

	@Override
	public void run() {
		// Without data nothing plays, and the listener is not called, not even for completion.
		if (soundData != null) {
			try {
				playMp3();
				if (audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}
				// Completion is reported even when playMp3 stopped early on an interrupt or a
				// finishing activity; playswitch is a pause in milliseconds before it.
				if (listener != null) {
					if(playswitch>0)
						Thread.sleep(playswitch);
					// play done
					listener.OnCompleted();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onPCMDataHead(int numChannels, int sampleRate, int bitsPerSample) {
		int channelConfig;
		if (numChannels == 1) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		} else if (numChannels == 2) {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		} else {
			channelConfig = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
		}
		int audioFormat;
		if (bitsPerSample == 8) {
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		} else if (bitsPerSample == 16) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			audioFormat = AudioFormat.ENCODING_DEFAULT;
		}
		int m_out_buf_size = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
		// A second header replaces the previous track, so only one track is open at a time.
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				audioFormat, m_out_buf_size, AudioTrack.MODE_STREAM);
		// The track starts before any data arrives, so streamed writes play as they come.
		audioTrack.play();
	}

	public void onPCMDataArrive(byte[] buf, int len) {
		// Throws if no header has created the track yet.
		audioTrack.write(buf, 0, len);
	}

	public void playMp3() {
		// A count of zero decodes nothing; it only consults the listener.
		if (playcount == 0) {
			if (listener != null)
				if (listener.OnInterrupt() == false) {
					return;
				}
		} else {
			for (int i = 0; i < playcount; i++) {
				if(activity==null || activity.isFinishing()) return;// 判断Activity是否还存在
				// Pauses come between plays, not before the first: 3 plays with a delay of 500
				// wait 1000 ms in all.
				if (i != 0 && delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (listener != null)
					if (listener.OnInterrupt() == false) {// 判断是否停止触发
						return;
					}
				decodeMp3(soundData);
			}
		}
	}

	public native int decodeMp3(byte[] mp3Buf);

	static {
		System.loadLibrary("mad");
	}
}
