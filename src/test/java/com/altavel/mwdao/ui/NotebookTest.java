package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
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
import com.altavel.mwdao.paint.Palette;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.tools.NotesEditor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** J41-J55: notebooks and their notes, from the start through the notebooks tab. */
public class NotebookTest extends AppTest {

	/** Registers a user and opens the notebooks tab. */
	static void notebooks() {
		Host.launch(null);
		click(R.id.rf_frist_reguser_button);
		type(R.id.rf_e_username, "ann");
		type(R.id.rf_e_password, "pw");
		click(R.id.rf_userreger_button);
		Host.swipeLeft(Host.top().findViewById(R.id.pager));
	}

	/** Home's "new notebook": the name typed, then done. */
	static void create(String name) {
		Host.menu(1);
		type(R.id.rf_noteshop_name, name);
		click(done());
	}

	static View done() {
		return ((SherlockActivity) Host.top()).getSupportActionBar().getCustomView()
				.findViewById(R.id.rf_user_send_commentview);
	}

	/** A notebook with the notes given (title, text, ...), open. */
	static void book(String name, String... notes) {
		notebooks();
		create(name);
		tap(R.id.rf_notes_list_view, name);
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

	/** The row of the list that shows text. */
	static int row(int list, String text) {
		ListView l = Host.top().findViewById(list);
		for (int i = 0; i < l.getChildCount(); i++)
			if (shows(l.getChildAt(i), text))
				return l.getFirstVisiblePosition() + i;
		throw new AssertionError(text + " not in " + screen());
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	static Activity tap(int list, String text) {
		ListView l = Host.top().findViewById(list);
		int p = row(list, text);
		l.performItemClick(l.getChildAt(p - l.getFirstVisiblePosition()), p, p);
		return Host.settle();
	}

	static Activity press(int list, String text) {
		ListView l = Host.top().findViewById(list);
		int p = row(list, text);
		AdapterView.OnItemLongClickListener c = l.getOnItemLongClickListener();
		c.onItemLongClick(l, l.getChildAt(p - l.getFirstVisiblePosition()), p, p);
		return Host.settle();
	}

	/** Taps the button of the dialog on show. */
	static Activity dialog(int button) {
		return click(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(button));
	}

	/** Taps the item of the action mode that a long press opened (mMode of owner). */
	static Activity mode(Object owner, int id) {
		((ActionMode) ReflectionHelpers.getField(owner, "mMode")).getMenu().performIdentifierAction(id, 0);
		return Host.settle();
	}

	/** The page that the note view shows. */
	static String page() {
		WebView w = ((HTML5WebView) ReflectionHelpers.getField(Host.top(), "webview")).webView;
		return shadowOf(w).getLastLoadedUrl() + " " + (shadowOf(w).getLastLoadDataWithBaseURL() == null ? ""
				: shadowOf(w).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void J41_J42_createANotebookOnceByName() {
		notebooks();
		create("Verbs");
		assertEquals(MainInterface.class, Host.top().getClass());
		create("Verbs");
		assertEquals(LocalnoteCreate.class, Host.top().getClass());
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.createrepeat)));
		Host.back();
		assertTrue(screen(), screen().contains("Verbs"));
	}

	@Test
	public void J44_deleteANotebook() {
		notebooks();
		create("Old");
		create("New");
		press(R.id.rf_notes_list_view, "Old");
		mode(ReflectionHelpers.getField(Host.top(), "notes"), 1);
		dialog(R.id.rf_dialog_confirm);
		assertFalse(screen(), screen().contains("Old"));
		assertTrue(screen(), screen().contains("New"));
	}

	@Test
	public void J45_J46_writeNotesAndBrowseThem() {
		book("Verbs", "run", "to move fast", "walk", "to move on foot");
		assertTrue(screen(), screen().contains("run") && screen().contains("walk"));
		write("run", "again");
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.bookexist)));
		Host.back();
		tap(R.id.rf_notes_browse_list, "walk");
		assertTrue(page(), page().contains("to move on foot"));
	}
}
