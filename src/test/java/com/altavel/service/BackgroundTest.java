/*
 * Robolectric tests check the app's background work from outside: the query service that runs
 * while the app is left, the hourly review reminder and its notebook sync, the boot receiver, the
 * update download, the crash report and the DataBaseInit entry. The helpers read shared state from
 * the Robolectric application. app casts it, leave stops the top activity and returns the next
 * service started, text reads a notification's text by id, and started drains the started-service
 * intents until it finds one of a given class. Robolectric only records service starts, so the
 * tests build each service by hand from the recorded intent. The server and storage roots hold the
 * files the code under test reads and writes.
 */
package com.altavel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.DataBaseInit;
import com.altavel.mwdao.main.PluginSearchActivity;
import com.altavel.mwdao.ui.MainInterface;

import java.io.File;
import java.nio.file.Files;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Review reminders, the background notebook sync, the update download, the crash report, headless init, the query service. */
public class BackgroundTest extends AppTest {

	/**
	 * Every helper and test goes through this cast, which fails if the test application is not a
	 * RemwordApp.
	 */
	static RemwordApp app() {
		return (RemwordApp) RuntimeEnvironment.getApplication();
	}

	/** The user leaves the app (home key): the screen on top stops. */
	static Intent leave() {
		// The top of Host.stack is paused, then stopped, in the order the lifecycle needs. settle
		// then runs what the stop posted before the started-service queue is read, which gives
		// null if nothing was started.
		Host.stack.get(Host.stack.size() - 1).pause().stop();
		Host.settle();
		return shadowOf((Application) app()).getNextStartedService();
	}

	static CharSequence text(int id) {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(id);
		// Gives null when no notification with that id is posted, so tests can assert that one was
		// cancelled.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void queryServiceRunsOnlyWhileTheAppIsAway() {
		register("ann", "pw");
		Intent started = leave();
		assertEquals(RemwordService.class.getName(), started.getComponent().getClassName());
		// Leaving starts the service with op 4; the boot test expects op 2 instead.
		assertEquals(4, started.getIntExtra("op", 0));
		// Bringing the same activity back must stop the service, which shows up as the next
		// stopped-service intent.
		Host.stack.get(Host.stack.size() - 1).start().resume();
		assertEquals(RemwordService.class.getName(),
				shadowOf((Application) app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void reminderShowsTheNotesDueEveryHour() throws Exception {
		register("ann", "pw");
		// NOTEBOOKCREATE answers with the new notebook's id, and the two ADDCUSTOMZINE calls add
		// the notes that later count as due.
		String book = app().getBNData(RemwordApp.NOTEBOOKCREATE, new String[] { "name" }, new String[] { "words" },
				null, null).getString("id");
		for (String title : new String[] { "one", "two" })
			app().getBNData(RemwordApp.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" },
					new String[] { book, title, "x" }, null, null);
		// The service is built from the very intent that leave returned, then created and started
		// with flags 0 and start id 1.
		ServiceController<RemwordService> service = Robolectric.buildService(RemwordService.class, leave()).create()
				.startCommand(0, 1);
		// Right after the start no note is due, so the reminder shows nonotesreview.
		assertEquals(app().getString(R.string.nonotesreview), text(RemwordApp.NOTFIYNUM));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The reminder repeats exactly hourly; sending its PendingIntent by hand runs one round
		// without waiting.
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval);
		alarm.operation.send();
		Host.settle();
		// The needreview text's "[0]" is replaced with the count and a space, "2 " for the two
		// notes.
		assertEquals(app().getString(R.string.needreview).replace("[0]", "2 "), text(RemwordApp.NOTFIYNUM));
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(RemwordApp.NOTFIYNUM);
		assertNotNull(n.vibrate);
		assertEquals(PluginSearchActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Destroying the service cancels the reminder notification, so text gives null.
		service.destroy();
		assertNull(text(RemwordApp.NOTFIYNUM));
	}

	@Test
	public void theReminderSyncsChangedNotebooksOnlyWhenAutoSyncIsOn() throws Exception {
		register("ann", "pw");
		String book = app().getBNData(RemwordApp.NOTEBOOKCREATE, new String[] { "name" }, new String[] { "words" },
				null, null).getString("id");
		app().getBNData(RemwordApp.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" },
				new String[] { book, "one", "x" }, null, null);
		// Only the alarm's PendingIntent is kept, so it can be sent twice, before and after the
		// setting changes.
		Robolectric.buildService(RemwordService.class, leave()).create().startCommand(0, 1);
		PendingIntent alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().operation;
		File cloud = new File(server.getRoot(), "cloud.bson");
		alarm.send();
		Host.settle();
		// (the welcome screen's store keeps its own rows in the same table)
		assertFalse(cloud.exists() && new String(Files.readAllBytes(cloud.toPath())).contains("one"));
		// SET_SYSTEM_SETTING takes keys and int values in parallel arrays; auto_syncbook 1 turns
		// sync on for the next alarm.
		app().getBNData(RemwordApp.SET_SYSTEM_SETTING, null, null, new String[] { "auto_syncbook" }, new int[] { 1 });
		alarm.send();
		Host.settle();
		assertTrue(new String(Files.readAllBytes(cloud.toPath())).contains("one"));
	}

	@Test
	public void bootStartsTheReminderUnlessTurnedOff() throws Exception {
		Host.launch(null); // the app has run once, then the device restarts
		Host.shutdown();
		Host.settle(); // its own start of the service on being left has run
		// Clearing the queue drops the starts made on leaving, so the next started service is the
		// boot receiver's.
		shadowOf((Application) app()).clearStartedServices();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Each receiver the package manager lists for BOOT_COMPLETED is built through its
		// no-argument constructor and given the intent directly.
		for (ResolveInfo r : app().getPackageManager().queryBroadcastReceivers(boot, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(app(), boot);
		Intent started = shadowOf((Application) app()).getNextStartedService();
		assertEquals(2, started.getIntExtra("op", 0));
		// With autostartup false committed before the service starts, the service stops itself and
		// posts no reminder.
		app().editor.putBoolean("autostartup", false).commit();
		ServiceController<RemwordService> service = Robolectric.buildService(RemwordService.class, started).create()
				.startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertNull(text(RemwordApp.NOTFIYNUM));
	}
	/** The intent of the next service of this class that the app started. */
	static Intent started(Class<?> service) {
		// Each call consumes intents from the queue, skipping other classes, so a later call sees
		// only later starts; an empty queue ends in an AssertionError.
		for (Intent i; (i = shadowOf((Application) app()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(service.getName()))
				return i;
		throw new AssertionError("the app started no " + service.getName());
	}

	@Test
	public void updateDownloadsAndOffersToInstall() throws Exception {
		File core = new File(storage.getRoot(), "altavel4/core"), apk = new File(core, "files/update.apk");
		// version.bson offers ver 2 and points the download at update.apk, served over HTTP by the
		// local test server.
		Files.write(new File(server.getRoot(), "version.bson").toPath(), BSON.encode(new BasicBSONObject("ver", 2).append("vname", "4.1")
				.append("download", "http://localhost:8089/altavel/file/update.apk"))); // fetched over HTTP
		register("ann", "pw"); // the welcome screen's update check: the file is not there yet (404)
		Robolectric.buildService(AutoUpdateService.class, started(AutoUpdateService.class)).create().startCommand(0, 1);
		Host.settle();
		// The 404 ends in the failedversion toast.
		assertEquals(app().getString(R.string.failedversion), ShadowToast.getTextOfLatestToast());
		assertNull(text(RemwordApp.APKNUM)); // no progress left in the status bar

		// Once the apk exists, Home's check through menu 5 starts a second AutoUpdateService, and
		// this download succeeds.
		apk.getParentFile().mkdirs();
		Files.write(apk.toPath(), "new version".getBytes());
		Host.menu(5); // Home's update check
		ServiceController<AutoUpdateService> update = Robolectric.buildService(AutoUpdateService.class,
				started(AutoUpdateService.class)).create().startCommand(0, 1);
		Host.settle();
		assertEquals(app().getString(R.string.apkdownloadok), text(RemwordApp.APKNUM));
		// The finished notification's content intent holds the package-archive MIME type and a
		// data path to the downloaded bytes.
		Intent install = shadowOf(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(RemwordApp.APKNUM).contentIntent).getSavedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("new version", new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		Files.delete(apk.toPath()); // offered again while the service still runs, the file now gone
		// Start id 2 on the same controller repeats the download; with the file gone, the APKNUM
		// notification is removed.
		update.startCommand(0, 2);
		Host.settle();
		assertNull(text(RemwordApp.APKNUM)); // the failed download is not offered to install
	}

	@Test
	public void crashSendsTheReportAndCloses() throws Exception {
		register("ann", "pw");
		// The exception escapes a plain thread and reaches the uncaught-exception handler; join
		// makes sure it has run before settle.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		t.start();
		t.join();
		Host.settle();
		// The handler kills its own process, which ShadowProcess records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// reports.bson keeps a list; the first report has opt "1021", the exception message in
		// error, and the user name and the top activity's class in detail.
		BasicBSONObject r = (BasicBSONObject) ((BasicBSONList) ((BasicBSONObject) BSON.decode(Files.readAllBytes(
				new File(server.getRoot(), "reports.bson").toPath()))).get("list")).get(0);
		assertEquals("1021", r.getString("opt"));
		assertTrue(r.getString("error"), r.getString("error").contains("boom"));
		assertTrue(r.getString("detail"), r.getString("detail").contains("ann") && r.getString("detail").contains(
				MainInterface.class.getName()));
	}

	@Test
	public void dataBaseInitStartsTheCoreFromOutside() {
		register("ann", "pw");
		Host.shutdown();
		Host.settle(); // the save on being left has run
		// The save on shutdown runs before stopDatabase, after which BaseCheckConnect reports the
		// core down.
		app().stopDatabase();
		assertFalse(app().BaseCheckConnect());
		// Host.start gives null for DataBaseInit, and the core is connected afterward.
		assertNull(Host.start(new Intent().setClassName(app(), DataBaseInit.class.getName())));
		assertTrue(app().BaseCheckConnect());
		// With NormalExit false, a start carrying the extra ok 0 sets it back to true in
		// SystemSetting.
		app().editor.putBoolean("NormalExit", false).commit();
		assertNull(Host.start(new Intent().setClassName(app(), DataBaseInit.class.getName()).putExtra("ok", 0)));
		assertTrue(app().SystemSetting.getBoolean("NormalExit", false));
	}
}
