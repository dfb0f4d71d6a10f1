/*
 * The e-book reader's tests start ReaderMainViewActivity fresh before each test, logged in and
 * past its opening dialog. They then act through its buttons, finger taps and the looper's clock.
 * Touch points come from rectangles that sentences record while they are drawn, so tap renders a
 * frame before reading them. Playback is faked by ShadowMediaPlayer: every sentence MP3 lasts 3 s,
 * and time moves only when the main looper is idled. The assertions read the reader's own fields
 * and the app's bookmark.
 */
package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ebook.para.ParaView;
import com.altavel.mwdao.ebook.para.Sentence;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The e-book reader, started as MainInterface's item 17 starts it, and its listen mode. */
public class ReaderTest extends AppTest {

	/**
	 * Both fields are set by open before each test and are shared by every helper.
	 */
	ReaderMainViewActivity r;
	RemwordApp app;

	/** The device plays any sentence MP3 for 3 s. */
	@Before
	public void open() {
		// Every data source is given a 3000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		register("reader", "secret1");
		r = (ReaderMainViewActivity) Host.start(new Intent().putExtra("IsLight", true)
				.setClass(RuntimeEnvironment.getApplication(), ReaderMainViewActivity.class));
		app = (RemwordApp) r.getApplication();
		// The reader opens with a dialog, and confirming it is needed before the page takes input.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.rf_dialog_confirm));
	}

	Sentence sentence(int para, int id) {
		// para is the child index in linear, and id indexes that paragraph's sentence list.
		return ((ParaView) r.linear.getChildAt(para)).para.sentences.get(id);
	}

	/** A finger's short tap on a word of the page where the last frame drew it (on the sentence if none is drawn yet). */
	void tap(int para, int id, int word) throws Exception {
		// Drawing a frame fills in the selection rectangles. The PNG is written only so that
		// drawing happens.
		Host.screenshot(r, new File(storage.getRoot(), "frame.png"));
		Rect at = ReflectionHelpers.getField(sentence(para, id).enWord.get(word), "rectSel");
		// A word with no drawn rectangle falls back to the sentence's first selection rectangle.
		if (at.isEmpty())
			at = ReflectionHelpers.<java.util.List<Rect>>getField(sentence(para, id), "rectsSel").get(0);
		View v = r.linear.getChildAt(para);
		long t = SystemClock.uptimeMillis();
		// DOWN and UP come 50 ms apart at one point, in the paragraph view's own coordinates,
		// which makes a short tap rather than a long press.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
		Host.settle();
	}

	/** The play button; true while the sentence's MP3 plays a second later. */
	boolean play() {
		r.rview1.performClick();
		// One second of looper time is shorter than the 3 s MP3, so isPlaying is still true if
		// playback started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return r.musicplay.mediaPlayer.isPlaying();
	}

	/** Lets the sentences play out. */
	static void listen() {
		// Twenty seconds is enough for several 3 s sentences to play out and the reader to move
		// on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		Host.settle();
	}

	@Test
	public void readPlayLookUpHideChineseShare() throws Exception {
		// The sample book has three paragraphs, and each sentence carries its English and Chinese
		// text.
		assertEquals(3, r.linear.getChildCount());
		assertEquals("Turkey lies between Europe and Asia. ", sentence(0, 0).en);
		assertEquals("土耳其位于欧洲和亚洲之间。", sentence(0, 0).cn);
		click(r.rview2); // mode 1: one sentence
		tap(0, 1, 1);
		assertTrue(play());
		// Playing writes the sentence's MP3 to the app's e-book temp folder before it plays.
		assertTrue(new File(app.ebooktempPath, "tr01.mp3").length() > 0);
		listen();
		// In mode 1 playback stops after the tapped sentence, paragraph 0 sentence 1, which
		// becomes the bookmark.
		assertFalse(r.musicplay.nowPlaying);
		assertEquals("Its largest city is Istanbul.", app.bookmarkSentenceStringEn);
		click(r.rview2);
		click(r.rview2); // mode 0: on to the end of the book
		assertTrue(play());
		listen();
		// In mode 0 playback runs on until the book's last sentence.
		assertEquals("Visitors like the old markets.", app.bookmarkSentenceStringEn);
		// A tap on a word opens the look-up popup.
		tap(2, 1, 3);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		int rows = r.linear.getChildAt(0).getHeight();
		click(r.rview5); // the English rows close up over the Chinese ones
		assertFalse(app.alreadyCn);
		// The first paragraph must shrink, but to no less than half its height.
		assertTrue(r.linear.getChildAt(0).getHeight() >= rows / 2 && r.linear.getChildAt(0).getHeight() < rows);
		r.moreView.performClick();
		// The first entry of the "more" popup starts the share. The started chooser carries the
		// SEND intent with the bookmarked sentence.
		ReflectionHelpers.<IcsListPopupWindow>getField(r, "pWindow").getListView().performItemClick(null, 0, 0);
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Visitors like the old markets.",
				share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void listenFlingCheckHide() throws Exception {
		click(r.rview6);
		assertTrue(screen(), screen().contains("Turkey lies between Europe and Asia.  土耳其位于欧洲和亚洲之间。"));
		View page = r.listenMode.flipper;
		// The swipe goes to the ScrollView that holds the flipper, found by climbing the parents.
		while (!(page instanceof ScrollView))
			page = (View) page.getParent();
		Host.swipeLeft(page);
		assertTrue(screen(), screen().contains("Its largest city is Istanbul. 它最大的城市是伊斯坦布尔。"));
		type(R.id.edittext01, "its largest city is istanbul");
		// The views with ids 1 and 2 are set in code. After the first, the accuracy of the typed
		// text is shown; after the second, the English text is gone.
		click(r.findViewById(1));
		assertTrue(screen(), screen().contains("准确率:96.6%"));
		click(r.findViewById(2));
		assertFalse(screen(), screen().contains("Istanbul"));
	}
}
