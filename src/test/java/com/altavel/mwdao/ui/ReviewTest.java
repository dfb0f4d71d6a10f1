/*
 * Notebook reviews are driven through the helpers of NotebookTest. book fills a notebook, review
 * opens its review area, and Host.menu(n) presses the numbered grade or action items that the
 * inline comments name. card reads the "left to review" counter together with the headword.
 * Results are checked in two ways: through the finish dialog's count, and through the forgetting
 * rate that curve reads from the notebook's memory settings. A grade or deletion changes which
 * note the counter and card show next.
 */
package com.altavel.mwdao.ui;

import static com.altavel.mwdao.ui.NotebookTest.book;
import static com.altavel.mwdao.ui.NotebookTest.dialog;
import static com.altavel.mwdao.ui.NotebookTest.list;
import static com.altavel.mwdao.ui.NotebookTest.row;
import static com.altavel.mwdao.ui.NotebookTest.shown;
import static com.altavel.mwdao.ui.NotebookTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.atomic.AtomicInteger;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.main.PluginSearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** Reviewing the notes due in notebooks, from the start through a notebook's review area. */
public class ReviewTest extends AppTest {

	/** NotesBrowse's review area: the review of the open notebook. */
	static String review() {
		// This only works while NotesBrowse is on top, and it returns the text of the screen the
		// click opens.
		click(R.id.rf_notes_browse_rl);
		return screen();
	}

	/** The review's "left to review" counter and the card's headword. */
	static String card() {
		// The result reads, for example, "Left to review: 2 run".
		return ((TextView) Host.top().findViewById(R.id.rf_left_review_count)).getText() + " "
				+ ((TextView) Host.top().findViewById(R.id.rf_localnotes_item_web_lin_text)).getText();
	}

	/** Taps the entry of the review's switch menu. */
	static void menu(String entry) {
		// The switch popup is the activity's pWindow field, and its entries are matched by their
		// text.
		click(((SherlockActivity) Host.top()).getSupportActionBar().getCustomView().findViewById(R.id.rf_review_switch));
		tap(((IcsListPopupWindow) ReflectionHelpers.getField(Host.top(), "pWindow")).getListView(), entry);
	}

	/** From the notebooks tab: a new notebook with review on and one note in it; back on the tab. */
	static void reviewed(String name, String note) {
		// The review checkbox is ticked before "done", then the new notebook is opened to write
		// one note whose text is "a word". Back returns to the notebooks tab.
		Host.menu(1);
		type(R.id.rf_noteshop_name, name);
		click(R.id.rf_inputreview_check);
		click(NotebookTest.done());
		tap(R.id.rf_notes_list_view, name);
		NotebookTest.write(note, "a word");
		Host.back();
	}

	/** The finish dialog's button (R.string.finish or shareweibo). */
	static void finish(int button) {
		// The button is found by its label text inside the dialog on top.
		click(find(shown(), Host.top().getString(button)));
	}

	/** The open notebook's memory curve: its first level set to the seconds given; back to the notes. */
	static String curve(String seconds) {
		// The screen is read while the memory-curve page is open, so the returned text holds its
		// rates. Back and a second Host.menu(3) then return to the notes.
		Host.menu(3);
		tap(R.id.rf_notes_browse_setting_list, Host.top().getString(R.string.notememset));
		if (seconds != null) {
			// Only the first level's interval is changed, and null leaves the curve untouched.
			tap(R.id.rf_localnote_memlist, "1级");
			((TextView) shown().findViewById(R.id.rf_pselectbox_num)).setText(seconds);
			dialog(R.id.rf_dialog_confirm);
		}
		String s = screen();
		Host.back();
		Host.menu(3);
		return s;
	}

	@Test
	public void cardsGradeTheNotesDueOffTheList() {
		book("Verbs", "run", "to move fast", "walk", "to move on foot");
		review();
		assertEquals("Left to review: 2 run", card());
		Host.menu(5); // 记得
		assertEquals("Left to review: 1 walk", card());
		Host.menu(4); // 忘记
		assertTrue(screen(), screen().contains("You reviewed 2 words"));
		finish(R.string.finish);
		assertEquals(NotesBrowse.class, Host.top().getClass());
		// After finishing, the notebook has nothing left due.
		assertTrue(review(), card().startsWith("Left to review: 0"));
	}

	@Test
	public void aListIsGradedAsAWhole() {
		// Row "run" is marked forgotten and "walk" left as it is. 评估完成 then grades the whole list
		// in one go.
		book("Verbs", "run", "to move fast", "walk", "to move on foot");
		review();
		menu("列表式复习");
		click(row(list(R.id.pull_lisview), "run").findViewById(R.id.rf_localnotes_rvforgetbutton));
		Host.menu(6); // 评估完成
		dialog(R.id.rf_dialog_confirm);
		assertTrue(screen(), screen().contains("You reviewed 2 words"));
		finish(R.string.finish);
		String curve = curve(null);
		assertTrue(curve, curve.contains("遗忘率:50%")); // run forgotten, walk remembered
	}

	@Test
	public void aNotebookWithNotesDueIsATaskThatOpensItsReview() {
		NotebookTest.notebooks();
		reviewed("Verbs", "run");
		// One left swipe from the notebooks tab shows the tasks tab, where the notebook with a due
		// note is listed.
		Host.swipeLeft(Host.top().findViewById(R.id.pager));
		assertEquals(Localnotesreview.class, tap(R.id.rf_task_list_view, "Verbs").getClass());
		assertEquals("Left to review: 1 run", card());
	}

	@Test
	public void threeGradesWithSmartReviewOff() {
		book("Verbs", "run", "to move fast", "walk", "to move on foot", "swim", "to move in water");
		Host.menu(3);
		// Unticking the R.string.ai setting changes which menu items grade: 2, 3 and 4 instead of
		// 5 and 4.
		tap(R.id.rf_notes_browse_setting_list, Host.top().getString(R.string.ai));
		Host.menu(3);
		review();
		Host.menu(2); // 记得
		Host.menu(3); // 模糊
		// After two grades, swim is the last card.
		assertEquals("Left to review: 1 swim", card());
		Host.menu(4); // 忘记
		assertTrue(screen(), screen().contains("You reviewed 3 words"));
		finish(R.string.finish);
		String curve = curve(null);
		// One of three notes forgotten gives 33%.
		assertTrue(curve, curve.contains("遗忘率:33%"));
	}

	@Test
	public void anOwnNoteIsSpokenFromTheDictionaryThatHasTheWord() throws Exception {
		AtomicInteger heard = new AtomicInteger();
		// The listener adds up the bytes written to any AudioTrack.
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> heard.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(speaker);
		try {
			book("Fruit", "apple", "a red fruit");
			review(); // auto-play is on
			// The loop polls wall-clock time, sleeping 20 ms each round, for up to 10 s until any
			// audio has been written.
			for (long end = System.currentTimeMillis() + 10000; heard.get() == 0 && System.currentTimeMillis() < end;)
				Thread.sleep(20);
			assertTrue(heard.get() > 0);
		} finally {
			// Audio listeners are registered statically, so the listener is removed even when the
			// test fails.
			ShadowAudioTrack.removeAudioDataListener(speaker);
		}
	}

	@Test
	public void reviewEveryDueNotebookInOneGo() {
		NotebookTest.notebooks();
		reviewed("Verbs", "verbs");
		reviewed("Nouns", "nouns");
		Host.start(new Intent().setClass(Host.top(), PluginSearchActivity.class));
		// The review button of PluginSearchActivity reviews every due notebook in one session,
		// Verbs first.
		click(R.id.rf_notes_browse_review_button);
		assertEquals("Left to review: 2 verbs", card());
		Host.menu(5);
		assertEquals("Left to review: 1 nouns", card());
		Host.menu(5);
		assertTrue(screen(), screen().contains("You reviewed 2 words"));
	}

	@Test
	public void changeTheReviewSettingsDuringAReview() {
		book("Verbs", "run", "to move fast", "walk", "to move on foot", "swim", "to move in water");
		review();
		// Deleting the current note, run, leaves two notes, with walk next.
		menu("删除笔记");
		dialog(R.id.rf_dialog_confirm);
		assertEquals("Left to review: 2 walk", card());
		menu("列表式复习");
		assertTrue(screen(), screen().contains("swim") && screen().contains("评估完成"));
		menu("参数设置");
		// The review count setting is set to 1, and the list then reads "1 items".
		tap(R.id.rf_localnotes_set_listview, Host.top().getString(R.string.reviewcount1));
		((TextView) shown().findViewById(R.id.rf_setting_edittext)).setText("1");
		dialog(R.id.rf_dialog_confirm);
		assertTrue(screen(), screen().contains("1 items"));
		menu("参数设置"); // closed: the stored view, cards, with their grades
		Host.menu(5);
		assertEquals("Left to review: 1 swim", card());
	}

	@Test
	public void finishAReviewThenSyncAndShareIt() throws Exception {
		book("Verbs", "run", "to move fast");
		review();
		Host.menu(5);
		// The share goes through the finish dialog's R.string.shareweibo button.
		find(shown(), Host.top().getString(R.string.shareweibo)).performClick();
		Intent share = null;
		// The loop idles the looper and polls for a started activity every 20 ms, for up to 20 s.
		// share stays null if none starts, and the next line then throws.
		for (long end = System.currentTimeMillis() + 20000; share == null && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Thread.sleep(20);
		}
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("ann 刚在生词本里复习了1个笔记。", send.getStringExtra(Intent.EXTRA_TEXT));
		Host.back();
		Host.back();
		// After the review is synced, a refresh finds no updates. The refresh text serves as the
		// failure message.
		assertFalse(NotebookTest.refresh(), screen().contains("Updates found"));
	}

	@Test
	public void aRememberedNoteComesBackAfterItsLevelsIntervalAForgottenOneAfterTheFirst() throws Exception {
		book("Verbs", "run", "to move fast", "walk", "to move on foot");
		// Level 1 is set to 4 s, so the 4.5 s sleeps below make notes at that level due again.
		curve("4");
		review();
		Host.menu(5);
		Host.menu(5);
		finish(R.string.finish);
		Thread.sleep(4500);
		review(); // both at level 1, due after its 4 s
		assertEquals("Left to review: 2 run", card());
		Host.menu(5); // run up to level 2 (30 minutes)
		Host.menu(4); // walk back to level 1 (4 s)
		finish(R.string.finish);
		Thread.sleep(4500);
		review();
		assertEquals("Left to review: 1 walk", card());
		Host.back();
		String curve = curve(null);
		assertTrue(curve, curve.contains("遗忘率:25%")); // level 1: 1 forgotten of 4
	}
}
