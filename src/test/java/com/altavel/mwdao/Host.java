package com.altavel.mwdao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altavel.mwdao.main.RemwordActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device and its launcher under Robolectric: a mounted storage volume, the launcher's
 * intent, the looper and the app's threads run until the screen settles, and the activities
 * that the app starts brought up in turn, as Android would.
 */
public class Host {
	public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	/** Mounts a fresh storage volume at dir, as the device's primary one. */
	public static void mount(File dir) {
		dir.mkdirs();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
				new StorageVolumeBuilder("primary", dir, "storage", Process.myUserHandle(), "mounted")
						.setIsPrimary(true).build());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Takes every storage volume away. */
	public static void unmount() {
		shadowOf((StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE))
				.resetStorageVolumeList();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
	}

	/** The launcher's MAIN/LAUNCHER intent to the app, with the extras given. */
	public static Activity launch(Intent extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), RemwordActivity.class);
		if (extras != null)
			intent.putExtras(extras);
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent()
					.getClassName());
			if (!stack.isEmpty() && !top().isFinishing())
				stack.get(stack.size() - 1).pause().stop();
			if (intent.getStringExtra("remword4.stacktrace") != null)
				System.err.println("crash report: " + intent.getStringExtra("remword4.stacktrace"));
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.add(c);
			c.setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return settle();
	}

	public static Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** Runs the main looper, with the clock, until the app's threads leave it idle for a while. */
	public static Activity settle() {
		return settle(30000);
	}

	public static Activity settle(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		int quiet = 0;
		while (quiet < 8 && System.currentTimeMillis() < end) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			busy |= follow() | working();
			frame();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				break;
			}
		}
		return stack.isEmpty() ? null : top();
	}

	/**
	 * Robolectric runs view animations by itself and then clears them without taking a removed
	 * view out of its parent's disappearing list, as a device's next frame would: this does it.
	 */
	private static void frame() {
		if (!stack.isEmpty())
			frame(top().getWindow().getDecorView());
	}

	private static void frame(View v) {
		if (!(v instanceof ViewGroup))
			return;
		List<View> gone = ReflectionHelpers.getField(v, "mDisappearingChildren");
		boolean ended = gone != null && !gone.isEmpty();
		for (int i = 0; ended && i < gone.size(); i++)
			ended = gone.get(i).getAnimation() == null;
		if (ended)
			((ViewGroup) v).clearDisappearingChildren();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			frame(((ViewGroup) v).getChildAt(i));
	}

	private static final Map<Thread, Long> waiting = new WeakHashMap<>();

	/** Whether the thread has waited, with no timeout, for over two seconds: it waits for good. */
	private static boolean parked(Thread t) {
		if (t.getState() != Thread.State.WAITING) {
			waiting.remove(t);
			return false;
		}
		Long since = waiting.putIfAbsent(t, System.currentTimeMillis());
		return since != null && System.currentTimeMillis() - since > 2000;
	}

	/** Whether a thread of the app (not of the core replacement) is still at work. */
	private static boolean working() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey() == Thread.currentThread() || parked(t.getKey()))
				continue;
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith("com.altavel."))
					return true;
				if (e.getClassName().startsWith("yuncore."))
					break;
			}
		}
		return false;
	}

	/** Brings up the activities the app started, and takes down the ones that finished. */
	private static boolean follow() {
		boolean changed = false;
		Application app = RuntimeEnvironment.getApplication();
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				if (i == stack.size() - 1 && i > 0) {
					try { // the result of an activity started for one
						shadowOf(stack.get(i - 1).get()).receiveResult(c.get().getIntent(),
								shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
					} catch (RuntimeException e) {
					}
					stack.get(i - 1).restart().resume();
				}
				c.pause().stop().destroy();
				stack.remove(i);
				changed = true;
			}
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getPackageName().equals(app.getPackageName())) {
			start(next);
			changed = true;
		}
		return changed;
	}

	/** Taps the action bar's (or its overflow's) menu item with this id on the activity on top. */
	public static Activity menu(int id) {
		Object sherlock = ReflectionHelpers.callInstanceMethod(top(), "getSherlock");
		com.actionbarsherlock.view.Menu m = ReflectionHelpers.getField(sherlock, "mMenu");
		m.performIdentifierAction(id, 0);
		return settle();
	}

	/** Swipes the finger from right to left across the view. */
	public static Activity swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f, x = v.getWidth() - 10f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 240, y, 0));
		return settle();
	}

	/** Presses the back key on the activity on top. */
	public static Activity back() {
		top().onBackPressed();
		return settle();
	}

	/** The texts that the screen shows: the action bar's title, views, the latest dialog and toast. */
	public static String texts(Activity a) {
		StringBuilder s = new StringBuilder();
		s.append("activity: ").append(a.getClass().getName()).append('\n');
		try {
			Object bar = a.getClass().getMethod("getSupportActionBar").invoke(a);
			if (bar != null)
				s.append("title: ").append(bar.getClass().getMethod("getTitle").invoke(bar)).append('\n');
		} catch (Exception e) {
			s.append("title: ").append(a.getTitle()).append('\n');
		}
		collect(a.getWindow().getDecorView(), s);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			s.append("dialog:\n");
			collect(d.getWindow().getDecorView(), s);
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return s.toString();
	}

	private static void collect(View v, StringBuilder s) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0 && v instanceof EditText)
				t = ((EditText) v).getHint();
			if (t != null && t.toString().trim().length() > 0)
				s.append("  ").append(t.toString().trim().replace('\n', ' ')).append('\n');
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), s);
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity a, File png) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Finishes every activity, as the system does when the process ends. */
	public static void shutdown() {
		for (int i = stack.size() - 1; i >= 0; i--)
			try {
				stack.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
			}
		stack.clear();
	}
}
