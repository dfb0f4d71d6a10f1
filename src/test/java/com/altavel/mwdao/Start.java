package com.altavel.mwdao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as Android would (README: "Start the program"): the launcher's intent to
 * RemwordActivity on a device whose storage is target/device (or -Dstart.dir). Then, with
 * -Dstart.open=<activity class>, it opens that screen as the app or another app would. Extras
 * for either come as -Dstart.extras / -Dstart.openExtras="name=value,..." (numbers as ints,
 * true/false as booleans). It prints the screen on top and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.mount(new File(System.getProperty("start.dir", "target/device")).getAbsoluteFile());
		Activity a = Host.launch(extras(System.getProperty("start.extras")));
		String open = System.getProperty("start.open");
		if (open != null && open.length() > 0) {
			Intent i = extras(System.getProperty("start.openExtras"));
			i.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), open));
			a = Host.start(i);
		}
		System.out.println(Host.texts(a));
		Host.screenshot(a, new File("target/start.png"));
	}

	@After
	public void stop() {
		Host.shutdown();
	}

	static Intent extras(String list) {
		Intent i = new Intent();
		if (list == null || list.isEmpty())
			return i;
		for (String pair : list.split(",")) {
			String[] kv = pair.split("=", 2);
			String v = kv.length > 1 ? kv[1] : "";
			if (v.matches("-?\\d+"))
				i.putExtra(kv[0], Integer.parseInt(v));
			else if (v.equals("true") || v.equals("false"))
				i.putExtra(kv[0], Boolean.parseBoolean(v));
			else
				i.putExtra(kv[0], v);
		}
		return i;
	}
}
