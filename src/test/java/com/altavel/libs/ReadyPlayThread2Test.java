package com.altavel.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.altavel.mwdao.reminterface.OnPlayCompletedListener;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Word audio: an MP3 decoded by the native decoder, written to the track, the listener told. */
@RunWith(RobolectricTestRunner.class)
public class ReadyPlayThread2Test {

	static class Recorder extends ReadyPlayThread2 {
		int rate, channels, heads;
		final AtomicInteger bytes = new AtomicInteger();

		Recorder(Activity a, byte[] mp3, int count, OnPlayCompletedListener l) {
			super(a, mp3, 0, count, 0, l);
		}

		@Override
		public void onPCMDataHead(int numChannels, int sampleRate, int bitsPerSample) {
			channels = numChannels;
			rate = sampleRate;
			heads++;
			super.onPCMDataHead(numChannels, sampleRate, bitsPerSample);
		}

		@Override
		public void onPCMDataArrive(byte[] buf, int len) {
			bytes.addAndGet(len);
			super.onPCMDataArrive(buf, len);
		}
	}

	private static byte[] mp3() throws Exception {
		try (InputStream in = ReadyPlayThread2Test.class.getResourceAsStream("/hello.mp3")) {
			return in.readAllBytes();
		}
	}

	@Test
	public void playsTheWordTwiceThenTellsTheListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CountDownLatch done = new CountDownLatch(1);
		AtomicInteger polls = new AtomicInteger();
		Recorder player = new Recorder(activity, mp3(), 2, new OnPlayCompletedListener() {
			public void OnCompleted() {
				done.countDown();
			}

			public boolean OnInterrupt() {
				polls.incrementAndGet();
				return true;
			}
		});
		player.start();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(1, player.channels);
		assertEquals(2, polls.get());
		assertEquals(2, player.heads);
		// about half a second of 16-bit mono, twice
		double seconds = player.bytes.get() / 2.0 / player.rate / 2;
		assertTrue("decoded " + seconds + " s", seconds > 0.2 && seconds < 3);
	}

	@Test
	public void stopsWhenTheListenerInterrupts() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CountDownLatch done = new CountDownLatch(1);
		Recorder player = new Recorder(activity, mp3(), 3, new OnPlayCompletedListener() {
			public void OnCompleted() {
				done.countDown();
			}

			public boolean OnInterrupt() {
				return false;
			}
		});
		player.start();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(0, player.heads);
		assertEquals(0, player.bytes.get());
	}
}
