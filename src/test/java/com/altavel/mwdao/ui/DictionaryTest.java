/*
 * Robolectric UI tests that drive the app through Host, then read screen(), a text dump of what
 * shows, to check the dictionary library. The tests cover listing, importing zip data files into
 * groups, updates, deleting and reordering, pausing a download, browsing and searching entries,
 * settings, bookmarks, comments and extension packs. The helpers find a view by its text in the
 * popup, dialog or activity on top. tap and press reach list rows through the list's own item
 * listeners. data writes a zip into the test storage, and importFile and pick walk the file picker
 * down to it.
 */
package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.LookupTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.actionbarsherlock.view.ActionMode;

/** The installed dictionaries. */
public class DictionaryTest extends AppTest {

	/** The view showing text, in the dialog on top if one shows, else in the activity. */
	static View find(String text) {
		// The latest dialog may already be dismissed, so it is used only while isShowing; the same
		// holds for the popup.
		Dialog d = ShadowDialog.getLatestDialog();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A showing popup is searched first, then a showing dialog, then the top activity's decor
		// view; the first that holds the text wins.
		View v = w != null && w.isShowing() ? find(w.getContentView(), text) : null;
		v = v == null && d != null && d.isShowing() ? find(d.getWindow().getDecorView(), text) : v;
		return v != null ? v : find(Host.top().getWindow().getDecorView(), text);
	}

	/** Taps what shows text: a list's row, or the clickable view around it. */
	static Activity tap(String text) {
		return tap(text, true);
	}

	/** Taps, then waits (settle) or only lets the main thread run for a moment. */
	static Activity tap(String text, boolean settle) {
		View v = find(text);
		assertTrue(text + " not in\n" + screen(), v != null);
		// Climbs from the view to its first clickable ancestor. If a list is met on the way, the
		// row is clicked through performItemClick instead, so the list's item listener gets the
		// row's position and id.
		for (; !v.isClickable(); v = (View) v.getParent())
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> l = (AdapterView<?>) v.getParent();
				int p = l.getPositionForView(v);
				l.performItemClick(v, p, l.getItemIdAtPosition(p));
				// settle waits for the screen to come to rest; idle only gives the main thread 100
				// ms.
				return settle ? Host.settle() : idle();
			}
		v.performClick();
		return settle ? Host.settle() : idle();
	}

	static Activity idle() {
		// idleFor moves the paused main looper's clock on by 100 ms and runs the tasks due in that
		// time, without waiting for background threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return Host.top();
	}

	/** Long-presses a list's row that shows text. */
	static Activity press(String text) {
		View v = find(text);
		// Climbs to the row directly under the list. The list must be a ListView, because of the
		// cast below, and the position also serves as the row id.
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		ListView l = (ListView) v.getParent();
		int p = l.getPositionForView(v);
		l.getOnItemLongClickListener().onItemLongClick(l, v, p, p);
		return Host.settle();
	}

	/** Taps the long-press action bar's item (1 删除, 2 上移, 3 下移) of the library tab or the screen. */
	static Activity action(int id) {
		// On MainInterface the library is a tab kept in its lexicon field; on any other screen the
		// top activity owns the action mode itself.
		Object lexicon = Host.top() instanceof MainInterface ? ReflectionHelpers.getField(Host.top(), "lexicon") : Host.top();
		// The callback's onActionItemClicked is called directly with the open mode and its menu
		// item, so no action bar view is tapped.
		ActionMode m = ReflectionHelpers.getField(lexicon, "mMode");
		((ActionMode.Callback) ReflectionHelpers.getField(lexicon, "custommode")).onActionItemClicked(m,
				m.getMenu().findItem(id));
		return Host.settle();
	}

	/** A dictionary data file: zip of dicts.tsv {id, name, desc, publisher[, group]}, words.tsv, MP3s. */
	File data(String file, String head, String words, String... mp3s) throws Exception {
		// The file goes in the storage root. try-with-resources closes the zip, writing its
		// central directory, before the File is returned.
		File f = new File(storage.getRoot(), file);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry("dicts.tsv"));
			z.write(head.getBytes(StandardCharsets.UTF_8));
			// A null words leaves words.tsv out, as the extension packs (.yce) do; an empty string
			// still writes an empty words.tsv.
			if (words != null) {
				z.putNextEntry(new ZipEntry("words.tsv"));
				z.write(words.getBytes(StandardCharsets.UTF_8));
			}
			for (String m : mp3s) {
				// Each MP3 name gets its own entry, name plus ".mp3", holding the same four bytes.
				z.putNextEntry(new ZipEntry(m + ".mp3"));
				z.write(new byte[] { -1, -5, 0, 0 });
			}
		}
		return f;
	}

	/** Home → 更多 → 资料导入 → the file, as a user picks it from "/". */
	static void importFile(File f) {
		Host.menu(11);
		pick(f);
	}

	/** Picks the file in SelectFile, from "/" down. */
	static void pick(File f) {
		// The path loses its leading "/" and is split into segments; "/a/b/x.ycd" gives "a", "b",
		// "x.ycd". At each level the adapter's File items are matched by name and the first match
		// is clicked. If nothing matches, nothing is clicked for that segment.
		for (String seg : f.getPath().substring(1).split("/")) {
			ListView l = (ListView) Host.top().findViewById(R.id.rf_select_list_list);
			for (int i = 0; i < l.getAdapter().getCount(); i++)
				if (((File) l.getAdapter().getItem(i)).getName().equals(seg)) {
					l.performItemClick(null, i, i);
					break;
				}
		}
		// One settle after the last segment lets the chosen file's import run to its end.
		Host.settle();
	}

	@Test
	public void theLibraryListsTheInstalledDictionaries() {
		register("ann", "pw");
		String s = screen();
		// Each library row dumps as name, publisher, entry count and read count: 40 entries, none
		// read yet.
		assertTrue(s, s.contains("常用英语单词（示例）\n  yuncore\n  40\n  0\n"));
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.rf_lexicon_prompt_adddict).getVisibility());
	}

	@Test
	public void importADataFileIntoAGroupAndFilterByIt() throws Exception {
		register("ann", "pw");
		// The head row fills id, name, description, publisher and group, here 动物. Each words row
		// is word, phonetic and meaning, and one MP3 comes with owl.
		File f = data("birds.ycd", "birds\t鸟类\t三种鸟\tann\t动物\n", "owl\t/aʊl/\t猫头鹰\nrobin\t/ˈrɒbɪn/\t知更鸟\nswan\t/swɒn/\t天鹅\n", "owl");
		importFile(f);
		// After the import the library shows only the new group, so the installed sample is hidden
		// until the filter changes.
		assertTrue(screen(), screen().contains("鸟类\n  ann\n  3\n") && screen().contains("数据已经成功导入"));
		tap("是");
		// The data file is removed once its import is done.
		assertFalse(f.exists());
		assertFalse(screen().contains("常用英语单词（示例）"));
		// The Dictionaries label opens the group filter. All shows every group, and the default
		// group leaves the imported group out.
		tap("Dictionaries");
		tap("All");
		assertTrue(screen(), screen().contains("常用英语单词（示例）") && screen().contains("鸟类"));
		tap("Dictionaries");
		tap("默认分组");
		assertTrue(screen(), screen().contains("默认分组") && !screen().contains("鸟类"));
	}

	/** An old copy of the sample dictionary: 3 of its 40 entries. */
	void oldSample() throws Exception {
		// With the id sample this import stands in for the installed sample, so the library shows
		// 3 entries instead of 40.
		importFile(data("old.ycd", "sample\t常用英语单词（示例）\t旧版\tyuncore\n",
				"apple\t/ˈæpəl/\t苹果\nbook\t/bʊk/\t书\ncat\t/kæt/\t猫\n"));
		// 否 declines the prompt that follows a successful import and stays on the library.
		tap("否");
	}

	@Test
	public void checkForUpdatesAndApplyThem() throws Exception {
		register("ann", "pw");
		oldSample();
		assertTrue(screen(), screen().contains("yuncore\n  3\n"));
		Host.menu(3);
		// The old copy counts as one update; once it is applied the count is back to 40, and a
		// second check finds none.
		assertTrue(screen(), screen().contains("Updates found for 1 dictionaries"));
		tap("OK");
		assertTrue(screen(), screen().contains("yuncore\n  40\n"));
		Host.menu(3);
		assertFalse(screen(), screen().contains("Updates found"));
	}

	@Test
	public void deleteAndReorder() throws Exception {
		register("ann", "pw");
		// With no group field the dictionary joins the default group, beside the sample.
		importFile(data("a.ycd", "birds\t鸟类\t三种鸟\tann\n", "owl\t/aʊl/\t猫头鹰\n"));
		tap("否");
		press("鸟类");
		// Item 2 moves the pressed row up, so 鸟类 ends above the sample.
		action(2);
		String s = screen();
		assertTrue(s, s.indexOf("鸟类") < s.indexOf("常用英语单词（示例）"));
		press("常用英语单词（示例）");
		// Item 1 deletes the pressed dictionary, and the library shows 操作成功.
		action(1);
		assertTrue(screen(), screen().contains("操作成功") && !screen().contains("常用英语单词（示例）"));
		// a dictionary a guest chose in the store is added at the next load (op 1043), without its data
		((RemwordApp) Host.top().getApplication()).DictList.add("sample");
		Host.menu(4);
		Host.back();
		assertTrue(screen(), screen().contains("常用英语单词（示例）\n  yuncore\n  0\n"));
	}

	@Test
	public void downloadPauseAndResume() throws Exception {
		register("ann", "pw");
		// An empty words.tsv installs the sample with no entries, so tapping it offers a download,
		// which OK starts.
		importFile(data("empty.ycd", "sample\t常用英语单词（示例）\t\tyuncore\n", ""));
		tap("否");
		tap("常用英语单词（示例）");
		// settle false lets the download run in the background rather than waiting for it to end.
		tap("OK", false);
		TextView status = (TextView) Host.top().findViewById(R.id.rf_dict_download_status);
		// Polls up to 100 times, each an idle of 100 ms plus 20 ms of real sleep, until the status
		// reads 正在下载.
		for (int i = 0; i < 100 && !status.getText().toString().startsWith("正在下载"); i++) {
			idle();
			Thread.sleep(20);
		}
		// Tapping a dictionary while it downloads asks whether to pause.
		tap("常用英语单词（示例）", false);
		assertTrue(screen(), screen().contains("Pause this download?"));
		tap("OK");
		String s = screen();
		// The publisher line's prefix is 10 characters (seven letters, a newline and two spaces);
		// the next dump line is the entry count.
		int n = Integer.parseInt(s.substring(s.indexOf("yuncore\n  ") + 10).split("\n")[0]);
		// A count above 0 and below 40 shows that the download stopped part of the way through.
		assertTrue(s, n > 0 && n < 40);
		Host.menu(3); // resumes it as an update
		tap("OK");
		assertTrue(screen(), screen().contains("yuncore\n  40\n"));
	}

	/** Taps the action view of the action bar's item id (e.g. DictEntrys' read-state filter). */
	static Activity actionView(int id) {
		// The action bar lives in the activity's Sherlock helper, reached by reflection; its mMenu
		// holds the items, and the item's action view is clicked.
		Object sherlock = ReflectionHelpers.callInstanceMethod(Host.top(), "getSherlock");
		com.actionbarsherlock.view.Menu m = ReflectionHelpers.getField(sherlock, "mMenu");
		m.findItem(id).getActionView().performClick();
		return Host.settle();
	}

	/** Register, then open the sample dictionary's entries, in order rather than by its directory. */
	static void openSample() {
		register("ann", "pw");
		tap("常用英语单词（示例）");
		assertEquals(DictEntrys.class, Host.top().getClass());
		// The state layout opens the choice of browse order; 顺序浏览 lists entries in dictionary
		// order instead of by the directory.
		click(R.id.rf_entry_state_layout);
		tap("顺序浏览");
	}

	@Test
	public void browseTheDirectoryDownToTheEntries() {
		register("ann", "pw");
		tap("常用英语单词（示例）");
		// The first level lists parts of speech with their descriptions and no entries yet.
		assertTrue(screen(), screen().contains("名词\n  人和事物的名称") && screen().contains("形容词") && !screen().contains("apple"));
		tap("名词");
		tap("动物");
		assertTrue(screen(), screen().contains("cat") && screen().contains("dog") && !screen().contains("apple"));
		tap("dog");
		assertTrue(screen(), screen().contains("title: dog"));
	}

	@Test
	public void browseInOrderReadEntriesAndFilterByReadState() {
		openSample();
		assertTrue(screen(), screen().indexOf("apple") < screen().indexOf("book"));
		click(R.id.rf_entry_state_layout);
		tap("逆序浏览");
		// In reverse order river comes before flower.
		assertTrue(screen(), screen().indexOf("river") < screen().indexOf("flower"));
		tap("river");
		assertEquals(BookItemDetail.class, Host.top().getClass());
		// Opening river and moving on to flower makes two entries learned today.
		Host.menu(3); // 下一条
		assertTrue(screen(), screen().contains("title: flower") && screen().contains("Learned today: 2"));
		Host.back();
		// Item 13's action view opens the read-state filter.
		actionView(13);
		tap("已读词条");
		String s = screen();
		assertTrue(s, s.contains("river") && s.contains("flower") && !s.contains("coffee"));
		actionView(13);
		tap("未读词条");
		s = screen();
		assertTrue(s, !s.contains("river") && s.contains("coffee"));
	}

	@Test
	public void searchInsideADictionary() {
		openSample();
		// The filter button shows the search field; "oo" keeps entries holding that substring,
		// such as book and school.
		click(R.id.rf_actionbar_filter_show);
		type(R.id.search_src_text, "oo");
		Host.settle();
		String s = screen();
		assertTrue(s, s.contains("book") && s.contains("school") && !s.contains("apple"));
		tap("school");
		assertEquals(BookItemDetail.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("title: school"));
	}

	@Test
	public void buildAShuffledOrder() {
		openSample();
		click(R.id.rf_entry_state_layout);
		tap("乱序浏览");
		tap("确定");
		String s = screen();
		assertTrue(s, s.contains("(乱序)"));
		int a = s.indexOf("\n  apple\n"), b = s.indexOf("\n  book\n"), c = s.indexOf("\n  cat\n");
		// Fails only if all three words show in dictionary order; a missing word gives -1 and
		// passes.
		assertFalse(s, a >= 0 && a < b && b < c); // not the dictionary's order
		// The first row follows "。\n  ", four characters, and runs to the next newline.
		String first = s.substring(s.indexOf("。\n  ") + 4).split("\n")[0];
		Host.back();
		// Reopening the dictionary must show the same shuffled first entry.
		tap("常用英语单词（示例）"); // the same order next time
		assertTrue(screen(), screen().contains("(乱序)\n") && screen().contains("。\n  " + first + "\n"));
	}

	@Test
	public void updateOneDictionarysContent() throws Exception {
		register("ann", "pw");
		oldSample();
		tap("常用英语单词（示例）");
		assertFalse(screen(), screen().contains("dog"));
		// Menu 12 updates this one dictionary from inside it, which brings dog in and the library
		// count back to 40.
		Host.menu(12);
		assertTrue(screen(), screen().contains("dog"));
		Host.back();
		assertTrue(screen(), screen().contains("yuncore\n  40\n"));
	}

	/** The check box on the settings row that shows text. */
	static boolean checked(String text) {
		View v = find(text);
		// Climbs to the row directly under the list, then reads that row's setting check box.
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		return ((CheckBox) v.findViewById(R.id.rf_setting_box)).isChecked();
	}

	@Test
	public void dictionarySettings() throws Exception {
		register("ann", "pw");
		// The group field is empty and a sixth field gives the expiry that the renew row shows
		// below.
		importFile(data("b.ycd", "birds\t鸟类\t三种鸟\tann\t\t2027-01-01\n", "owl\t/aʊl/\t猫头鹰\nrobin\t/ˈrɒbɪn/\t知更鸟\n"));
		tap("否");
		tap("鸟类");
		tap("owl");
		Host.back();
		Host.back();
		// Opening owl makes the read count 1 of 2.
		assertTrue(screen(), screen().contains("鸟类\n  ann\n  2\n  1\n"));
		tap("鸟类");
		Host.menu(3);
		assertFalse(checked("Hide learned entries"));
		tap("Hide learned entries");
		tap("学习计划");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rf_setnums_edit)).setText("1");
		tap("确定");
		// With 1 entry a day, 2 entries take 2 days.
		assertTrue(screen(), screen().contains("每天学习 1 个，共需要 2 天完成"));
		// 置为未读 marks every entry unread, which brings the read count back to 0 as checked below.
		tap("置为未读");
		tap("OK");
		Host.back();
		assertTrue(screen(), screen().contains("鸟类\n  ann\n  2\n  0\n"));
		tap("鸟类");
		Host.menu(3);
		// The hide option and the plan are still in force when the settings are opened again.
		assertTrue(checked("Hide learned entries"));
		assertTrue(screen(), screen().contains("每天学习 1 个，共需要 2 天完成"));
		tap("Renew (expires 2027-01-01)");
		assertEquals(UserDictBuy.class, Host.top().getClass());
		tap("Buy");
		assertTrue(screen(), screen().contains("toast: 该资料已下架")); // the core's answer: its store sells no 鸟类
	}

	@Test
	public void theDisplayTemplateOptionsAreKeptAndShapeTheEntryPage() {
		register("ann", "pw");
		tap("常用英语单词（示例）");
		Host.menu(3);
		// The phonetic option starts on; it is switched off and the meaning size is set to 大, and
		// both are kept after reopening.
		assertTrue(checked("显示音标"));
		tap("显示音标");
		tap("释义字号");
		tap("大");
		Host.back();
		tap("常用英语单词（示例）");
		Host.menu(3);
		assertFalse(checked("显示音标"));
		assertTrue(screen(), screen().contains("释义字号\n  大"));
		Host.back();
		Host.menu(2);
		LookupTest.search("cat");
		// The lookup page then drops the phonetic and sets a large font.
		assertTrue(LookupTest.page(), !LookupTest.page().contains("/kˈat/") && LookupTest.page().contains("font-size:large"));
	}

	@Test
	public void syncTheReadingLog() {
		openSample();
		// Menu 6 syncs the reading log, and OK confirms it.
		Host.menu(6);
		tap("OK");
		assertTrue(screen(), screen().contains("toast: Success"));
	}

	@Test
	public void bookmarks() {
		openSample();
		tap("cat");
		Host.menu(3); // 下一条
		// After moving from cat to dog, menu 8 adds a manual bookmark; leaving then adds an
		// automatic one.
		Host.menu(8); // 加入书签
		tap("确定");
		assertTrue(screen(), screen().contains("书签添加成功"));
		Host.back(); // keeps the reading position too
		Host.menu(11);
		String s = screen();
		assertTrue(s, s.contains("dog\n  Added automatically") && s.contains("dog\n  Added manually"));
		// Pressing the manual bookmark and taking item 1 deletes only that bookmark.
		press("Added manually");
		action(1);
		s = screen();
		assertTrue(s, s.contains("dog\n  Added automatically") && !s.contains("Added manually"));
		tap("dog");
		assertEquals(BookItemDetail.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("title: dog"));
		Host.menu(2); // 上一条: the list it was opened from
		assertTrue(screen(), screen().contains("title: cat"));
	}

	@Test
	public void commentsOnAnEntry() {
		openSample();
		tap("cat");
		Host.menu(6); // 评论
		click(R.id.rf_user_send_commentview);
		click(R.id.rf_user_send_commentview);
		assertTrue(screen(), screen().contains("toast: 评论内容不能为空"));
		((RatingBar) Host.top().findViewById(R.id.comment_ratingbar)).setRating(3);
		type(R.id.rf_comment_content, "像只猫");
		click(R.id.rf_user_send_commentview);
		String s = screen();
		assertTrue(s, s.contains("1\n  ann\n") && s.contains("像只猫") && s.contains("There are1reviews"));
		Host.back();
		Host.menu(3); // 下一条: its own comments
		Host.menu(6);
		assertTrue(screen(), screen().contains("There are0reviews"));
	}

	@Test
	public void extensionPacks() throws Exception {
		register("ann", "pw");
		oldSample();
		tap("常用英语单词（示例）");
		Host.menu(2); // 更多 → 扩展包
		// The pronunciation pack lists an updatable size before any offline pack is imported.
		assertTrue(screen(), screen().contains("发音\n  可更新：122.86KB\n"));
		tap("离线包导入");
		pick(data("birds.yce", "birds\t鸟类\t\tann\n", null, "owl"));
		// A pack whose dicts.tsv names a different dictionary id is refused.
		assertTrue(screen(), screen().contains("toast: 该离线资源包不属于该资料"));
		tap("离线包导入");
		pick(data("sample.yce", "sample\t常用英语单词（示例）\t\tyuncore\n", null, "apple"));
		// A matching pack with apple's MP3 lowers the size still to fetch, and 下载全部 fetches the
		// rest.
		assertTrue(screen(), screen().contains("发音\n  可更新：120.10KB\n"));
		tap("下载全部");
		assertTrue(screen(), screen().contains("发音\n  暂无更新\n"));
	}
}
