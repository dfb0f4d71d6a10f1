/*
 * Tests of the offline packs screen drive the app through Host's menus, clicks and settles, then
 * check each tab's list by reading its rows back as flattened text. Helpers build pack ZIPs in the
 * temporary storage, walk the file picker down to them, and press buttons on the topmost dialog
 * that is still showing. Every test first goes through open or partlyHere, because list and
 * actionItem cast Host.top() to OfflineResources and fail if another screen is on top. Tab numbers
 * are 0 for dictionaries, 1 for voices and 2 for pictures throughout.
 */
package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The offline packs (dictionaries, voices, pictures): from the cloud, from files, their state. */
public class OfflinePacksTest extends AppTest {

	/** Registers and opens the offline packs from Home's menu, on tab i. */
	private static OfflineResources open(int tab) {
		// Home's menu item 6 opens the packs screen, and it is only reachable after registering.
		register("ann", "pw");
		Host.menu(6);
		// The indicator's children are the tab headers in order, so the tab index picks the header
		// to click.
		click(((ViewGroup) Host.top().findViewById(R.id.indicator)).getChildAt(tab));
		return (OfflineResources) Host.top();
	}

	/**
	 * Tab 0 maps to DictsFragment, 1 to VicesFragment, and any other value falls through to
	 * ImagesFragment.
	 */
	private static ListView list(int tab) {
		OfflineResources a = (OfflineResources) Host.top();
		return tab == 0 ? a.DictsFragment.listview : tab == 1 ? a.VicesFragment.listview : a.ImagesFragment.listview;
	}

	/** The texts of each row of the tab's list. */
	private static List<String> rows(int tab) {
		List<String> l = new ArrayList<>();
		ListView v = list(tab);
		// Only the rows the ListView has laid out as children are read, not every adapter item.
		// Each row's visible texts are joined with spaces and runs of whitespace collapse to one,
		// so a two-line row reads as "My words Total: 40".
		for (int i = 0; i < v.getChildCount(); i++)
			l.add(texts(v.getChildAt(i), new StringBuilder()).toString().replaceAll("\\s+", " ").trim());
		return l;
	}

	/**
	 * The walk is depth-first. Only the TextView's own visibility is checked, so texts inside a
	 * hidden ViewGroup are still collected.
	 */
	private static StringBuilder texts(View v, StringBuilder s) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			s.append(((TextView) v).getText()).append(' ');
		// The instanceof test sits in the loop condition, so the loop runs zero times for a leaf
		// view.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			texts(((ViewGroup) v).getChildAt(i), s);
		return s;
	}

	private static void tap(ListView l, int row, long wait) {
		// The row number serves as the view index, the position and the id. The wait is handed to
		// Host.settle; callers pass 30000 where a remote list or a details page has to load.
		l.performItemClick(l.getChildAt(row), row, row);
		Host.settle(wait);
	}

	/** The dialog on top. */
	private static Dialog shown() {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		// The shown list can still hold dialogs that were dismissed, so it is searched from newest
		// to oldest for one that is still showing.
		for (int i = l.size() - 1; i >= 0; i--)
			if (l.get(i).isShowing())
				return l.get(i);
		// With no dialog showing, dialog() and texts(shown()...) throw a NullPointerException.
		return null;
	}

	private static View dialog(int button) {
		return shown().findViewById(button);
	}

	/** The cloud's offline dictionary, added from the remote list through its details page. */
	private static void addCloudDictionary() {
		Host.menu(1);
		// The first row of the remote list is the sample dictionary that the assertions expect.
		tap((ListView) Host.top().findViewById(R.id.rf_voice_download_list), 0, 30000);
		click(R.id.rf_dict_download);
		click(dialog(R.id.rf_dialog_confirm));
	}

	/** A pack file: a ZIP of "pack.tsv" (id, name) and sample files. */
	private File pack(String file, String id, String name, String... files) throws IOException {
		File f = new File(storage.getRoot(), file);
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			// "pack.tsv" is written first and holds a single line, id TAB name, followed by a
			// newline.
			z.putNextEntry(new ZipEntry("pack.tsv"));
			z.write((id + "\t" + name + "\n").getBytes(StandardCharsets.UTF_8));
			for (String s : files) {
				z.putNextEntry(new ZipEntry(s));
				// Each sample file is copied under its own name, read from a path relative to the
				// working directory.
				z.write(Files.readAllBytes(new File("stubs/data/yuncore/sample", s).toPath()));
			}
		}
		// The ZIP is returned only after try-with-resources has closed it, so the central
		// directory is already written.
		return f;
	}

	/** "Import files", then the file picked in SelectFile from "/" down; its result goes back. */
	private static void importFile(File f) {
		Host.menu(2);
		Activity select = Host.top();
		List<File> path = new ArrayList<>();
		// The path runs from the top-most folder below the filesystem root down to f, for example
		// /tmp/x/mine.ycq gives [/tmp, /tmp/x, /tmp/x/mine.ycq]. The root itself is skipped
		// because the loop stops at it.
		for (File p = f; p.getParentFile() != null; p = p.getParentFile())
			path.add(0, p);
		for (File p : path) {
			ListView l = (ListView) select.findViewById(R.id.rf_select_list_list);
			int i = 0;
			// This is a linear search over the adapter. If the picker does not list p, getItem
			// eventually fails on an index past the end.
			while (!l.getAdapter().getItem(i).equals(p))
				i++;
			// Each click opens the next folder, and the last click picks the file itself.
			l.performItemClick(null, i, i);
		}
		Host.settle(); // the picker's result goes back to the packs
	}

	@Test
	public void pauseAndResumeAVoicePackDownload() {
		open(1);
		Host.menu(1);
		tap((ListView) Host.top().findViewById(R.id.rf_voice_download_list), 0, 30000);
		dialog(R.id.rf_dialog_confirm).performClick();
		// The loop polls up to 200 times at 50 ms each, until the packs screen is back on top and
		// a voice row reports that it is downloading.
		for (int i = 0; i < 200 && !(Host.top() instanceof OfflineResources && rows(1).toString().contains("正在下载...")); i++)
			Host.settle(50);
		tap(list(1), 0, 50);
		assertTrue(texts(shown().getWindow().getDecorView(), new StringBuilder()).toString().contains("是否暂停下载？"));
		click(dialog(R.id.rf_dialog_confirm));
		// Going back and reopening tab 1 makes the rows be read again from a fresh screen.
		Host.back();
		Host.menu(6);
		click(((ViewGroup) Host.top().findViewById(R.id.indicator)).getChildAt(1));
		String paused = rows(1).get(0);
		// A paused row must show that it has some progress, not 0.00％.
		assertTrue(paused, paused.contains("已经暂停") && !paused.contains(" 0.00％"));
		// Tapping the paused row and confirming resumes it. The row then reports the finished
		// pack, with 40 entries and no updates.
		tap(list(1), 0, 100);
		click(dialog(R.id.rf_dialog_confirm));
		assertEquals("[常用英语单词（示例） 语音包 Total: 40 Updates: 0]", rows(1).toString());
	}

	@Test
	public void moveAndDeleteOfflineDictionaries() throws Exception {
		open(0);
		importFile(pack("mine.ycq", "omine", "My words", "words.tsv"));
		click(dialog(R.id.rf_dialog_cancel)); // keep the file
		addCloudDictionary();
		// The imported dictionary is listed first and the cloud one second, and each counts 40
		// entries.
		assertEquals("[My words Total: 40, 常用英语单词（示例） Total: 40]", rows(0).toString());
		ListView l = list(0);
		// A long press on row 1 starts the action mode, and item 2 moves that row up.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(1), 1, 1);
		actionItem(2);
		assertTrue(rows(0).toString(), rows(0).get(0).startsWith("常用英语单词"));
		// The new first row, the cloud dictionary, is then long-pressed and deleted with item 1.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
		actionItem(1);
		assertEquals("[My words Total: 40]", rows(0).toString());
	}

	/** Taps the long press's action item with this id (1 delete, 2 up, 3 down). */
	private static void actionItem(int id) {
		// mMode is read by reflection and holds the action mode started by the long press. It is
		// null if no long press came first.
		Object mode = ReflectionHelpers.getField(((OfflineResources) Host.top()).DictsFragment, "mMode");
		((com.actionbarsherlock.view.ActionMode) mode).getMenu().performIdentifierAction(id, 0);
		Host.settle();
	}

	@Test
	public void addADictionaryFromTheCloudDownloadsIt() {
		open(0);
		addCloudDictionary();
		// The details page closes after the download, so the packs screen is on top again.
		assertEquals(OfflineResources.class, Host.top().getClass());
		assertEquals("[常用英语单词（示例） Total: 40]", rows(0).toString());
	}

	@Test
	public void importAPicturePackFile() throws Exception {
		open(2);
		File f = pack("pics.ycp", "pmine", "My pictures", "apple.png", "cat.png");
		importFile(f);
		// After import, the dialog asks whether to delete the picked file. Confirming it removes
		// the file, and the pack shows its two pictures.
		assertTrue(texts(shown().getWindow().getDecorView(), new StringBuilder()).toString().contains("是否需要删除"));
		click(dialog(R.id.rf_dialog_confirm));
		assertFalse(f.exists());
		assertEquals("[My pictures Total: 2 Updates: 0]", rows(2).toString());
	}

	@Test
	public void aFileThatIsNoPackSaysSo() throws Exception {
		open(1);
		// A file with no ZIP inside is reported as "not a pack" on the voices tab. On the
		// dictionaries tab, the same kind of file is reported as not belonging to the dictionary.
		File f = new File(storage.getRoot(), "notes.ycm"), g = new File(storage.getRoot(), "notes.ycq");
		Files.write(f.toPath(), "no pack".getBytes(StandardCharsets.UTF_8));
		importFile(f);
		assertEquals("不是资源包", ShadowToast.getTextOfLatestToast());
		Files.write(g.toPath(), "no pack".getBytes(StandardCharsets.UTF_8));
		click(((ViewGroup) Host.top().findViewById(R.id.indicator)).getChildAt(0));
		importFile(g);
		assertEquals("该资源包不属于该词典", ShadowToast.getTextOfLatestToast());
	}

	/** The cloud's dictionary with only its entries here (imported), showing its sub-packs. */
	private void partlyHere() throws IOException {
		open(0);
		// The id "osample" is the one the cloud dictionary matches. Cancelling the dialog keeps
		// the file, and tapping row 0 opens the dictionary's sub-packs.
		importFile(pack("words.ycq", "osample", "Sample", "words.tsv"));
		click(dialog(R.id.rf_dialog_cancel));
		tap(list(0), 0, 30000);
	}

	@Test
	public void importAResourcePackIntoTheShownDictionary() throws Exception {
		partlyHere();
		// Row 1 is the pictures sub-pack, still showing what is left to fetch.
		assertTrue(rows(0).toString(), rows(0).get(1).startsWith("图片 尚有："));
		// A pack whose id is "omine" is refused for this dictionary. The five-picture pack with id
		// "osample" is accepted, and pictures then report a file size.
		importFile(pack("other.yce", "omine", "Other", "cat.mp3"));
		assertEquals("该资源包不属于该词典", ShadowToast.getTextOfLatestToast());
		importFile(pack("pics.yce", "osample", "Pictures", "apple.png", "cat.png", "dog.png", "flower.png", "house.png"));
		click(dialog(R.id.rf_dialog_cancel));
		tap(list(0), 0, 30000);
		assertTrue(rows(0).toString(), rows(0).get(1).startsWith("图片 文件大小："));
	}

	@Test
	public void takeOneDictionaryFullyOffline() throws Exception {
		partlyHere();
		// There are three rows: the dictionary, then the pictures (row 1) and the audio (row 2)
		// sub-packs.
		assertEquals(3, rows(0).size());
		tap(list(0), 1, 50); // 图片
		dialog(R.id.rf_dialog_confirm).performClick();
		Host.menu(3); // asked while the pictures download; when they end, the dictionaries are listed again
		click(dialog(R.id.rf_dialog_confirm));
		// No dialog is left showing after the confirm.
		assertEquals(null, shown());
		assertEquals("[Sample 已经暂停 1.32％]", rows(0).toString()); // nothing started
		tap(list(0), 0, 30000);
		assertTrue(rows(0).toString(), rows(0).get(2).startsWith("音频 尚有："));
		Host.menu(3);
		click(dialog(R.id.rf_dialog_confirm));
		assertEquals("[Sample Total: 40]", rows(0).toString());
		assertTrue(screen(), screen().contains("Download\n") && !screen().contains("Download all")); // the list's menu again
	}
}
