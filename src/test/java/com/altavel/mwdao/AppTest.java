package com.altavel.mwdao;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A job's test: a device with a fresh, empty storage volume, and the app started on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void mount() {
		Host.mount(storage.getRoot());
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
		return click(Host.top().findViewById(id));
	}

	protected static void type(int id, String text) {
		((EditText) Host.top().findViewById(id)).setText(text);
	}

	protected static String screen() {
		return Host.texts(Host.top());
	}
}
