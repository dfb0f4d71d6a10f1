/*
 * Settings tests register, open system settings through Home's menu item 4, and find rows by the
 * "id" value in each adapter item's Map. They check results through toasts, the latest dialog,
 * files under the data folder "altavel4" in the temporary storage, and the app's own fields. Files
 * in the server folder either set what the server answers, such as version.bson, or record what it
 * received, such as feedback.bson. Some tests restart the app with Host.launch to check what
 * survives a restart.
 */
package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** System settings, search lists, the data folder, repairs, VIP, about, feedback, updates. */
public class SettingsTest extends AppTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers and opens Home → More → system settings. */
	static void settings() {
		register("sam", "pw");
		Host.menu(4);
	}

	/** The settings row with this id, made as the list shows it. */
	static View row(int id) {
		// Items that are not Maps are skipped. A missing id fails the test with AssertionError
		// instead of returning null.
		ListView l = (ListView) Host.top().findViewById(R.id.rf_system_setting_list);
		ListAdapter a = l.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (a.getItem(i) instanceof Map && Integer.valueOf(id).equals(((Map<?, ?>) a.getItem(i)).get("id")))
				return a.getView(i, null, l);
		throw new AssertionError("no row " + id);
	}

	/** Taps the settings row with this id. */
	static void tap(int id) {
		ListView l = (ListView) Host.top().findViewById(R.id.rf_system_setting_list);
		View v = row(id);
		// The fresh row view is passed with position and id 0, whatever the row's place in the
		// list.
		l.performItemClick(v, 0, 0);
		Host.settle();
	}

	static boolean checked(int id) {
		return ((CheckBox) row(id).findViewById(R.id.rf_setting_box)).isChecked();
	}

	/** The confirm button of the dialog on top. */
	static View confirm() {
		// This is the latest dialog created, not necessarily one that is still showing.
		return ShadowDialog.getLatestDialog().findViewById(R.id.rf_dialog_confirm);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	File data() {
		return new File(storage.getRoot(), "altavel4");
	}

	@Test
	public void settingsAreKeptLocallyAndByTheCore() {
		settings();
		assertTrue(checked(10));
		assertTrue(checked(3));
		tap(10); // auto-play: SET_SYSTEM_SETTING
		tap(3); // automatic update: a local preference
		Host.back();
		Host.menu(4);
		assertFalse(checked(10));
		assertFalse(checked(3));
		// After the tap, the core's system setting holds auto_play as 0.
		assertEquals(0, ((RemwordApp) app()).GetSystemSetting().getInt("auto_play"));
	}

	@Test
	public void aDictionaryLeftOutOfTheSearchStaysOut() {
		settings();
		// Row 420 opens the list of dictionaries used for search. Unticking the first one must
		// still hold after leaving and reopening.
		tap(420);
		ListView l = (ListView) Host.top().findViewById(R.id.setting_dict_search_list);
		CheckBox box = (CheckBox) l.getChildAt(0).findViewById(R.id.artist_box);
		assertTrue(box.isChecked());
		click(box);
		Host.back();
		tap(420);
		l = (ListView) Host.top().findViewById(R.id.setting_dict_search_list);
		assertFalse(((CheckBox) l.getChildAt(0).findViewById(R.id.artist_box)).isChecked());
	}

	@Test
	public void pickANewDataFolderAndRestartThereSignedIn() throws Exception {
		File to = storage.newFolder("moved");
		settings();
		tap(16);
		// Row 16 picks the new data folder. Confirming moves the data and closes every activity,
		// so Host's stack is empty.
		DictionaryTest.pick(to);
		click(R.id.rf_user_send_commentview);
		click(confirm());
		assertTrue(Host.stack.isEmpty());
		Host.launch(null);
		assertEquals(to.getPath(), ((RemwordApp) app()).path);
		// After relaunch the app's path is the new folder, and the core folder was created there.
		assertTrue(new File(to, "core").isDirectory());
		assertEquals(MainInterface.class, Host.top().getClass()); // the server still knows the saved account
	}

	@Test
	public void setSysPathMovesTheDataAndKeepsTheAccount() {
		register("sam", "pw");
		Host.start(new Intent(app(), SetSysPath.class));
		ListView l = (ListView) Host.top().findViewById(R.id.rf_sdlistpath);
		// Item 1 of the storage list is chosen, and a folder named "moved" is created under it.
		l.performItemClick(null, 1, 1);
		type(R.id.rf_setpath_name, "moved");
		click(R.id.rf_setpath_button);
		click(confirm());
		// The old data folder no longer exists after the move.
		assertFalse(data().exists());
		assertTrue(new File(storage.getRoot(), "moved/core").isDirectory());
		Host.launch(null);
		assertEquals(MainInterface.class, Host.top().getClass());
		assertEquals(new File(storage.getRoot(), "moved").getPath(), ((RemwordApp) app()).path);
	}

	@Test
	public void resetANotebookBringsBackItsCloudCopyUnlessCancelled() throws Exception {
		NotebookTest.book("Verbs", "run", "to move fast");
		RemwordApp app = (RemwordApp) Host.top().getApplication();
		String verbs = app.book_id;
		for (int i = 0; i < 30; i++) // enough that the reset streams for seconds
			app.getBNData(RemwordApp.ADDCUSTOMZINE, new String[] { "book_id", "title", "content" },
					new String[] { app.book_id, "note" + i, "x" }, null, null);
		Host.back();
		NotebookTest.refresh();
		click(confirm()); // the notebook goes to the cloud
		NotebookTest.tap(R.id.rf_notes_list_view, "Verbs");
		NotebookTest.write("jump", "to move up");
		Host.back();
		NotebookTest.create("Nouns");
		NotebookTest.tap(R.id.rf_notes_list_view, "Nouns"); // the last notebook opened is another one
		Host.back();
		Host.menu(4);
		// The first pass cancels the reset while it streams. The second lets it finish and checks
		// the success toast.
		for (boolean cancel : new boolean[] { true, false }) {
			tap(21);
			NotebookTest.tap(NotebookTest.find(NotebookTest.shown(), ListView.class), "Verbs");
			click(confirm());
			if (cancel) {
				confirm().performClick();
				// && binds tighter than ||, so the loop runs at least 10 times. After that it
				// stops as soon as upnotesocket is set, and by 500 rounds at most.
				for (int i = 0; i < 500 && ReflectionHelpers.getField(Host.top(), "upnotesocket") == null || i < 10; i++) {
					ShadowLooper.idleMainLooper(); // until the reset streams
					Thread.sleep(20);
				}
				// Cancelling the progress dialog stops the reset part-way.
				ShadowDialog.getLatestDialog().cancel();
				Host.settle();
			} else {
				click(confirm());
				assertEquals(app().getString(R.string.resetsucess), toast());
			}
			// "ok" is 1 when the local note "jump" was still found after the cancelled reset, and
			// 0 once a full reset has replaced the notebook with its cloud copy.
			assertEquals(cancel ? 1 : 0, app.getBNData(RemwordApp.GET_BOOK_NOTE_DATA, new String[] { "book_id", "item_id" },
					new String[] { verbs, "jump" }, null, null).getInt("ok")); // the local note kept, or gone
		}
	}

	@Test
	public void repairingTheFontNeedsRoot() {
		settings();
		// Row 9 repairs the font. Confirming only shows the toast that root is needed.
		tap(9);
		click(confirm());
		assertEquals(app().getString(R.string.repairgarbledroot), toast());
	}

	@Test
	public void clearTheImageCacheOfAFreshStart() throws Exception {
		settings();
		File png = new File(data(), "cache/x.png");
		Files.write(png.toPath(), new byte[] { 1 });
		// Row 100 clears the cache. A file under cache is gone afterwards.
		tap(100);
		assertFalse(png.exists());
		assertEquals("缓存数据已清除", toast());
	}

	@Test
	public void repairBringsBackAMissingDictionary() {
		settings();
		File words = new File(data(), "core/dict/sample/words.tsv");
		// Row 102 repairs the install and restores the deleted dictionary file.
		assertTrue(words.delete());
		tap(102);
		assertTrue(words.isFile());
		assertEquals(app().getString(R.string.modingfinish), toast());
	}

	@Test
	public void aPurchaseStaysUnpaid() {
		settings();
		ListView l = (ListView) Host.top().findViewById(R.id.rf_system_setting_list);
		// Row 0 of the settings list is built and clicked directly, and it opens UpdateVip.
		click(l.getAdapter().getView(0, null, l));
		assertEquals(UpdateVip.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("1G 永久空间") && screen().contains("VIP 一个月"));
		ListView packs = (ListView) Host.top().findViewById(R.id.rf_buy_permanent_list);
		packs.performItemClick(null, 0, 0);
		type(R.id.rf_updateemailaddress, "sam@example.org");
		click(R.id.rf_user_send_commentview);
		click(confirm());
		Host.back();
		Host.back();
		Host.menu(4);
		// After the purchase flow, settings still show 50M of permanent space and the offer to buy
		// more.
		assertTrue(screen(), screen().contains("永久空间：50M") && screen().contains("点击购买空间"));
	}

	@Test
	public void aboutShowsTheVersionAndSharesTheLink() {
		register("sam", "pw");
		Host.menu(13);
		assertTrue(screen(), screen().contains("当前版本：4.0"));
		Host.top().findViewById(R.id.rf_about_share).performClick();
		// The about screen's share starts an SMS intent whose body holds the share link.
		Intent sms = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body").contains(RemwordApp.shareUrl));
	}

	@Test
	public void feedbackIsSentToTheCore() throws Exception {
		register("sam", "pw");
		Host.menu(13);
		click(R.id.rf_about_feedback);
		assertEquals(FeedbackAbout.class, Host.top().getClass());
		// Sending with no text only shows the R.string.inputcontent toast. After typing, the text
		// reaches the server's feedback.bson.
		click(R.id.rf_user_send_commentview);
		assertEquals(app().getString(R.string.inputcontent), toast());
		type(R.id.rf_feedback_content, "more words please");
		click(R.id.rf_user_send_commentview);
		assertEquals(app().getString(R.string.correction2), toast());
		assertTrue(new String(Files.readAllBytes(new File(server.getRoot(), "feedback.bson").toPath()),
				StandardCharsets.UTF_8).contains("more words please"));
	}

	@Test
	public void anUpdateWithAnotherSignatureIsRefused() throws Exception {
		new File(data(), "core/files").mkdirs();
		// The downloaded APK holds plain text. version.bson announces ver 2 with the name 4.1 and
		// a download URL.
		Files.write(new File(data(), "core/files/new.apk").toPath(), "not a package".getBytes());
		Files.write(new File(server.getRoot(), "version.bson").toPath(), BSON.encode(new BasicBSONObject("ver", 2)
				.append("vname", "4.1").append("download", "http://127.0.0.1:8089/altavel/file/new.apk")));
		Host.launch(null);
		pastHelp(R.id.rf_frist_login_button); // the welcome screen checks past the help pages
		assertTrue(screen(), screen().contains("4.1"));
		click(confirm());
		// The update is refused, no temp.apk is left behind, and the welcome screen stays on top.
		assertEquals(app().getString(R.string.failedversion), toast());
		assertFalse(new File(data(), "temp/temp.apk").exists());
		assertEquals(RemwordActivity.class, Host.top().getClass());
	}

	@Test
	public void theOldCompanionIsOfferedForRemoval() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.altavel.mwdao.engspec";
		// The companion package is installed in the shadow package manager before the app starts.
		shadowOf(app().getPackageManager()).installPackage(p);
		register("sam", "pw");
		Host.menu(5);
		// Menu item 5 checks for updates and reports that the app is current. After 3 s of looper
		// time, it offers to remove the installed companion.
		assertEquals(app().getString(R.string.lastestversion), toast());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(screen(), screen().contains(app().getString(R.string.unistallengspec)));
		confirm().performClick();
		Intent delete = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.altavel.mwdao.engspec", delete.getDataString());
	}
}
