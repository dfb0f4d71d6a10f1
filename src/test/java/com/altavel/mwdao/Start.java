package com.altavel.mwdao;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.altavel.mwdao.main.RemwordActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the program as Android would (README: "Start the program"): the launcher's intent to
 * RemwordActivity on a device whose storage is target/device (or -Dstart.dir), with the app's
 * preferences kept there between starts as a device keeps them. -Dstart.register=name:password
 * or -Dstart.login=name:password types them into the welcome screen's form, reached as a user
 * reaches it, and sends it; when a saved account has signed in by itself, it says so, and when it
 * could not (its password no longer holds), it starts the app again, as a user would. Then,
 * with -Dstart.open=<activity class>, it opens that screen as the app or another app would.
 * Extras come as -Dstart.extras / -Dstart.openExtras="name=value,..." (numbers as ints,
 * true/false as booleans). It prints the screen on top and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	File device = new File(System.getProperty("start.dir", "target/device")).getAbsoluteFile();
	File saved = new File(device, "preferences.properties");

	@Test
	public void start() throws Exception {
		Host.mount(device);
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SystemSetting",
				Context.MODE_PRIVATE);
		load(prefs);
		Activity a = Host.launch(extras(System.getProperty("start.extras")));
		String register = System.getProperty("start.register"), login = System.getProperty("start.login");
		if ((register != null || login != null) && a instanceof RemwordActivity && a.findViewById(R.id.rf_alreadylogin_text) != null) {
			System.out.println(Host.texts(a) + "The saved account " + prefs.getString("username", "")
					+ " could not sign in by itself: the app is started again, as a user would.");
			a = Host.launch(extras(System.getProperty("start.extras")));
		}
		if ((register != null || login != null) && !(a instanceof RemwordActivity))
			System.out.println("The saved account " + prefs.getString("username", "") + " signed in by itself already: -D"
					+ (register != null ? "start.register" : "start.login") + " is not used.");
		else if (register != null)
			a = form(R.id.rf_frist_reguser_button, R.id.rf_e_username, R.id.rf_e_password, R.id.rf_userreger_button,
					register);
		else if (login != null)
			a = form(R.id.rf_frist_login_button, R.id.rf_username, R.id.rf_password, R.id.rf_userlogin_button, login);
		String open = System.getProperty("start.open");
		if (open != null && open.length() > 0) {
			Intent i = extras(System.getProperty("start.openExtras"));
			i.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), open));
			a = Host.start(i);
		}
		System.out.println(Host.texts(a));
		Host.screenshot(a, new File("target/start.png"));
		save(prefs);
	}

	@After
	public void stop() {
		Host.shutdown();
	}

	static Activity form(int page, int name, int password, int send, String user) {
		String[] np = user.split(":", 2);
		return AppTest.form(page, name, password, send, np[0], np.length > 1 ? np[1] : "");
	}

	void load(SharedPreferences prefs) throws Exception {
		if (!saved.exists())
			return;
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(saved)) {
			p.load(in);
		}
		SharedPreferences.Editor e = prefs.edit();
		for (String k : p.stringPropertyNames()) {
			String v = p.getProperty(k), value = v.substring(2);
			switch (v.charAt(0)) {
			case 'b': e.putBoolean(k, Boolean.parseBoolean(value)); break;
			case 'i': e.putInt(k, Integer.parseInt(value)); break;
			case 'l': e.putLong(k, Long.parseLong(value)); break;
			case 'f': e.putFloat(k, Float.parseFloat(value)); break;
			default: e.putString(k, value);
			}
		}
		e.commit();
	}

	void save(SharedPreferences prefs) throws Exception {
		Properties p = new Properties();
		for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
			Object v = e.getValue();
			char type = v instanceof Boolean ? 'b' : v instanceof Integer ? 'i' : v instanceof Long ? 'l'
					: v instanceof Float ? 'f' : 's';
			p.setProperty(e.getKey(), type + ":" + v);
		}
		try (FileOutputStream out = new FileOutputStream(saved)) {
			p.store(out, "the app's preferences, kept between starts");
		}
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
