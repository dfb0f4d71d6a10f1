package com.altavel.mwdao;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A job's test: a device with a fresh, empty storage volume, the maker's server a fresh one, and the app started on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder(), server = new TemporaryFolder();

	@Before
	public void mount() {
		Host.mount(storage.getRoot());
		System.setProperty("yuncore.cloud", server.getRoot().getPath());
	}

	@After
	public void shutdown() {
		Host.shutdown();
	}

	protected static Activity click(View v) {
		v.performClick();
		return Host.settle();
	}

	protected static Activity click(int id) {
		return click(onScreen(id));
	}

	protected static void type(int id, String text) {
		((EditText) onScreen(id)).setText(text);
	}

	/** The view with this id on the screen on top; fails unless the user can see it. */
	protected static View onScreen(int id) {
		View v = Host.top().findViewById(id);
		if (v == null || !v.isShown())
			throw new AssertionError("not on screen: " + Host.top().getResources().getResourceEntryName(id) + "\n"
					+ screen());
		return v;
	}

	/** Swipes past the welcome screen's help pages, as a user does, until the view with this id shows. */
	protected static void pastHelp(int id) {
		for (int i = 0; i < 3 && !Host.top().findViewById(id).isShown(); i++)
			Host.swipeLeft(Host.top().findViewById(R.id.rf_local_explain));
	}

	/** Opens the welcome screen's form with the bar's button (past the help pages), fills it in and sends it. */
	protected static Activity form(int button, int name, int password, int send, String user, String pass) {
		pastHelp(button);
		click(button);
		type(name, user);
		type(password, pass);
		return click(send);
	}

	/** Starts the app and registers a new user: Home opens. */
	protected static void register(String name, String password) {
		Host.launch(null);
		form(R.id.rf_frist_reguser_button, R.id.rf_e_username, R.id.rf_e_password, R.id.rf_userreger_button, name,
				password);
	}

	/** The visible view in v that shows text. */
	protected static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null)
				return f;
		}
		return null;
	}

	protected static String screen() {
		return Host.texts(Host.top());
	}
}
