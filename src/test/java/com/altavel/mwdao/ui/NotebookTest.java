/*
 * Robolectric UI tests for notebooks and their notes. They cover creating, grouping, reordering
 * and deleting notebooks; writing, editing, moving, sharing and bookmarking notes; the review
 * curve; cloud sync; and words added from another app. The cloud is seeded by writing a BSON
 * document with a "list" of notebooks into the test server's cloud.bson, and sync results are read
 * back from that file. The helpers find list rows by the text in their subtree and click them
 * through the list's item listeners. dialog taps a button in the latest dialog, mode takes an item
 * of the action mode a long press opened, and page reads what the note WebView loaded.
 */
package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.StartupTest;
import com.altavel.mwdao.paint.Palette;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.tools.NotesEditor;

import java.io.File;
import java.nio.file.Files;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Notebooks and their notes, from the start through the notebooks tab. */
public class NotebookTest extends AppTest {

	/** Registers a user and opens the notebooks tab. */
	static void notebooks() {
		register("ann", "pw");
		// One left swipe on the pager moves from the first tab to the notebooks tab.
		Host.swipeLeft(Host.top().findViewById(R.id.pager));
	}

	/** Home's "new notebook": the name typed, then done. */
	static void create(String name) {
		// Menu 1 opens the create screen; it is confirmed by the action bar's done view.
		Host.menu(1);
		type(R.id.rf_noteshop_name, name);
		click(done());
	}

	static View done() {
		// The done button is the Sherlock action bar's custom view, found by the id
		// rf_user_send_commentview.
		return ((SherlockActivity) Host.top()).getSupportActionBar().getCustomView()
				.findViewById(R.id.rf_user_send_commentview);
	}

	/** A notebook with the notes given (title, text, ...), open. */
	static void book(String name, String... notes) {
		notebooks();
		create(name);
		tap(R.id.rf_notes_list_view, name);
		// notes holds pairs of title and text; an odd count makes notes[i + 1] run past the end.
		for (int i = 0; i < notes.length; i += 2)
			write(notes[i], notes[i + 1]);
	}

	/** NotesBrowse's "add note": a title and a text, then done. */
	static void write(String title, String text) {
		Host.menu(2);
		type(R.id.rf_createnotetitle, title);
		type(R.id.rf_createnotecontent, text);
		click(done());
	}

	static ListView list(int id) {
		return Host.top().findViewById(id);
	}

	/** The first view of this class in v. */
	static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first: the view itself, then each child in order. The first match in child order
		// wins, and find runs twice on the child that holds it.
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), cls) != null)
				return find(((ViewGroup) v).getChildAt(i), cls);
		return null;
	}

	static View shown() {
		// Takes the latest dialog whether or not it is still showing.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** The row of the list that shows text. */
	static View row(ListView l, String text) {
		// Only the rows laid out now are children, so a row scrolled out of view is not found and
		// the error carries the screen dump.
		for (int i = 0; i < l.getChildCount(); i++)
			if (shows(l.getChildAt(i), text))
				return l.getChildAt(i);
		throw new AssertionError(text + " not in " + screen());
	}

	static boolean shows(View v, String text) {
		// Matches on a substring in any TextView of the subtree, so "run" also matches a row
		// showing "running".
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static Activity tap(ListView l, String text) {
		int p = l.getPositionForView(row(l, text));
		// The position doubles as the row id passed to the item listener.
		l.performItemClick(row(l, text), p, p);
		return Host.settle();
	}

	static Activity tap(int list, String text) {
		return tap(list(list), text);
	}

	static Activity press(int list, String text) {
		ListView l = list(list);
		int p = l.getPositionForView(row(l, text));
		// Calls the list's long-click listener directly, which opens that screen's action mode.
		l.getOnItemLongClickListener().onItemLongClick(l, row(l, text), p, p);
		return Host.settle();
	}

	/** Taps the button of the dialog on show. */
	static Activity dialog(int button) {
		return click(shown().findViewById(button));
	}

	/** Taps the item of the action mode that a long press opened (mMode of owner). */
	static Activity mode(Object owner, int id) {
		((ActionMode) ReflectionHelpers.getField(owner, "mMode")).getMenu().performIdentifierAction(id, 0);
		return Host.settle();
	}

	/** The device's back key (NotesBrowse steps back from a note to the list on it). */
	static void backKey() {
		// onKeyDown is called on the activity itself, so only its own back handling runs.
		Host.top().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle();
	}

	/** The page that the note view shows. */
	static String page() {
		// The WebView sits inside the activity's HTML5WebView field; the page is the last loaded
		// URL plus the data of the last loadDataWithBaseURL, or "" if there was none.
		WebView w = ((HTML5WebView) ReflectionHelpers.getField(Host.top(), "webview")).webView;
		return shadowOf(w).getLastLoadedUrl() + " " + (shadowOf(w).getLastLoadDataWithBaseURL() == null ? ""
				: shadowOf(w).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void notebooksFromTheCloudKeepTheirGroupAndTheTabFiltersByIt() throws Exception {
		BasicBSONList cloud = new BasicBSONList(); // the maker's cloud holds ann's Verbs in her group 动词
		cloud.add(new BasicBSONObject("id", "ann/b1").append("name", "Verbs").append("group", "动词").append("notes", new BasicBSONList()));
		// cloud.bson is what the sync reads and writes as the cloud, keyed by "list".
		Files.write(new File(server.getRoot(), "cloud.bson").toPath(), BSON.encode(new BasicBSONObject("list", cloud)));
		notebooks();
		// The refresh pulls Verbs with its group before Nouns is made locally in the default
		// group.
		refresh();
		create("Nouns");
		// The Notes label opens the group filter; afterwards the label shows the chosen group, so
		// tapping 动词 reopens it.
		DictionaryTest.tap("Notes");
		DictionaryTest.tap("动词");
		assertTrue(screen(), screen().contains("Verbs") && !screen().contains("Nouns"));
		DictionaryTest.tap("动词");
		DictionaryTest.tap("默认分组");
		assertTrue(screen(), !screen().contains("Verbs") && screen().contains("Nouns"));
		DictionaryTest.tap("默认分组");
		DictionaryTest.tap("动词");
		press(R.id.rf_notes_list_view, "Verbs"); // deleted, it does not come back from the cloud
		// The action mode belongs to the tab object in the notes field, and item 1 deletes once
		// the dialog is confirmed.
		mode(ReflectionHelpers.getField(Host.top(), "notes"), 1);
		dialog(R.id.rf_dialog_confirm);
		// Java runs refresh() before screen() is called, so the check sees the screen after the
		// refresh.
		assertFalse(refresh(), screen().contains("Verbs"));
	}

	@Test
	public void createANotebookOnceByName() {
		notebooks();
		create("Verbs");
		assertEquals(MainInterface.class, Host.top().getClass());
		// A second notebook with the same name stays on the create screen with the createrepeat
		// message, and going back shows Verbs once.
		create("Verbs");
		assertEquals(LocalnoteCreate.class, Host.top().getClass());
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.createrepeat)));
		Host.back();
		assertTrue(screen(), screen().contains("Verbs"));
	}

	@Test
	public void reorderAndDeleteNotebooks() {
		notebooks();
		create("Old");
		create("New");
		assertTrue(screen(), screen().indexOf("Old") < screen().indexOf("New"));
		press(R.id.rf_notes_list_view, "New");
		// Item 2 moves the pressed notebook up; item 1 deletes it after the confirm.
		mode(ReflectionHelpers.getField(Host.top(), "notes"), 2);
		assertTrue(screen(), screen().indexOf("New") < screen().indexOf("Old"));
		press(R.id.rf_notes_list_view, "Old");
		mode(ReflectionHelpers.getField(Host.top(), "notes"), 1);
		dialog(R.id.rf_dialog_confirm);
		assertFalse(screen(), screen().contains("Old"));
		assertTrue(screen(), screen().contains("New"));
	}

	@Test
	public void writeNotesAndBrowseThem() {
		book("Verbs", "run", "to move fast", "walk", "to move on foot");
		assertTrue(screen(), screen().contains("run") && screen().contains("walk"));
		// A title already in the notebook is refused with the bookexist message.
		write("run", "again");
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.bookexist)));
		Host.back();
		tap(R.id.rf_notes_browse_list, "walk");
		assertTrue(page(), page().contains("to move on foot"));
	}

	@Test
	public void drawAGraffitiIntoANote() throws Exception {
		book("Verbs");
		Host.menu(2);
		// From the new-note screen the graffiti button opens Palette.
		click(R.id.rf_graffiti);
		assertEquals(Palette.class, Host.top().getClass());
		View paint = Host.top().findViewById(R.id.rf_paint_view);
		long t = SystemClock.uptimeMillis();
		// A down, move and up at 20,20, then 120,90, then 150,100, with event times 50 and 90 ms
		// apart, draw one stroke.
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 90, 0));
		paint.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 150, 100, 0));
		// Menu 4 takes the drawing back to the new note, which is saved with it as an image.
		Host.menu(4);
		assertEquals(CreateNewNotes.class, Host.top().getClass());
		type(R.id.rf_createnotetitle, "sketch");
		click(done());
		tap(R.id.rf_notes_browse_list, "sketch");
		assertTrue(page(), page().contains("<img src="));
	}

	@Test
	public void editANote() {
		book("Verbs", "walk", "to move on foot");
		tap(R.id.rf_notes_browse_list, "walk");
		// Menu 328 asks to edit; after the confirm the editor opens with the note's text.
		Host.menu(328);
		dialog(R.id.rf_dialog_confirm);
		assertEquals(NotesEditor.class, Host.top().getClass());
		assertEquals("to move on foot", ((TextView) Host.top().findViewById(R.id.rf_localnotes_content)).getText()
				.toString().trim()); // the note's text, its name only in the title field
		type(R.id.rf_localnotes_title, "stroll");
		type(R.id.rf_localnotes_content, "to walk slowly");
		click(done());
		assertTrue(screen(), screen().contains("to walk slowly") && !screen().contains("to move on foot"));
		tap(R.id.rf_notes_browse_list, "stroll");
		assertTrue(page(), page().contains("to walk slowly"));
	}

	@Test
	public void forgetThenDeleteANote() {
		book("Verbs", "run", "to move fast", "walk", "to move on foot");
		tap(R.id.rf_notes_browse_list, "run");
		// Menu 7 deletes the shown note once confirmed; menu 6 then reports Success, and reopening
		// the notebook lists walk without run.
		Host.menu(7);
		dialog(R.id.rf_dialog_confirm);
		Host.menu(6);
		assertTrue(screen(), screen().contains("Success"));
		Host.back();
		tap(R.id.rf_notes_list_view, "Verbs");
		assertFalse(screen(), screen().contains("run"));
		assertTrue(screen(), screen().contains("walk"));
	}

	@Test
	public void moveTheNoteShownInAReviewGoesOnToTheNext() {
		book("Verbs", "run", "to move fast", "walk", "to move on foot");
		Host.back();
		create("Nouns");
		tap(R.id.rf_notes_list_view, "Verbs");
		// A review starts on run; moving the shown card to Nouns brings on the next card, walk.
		ReviewTest.review();
		ReviewTest.menu("转移到...");
		tap(find(shown(), ListView.class), "Nouns");
		dialog(R.id.rf_dialog_confirm);
		assertTrue(ReviewTest.card(), ReviewTest.card().endsWith(" walk"));
	}

	@Test
	public void moveANoteToAnotherNotebook() {
		book("Verbs", "run", "to move fast");
		Host.back();
		create("Nouns");
		tap(R.id.rf_notes_list_view, "Verbs");
		tap(R.id.rf_notes_browse_list, "run");
		// Menu 21 asks for a target notebook from the dialog's list; once confirmed, the note
		// leaves Verbs and shows in Nouns.
		Host.menu(21);
		tap(find(shown(), ListView.class), "Nouns");
		dialog(R.id.rf_dialog_confirm);
		Host.back();
		tap(R.id.rf_notes_list_view, "Verbs");
		assertFalse(screen(), screen().contains("run"));
		Host.back();
		tap(R.id.rf_notes_list_view, "Nouns");
		assertTrue(screen(), screen().contains("run"));
	}

	@Test
	public void shareOrEmailANote() {
		book("Verbs", "run", "to move fast");
		tap(R.id.rf_notes_browse_list, "run");
		// Items 8 and 20 each start a chooser whose wrapped intent is ACTION_SEND. Item 8 carries
		// the title and item 20 the text; getNextStartedActivity takes each chooser in turn.
		for (int id : new int[] { 8, 20 }) {
			Object sherlock = ReflectionHelpers.callInstanceMethod(Host.top(), "getSherlock");
			((com.actionbarsherlock.view.Menu) ReflectionHelpers.getField(sherlock, "mMenu")).performIdentifierAction(id, 0);
			Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertTrue(send.getExtras().toString(), send.getExtras().toString().contains(id == 8 ? "run" : "to move fast"));
		}
	}

	@Test
	public void bookmarkANote() {
		book("Verbs", "run", "to move fast", "walk", "to move on foot");
		tap(R.id.rf_notes_browse_list, "walk");
		// Menu 17 names a bookmark at the shown note, here walk.
		Host.menu(17);
		((TextView) find(shown(), android.widget.EditText.class)).setText("here");
		dialog(R.id.rf_dialog_confirm);
		backKey();
		// Opening run moves the reading position away, so the bookmark must carry its own
		// position.
		tap(R.id.rf_notes_browse_list, "run");
		backKey();
		// Menu 19 opens the bookmark list, and its row brings walk back.
		Host.menu(19);
		assertEquals(ListMark.class, Host.top().getClass());
		tap(R.id.rf_notes_browse_marklist, "here");
		assertEquals(NotesBrowse.class, Host.top().getClass());
		assertTrue(page(), page().contains("to move on foot"));
	}

	@Test
	public void repairAndRenameTheNotebook() {
		book("Verbs", "run", "to move fast");
		// Menu 3 opens the notebook settings: first the repair row with its confirm, then the
		// rename row.
		Host.menu(3);
		tap(R.id.rf_notes_browse_setting_list, Host.top().getString(R.string.modingtitle));
		dialog(R.id.rf_dialog_confirm);
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.modingfinish)));
		tap(R.id.rf_notes_browse_setting_list, Host.top().getString(R.string.modifynote));
		((TextView) shown().findViewById(R.id.rf_modify_notename)).setText("Actions");
		dialog(R.id.rf_dialog_confirm);
		Host.back();
		assertTrue(screen(), screen().contains("Actions"));
	}

	@Test
	public void setTheReviewCurve() {
		book("Verbs");
		Host.menu(3);
		tap(R.id.rf_notes_browse_setting_list, Host.top().getString(R.string.notememset));
		assertEquals(LocalnoteMemSet.class, Host.top().getClass());
		// The first level starts at 5.0 minutes; setting 10 makes it 10 seconds.
		assertTrue(screen(), screen().contains("5.0分钟"));
		tap(R.id.rf_localnote_memlist, "1级");
		((TextView) shown().findViewById(R.id.rf_pselectbox_num)).setText("10");
		dialog(R.id.rf_dialog_confirm);
		assertTrue(screen(), screen().contains("复习间隔:10秒钟"));
		int toasts = ShadowToast.shownToastCount();
		tap(R.id.rf_localnote_memlist, "1级");
		((TextView) shown().findViewById(R.id.rf_pselectbox_num)).setText("ten");
		dialog(R.id.rf_dialog_confirm);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(Host.top().getString(R.string.inputerror), ShadowToast.getTextOfLatestToast());
	}

	/** Home's refresh on the notebooks tab: the notebooks that differ from their cloud copy. */
	static String refresh() {
		// Menu 3 on home refreshes; the screen dump is returned so it can be an assertion's
		// message.
		Host.menu(3);
		return screen();
	}

	@Test
	public void syncKeepsEachNotebookWithItsOwnCloudCopyBothWays() throws Exception {
		BasicBSONList cloud = new BasicBSONList(), notes = new BasicBSONList(); // ann's other phone made Garden
		// Each cloud note holds dict_id, name and desc.
		notes.add(new BasicBSONObject("dict_id", "own").append("name", "rose").append("desc", "red"));
		notes.add(new BasicBSONObject("dict_id", "own").append("name", "tulip").append("desc", "yellow"));
		cloud.add(new BasicBSONObject("id", "ann/b1").append("name", "Garden").append("notes", notes));
		File server = new File(this.server.getRoot(), "cloud.bson");
		Files.write(server.toPath(), BSON.encode(new BasicBSONObject("list", cloud)));
		book("Errands", "milk", "two litres"); // made here before this phone's first sync
		Host.back();
		// The first refresh finds one notebook that differs, and the confirm syncs both ways; a
		// second refresh shows the notesupdata text.
		assertTrue(refresh(), screen().contains("Updates found for 1 notebooks"));
		dialog(R.id.rf_dialog_confirm);
		assertTrue(refresh(), screen().contains(Host.top().getString(R.string.notesupdata)));
		tap(R.id.rf_notes_list_view, "Garden");
		// Garden holds only its cloud notes; milk stays in Errands.
		assertTrue(screen(), screen().contains("rose") && !screen().contains("milk"));
		tap(R.id.rf_notes_browse_list, "tulip");
		Host.menu(7); // deleted here
		dialog(R.id.rf_dialog_confirm);
		Host.back();
		// The local deletion makes Garden differ again; once it is synced, no notebook differs.
		assertTrue(refresh(), screen().contains("Updates found for 1 notebooks"));
		dialog(R.id.rf_dialog_confirm);
		assertFalse(refresh(), screen().contains("Updates found"));
		// The server file then holds the local notebook's milk and Garden's rose, with tulip gone.
		String sent = BSON.decode(Files.readAllBytes(server.toPath())).toString();
		assertTrue(sent, sent.contains("name=milk,") && sent.contains("name=rose,") && !sent.contains("tulip"));
		tap(R.id.rf_notes_list_view, "Garden");
		assertTrue(screen(), screen().contains("rose") && !screen().contains("tulip"));
	}

	@Test
	public void aStoppedSyncSendsNothingAndResetBringsBackTheCloudCopy() throws Exception {
		book("Verbs", "run", "to move fast");
		RemwordApp app = (RemwordApp) Host.top().getApplication();
		for (int i = 0; i < 30; i++) // enough that the upload streams for seconds
			app.getBNData(RemwordApp.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" },
					new String[] { app.book_id, "note" + i, "x" }, null, null);
		Object sherlock = ReflectionHelpers.callInstanceMethod(Host.top(), "getSherlock");
		((com.actionbarsherlock.view.Menu) ReflectionHelpers.getField(sherlock, "mMenu")).performIdentifierAction(9, 0);
		View panel = Host.top().findViewById(R.id.rf_notesshowprogress);
		TextView text = Host.top().findViewById(R.id.rf_noteprogress_text);
		// Polls up to 500 times, each a main looper idle plus 20 ms of sleep, until the upload
		// text shows.
		for (int i = 0; i < 500 && !text.getText().toString().startsWith("Uploading review log"); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The text counts uploaded items against a total of 32.
		assertTrue(text.getText().toString(), text.getText().toString().matches("Uploading review log \\d+/32"));
		// The stop button hides the panel; the refresh still finds the notebook unsynced, so
		// nothing was sent.
		click(R.id.rf_noteprogress_button);
		assertEquals(View.GONE, panel.getVisibility());
		Host.back();
		assertTrue(refresh(), screen().contains("Updates found for 1 notebooks"));
		dialog(R.id.rf_dialog_confirm);
		tap(R.id.rf_notes_list_view, "Verbs");
		write("jump", "to move up");
		Host.menu(3);
		// resetnotedata1 replaces the local notebook with its cloud copy, so run is back and the
		// new jump is gone.
		tap(R.id.rf_notes_browse_setting_list, Host.top().getString(R.string.resetnotedata1));
		dialog(R.id.rf_dialog_confirm);
		Host.menu(3);
		assertTrue(screen(), screen().contains("run") && !screen().contains("jump"));
	}

	@Test
	public void signedOutAWordIsNotAddedButSignInIsAsked() {
		notebooks();
		create("Nouns");
		tap(R.id.rf_notes_list_view, "Nouns"); // the default notebook of the user who signs out
		Host.menu(3);
		// defaultnotess2 makes this notebook the default for words from other apps.
		tap(R.id.rf_notes_browse_setting_list, Host.top().getString(R.string.defaultnotess2));
		Host.back();
		// The app is left with the user signed out and then relaunched before the plugin starts.
		StartupTest.exit(true);
		Host.launch(null);
		// The extras give the dictionary id, word, meaning and voice of the word to add.
		Activity plugin = Host.start(new Intent(Host.top(), com.altavel.mwdao.main.AddNotePlugin.class)
				.putExtra("did", "sample").putExtra("name", "apple").putExtra("desc", "n. 苹果").putExtra("voice", 1));
		// Signed out, the plugin shows the logtip dialog instead of adding the word.
		assertTrue(screen(), shows(shown(), Host.top().getString(R.string.logtip)));
		dialog(R.id.rf_dialog_confirm);
		assertTrue(plugin.isFinishing()); // no blank screen left behind
	}

	@Test
	public void aWordFromAnotherAppGoesToTheDefaultNotebook() {
		notebooks();
		create("Nouns");
		create("Fruit");
		tap(R.id.rf_notes_list_view, "Fruit");
		Host.menu(3);
		tap(R.id.rf_notes_browse_setting_list, Host.top().getString(R.string.defaultnotess2));
		Host.back();
		// Signed in, the word is added to Fruit, the default notebook, and the addentrysuccess
		// message shows.
		Host.start(new Intent(Host.top(), com.altavel.mwdao.main.AddNotePlugin.class).putExtra("did", "sample")
				.putExtra("name", "apple").putExtra("desc", "n. 苹果").putExtra("voice", 1));
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.addentrysuccess)));
		tap(R.id.rf_notes_list_view, "Fruit");
		assertTrue(screen(), screen().contains("apple"));
	}
}
