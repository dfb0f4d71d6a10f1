/*
 * Checks the welcome screen and the account flow through AppTest's helpers, each test on a fresh
 * storage volume and a fresh server, so no account carries over between tests. Tests register or
 * log in through the welcome form, leave with Home's exit dialog and then launch again to see what
 * the next start shows. Whether the next launch shows the welcome screen or goes straight to Home
 * depends on the checkbox set in that exit dialog.
 */
package com.altavel.mwdao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.MainInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Start, log in, register, log in by itself, the store as a guest, search, exit, theme. */
public class StartupTest extends AppTest {

	/** Home's "exit", with or without logging out. */
	public static void exit(boolean logout) {
		// The dialog's checkbox decides what the next launch shows: checked logs out, so the
		// welcome screen appears again, and unchecked keeps the saved account, which then signs in
		// by itself.
		Host.menu(14);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((CheckBox) dialog.findViewById(R.id.rf_nocaution_check)).setChecked(logout);
		click(dialog.findViewById(R.id.rf_dialog_confirm));
	}

	static void login(String name, String password) {
		form(R.id.rf_frist_login_button, R.id.rf_username, R.id.rf_password, R.id.rf_userlogin_button, name, password);
	}

	@Test
	public void startShowsTheWelcomeAndHelp() {
		assertEquals(RemwordActivity.class, Host.launch(null).getClass());
		// 1 / 3 is the help pages' indicator, shown on the first of the three pages.
		assertTrue(screen(), screen().contains("1 / 3"));
	}

	@Test
	public void startWithoutStorageSaysSo() {
		// With every volume gone and storage marked removed before launch, the welcome screen
		// shows the NotWriteRead text.
		Host.unmount();
		Host.launch(null);
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.NotWriteRead)));
	}

	@Test
	public void logInWithTheRightPasswordOnly() {
		register("bob", "pw1");
		exit(true);
		Host.launch(null);
		// A wrong password keeps the welcome screen on top with the form still open, so only the
		// password is typed again.
		login("bob", "wrong");
		assertEquals(RemwordActivity.class, Host.top().getClass());
		type(R.id.rf_password, "pw1");
		click(R.id.rf_userlogin_button);
		assertEquals(MainInterface.class, Host.top().getClass());
	}

	@Test
	public void registerReachesHomeWithThreeTabs() {
		register("ann", "secret");
		assertEquals(MainInterface.class, Host.top().getClass());
		String s = screen();
		assertTrue(s, s.contains(Host.top().getString(R.string.maintitle1)));
		assertTrue(s, s.contains(Host.top().getString(R.string.maintitle3)));
	}

	@Test
	public void registerRefusesATakenName() {
		register("cat", "a");
		exit(true);
		// The second registration under a taken name stays on the welcome screen instead of
		// reaching Home.
		register("cat", "b");
		assertEquals(RemwordActivity.class, Host.top().getClass());
	}

	@Test
	public void aSavedAccountLogsInByItself() {
		register("dan", "pw");
		exit(false);
		Host.launch(null);
		assertEquals(MainInterface.class, Host.top().getClass());
	}

	@Test
	public void theHelpPagesLeadToTheStore() {
		Host.launch(null);
		View help = Host.top().findViewById(R.id.rf_local_explain);
		// Three swipes pass all three help pages; the first-page layout then shows and the page
		// indicator is gone.
		for (int i = 0; i < 3; i++)
			Host.swipeLeft(help);
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.rf_firstpage_liear).getVisibility());
		assertFalse(screen().contains("1 / 3"));
	}

	@Test
	public void searchFromTheWelcomeScreen() {
		Host.launch(null);
		pastHelp(R.id.search_src_text); // the action bar with the search box shows past the help pages
		type(R.id.search_src_text, "apple");
		Host.top().findViewById(R.id.search_src_text)
				.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		assertEquals(SearchActivity.class, Host.top().getClass());
		assertEquals("apple", Host.top().getIntent().getStringExtra("key"));
	}

	@Test
	public void exitAndLogOutShowsTheWelcomeNextTime() {
		register("eve", "pw");
		exit(true);
		// Exiting finishes every activity, so Host.follow removes each controller and the stack
		// ends empty.
		assertTrue(Host.stack.isEmpty());
		Host.launch(null);
		assertTrue(screen(), screen().contains("1 / 3"));
	}

	@Test
	public void switchTheTheme() {
		register("fay", "pw");
		RemwordApp app = (RemwordApp) Host.top().getApplication();
		assertTrue(app.isLight);
		// Menu item 7 turns the light theme off while Home stays on top.
		Host.menu(7);
		assertFalse(app.isLight);
		assertEquals(MainInterface.class, Host.top().getClass());
	}
}
