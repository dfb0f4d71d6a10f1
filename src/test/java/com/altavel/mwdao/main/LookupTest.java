/*
 * Drives the app's lookup features end to end under Robolectric: most tests register a fresh user,
 * reach the search screen from Home with a menu tap and check what SearchActivity's fragment
 * shows. The helpers read that fragment from the activity on top and read the page from what its
 * WebView's shadow last received, so assertions compare HTML or URLs rather than drawn pixels.
 * Other tests start activities from outside with intents resolved through the package manager, as
 * another app would, and check toasts, dialogs, window sizes and popup views. Each action is
 * followed by Host.settle, so the looper and the app's threads finish before anything is asserted.
 */
package com.altavel.mwdao.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.ui.MainInterface;
import com.altavel.mwdao.ui.StoreTest;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Look up words, suggestions, voice, entry actions, online results, corrections, plug-ins, pop-ups. */
public class LookupTest extends AppTest {

	/** A new user looks the word up from Home's search. */
	static void lookUp(String word) {
		// Registering comes first because it leaves Home on top, and the search screen is reached
		// from Home's menu.
		register("ann", "pw");
		Host.menu(2);
		search(word);
	}

	public static void search(String word) {
		// Typing alone only shows suggestions; the ENTER key-up event is what starts the lookup,
		// and settle then waits for its threads and for any activity it starts.
		type(R.id.search_src_text, word);
		Host.top().findViewById(R.id.search_src_text)
				.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Host.settle();
	}

	static SearchFragment tab() {
		// The cast throws ClassCastException unless a SearchActivity is on top, so callers must
		// have reached the search screen first.
		return ((SearchActivity) Host.top()).fragment;
	}

	static ShadowWebView web() {
		return shadowOf(tab().webView.webView);
	}

	/** The entry page shown: the HTML the core gave, or the URL loaded. */
	public static String page() {
		ShadowWebView.LoadDataWithBaseURL d = web().getLastLoadDataWithBaseURL();
		// A URL given to loadUrl wins over HTML, so an online result returns its URL; otherwise
		// the data of the last loadDataWithBaseURL is returned, and "" when neither was called,
		// which is what a lookup that finds nothing is checked against.
		return web().getLastLoadedUrl() != null ? web().getLastLoadedUrl() : d == null ? "" : d.data;
	}

	/** Taps the action bar item without following the activity it starts; returns that intent. */
	static Intent tap(int id) {
		// Reaches the action bar's menu by reflection as Host.menu does, but does not settle: the
		// started intent stays queued in the shadow application, and getNextStartedActivity takes
		// it from that queue, so Host.follow never starts it; null if nothing was started.
		Object sherlock = ReflectionHelpers.callInstanceMethod(Host.top(), "getSherlock");
		com.actionbarsherlock.view.Menu m = ReflectionHelpers.getField(sherlock, "mMenu");
		m.performIdentifierAction(id, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void lookUpAWordOpensItsFirstEntry() {
		lookUp("apple");
		assertTrue(page(), page().contains("n. <a href=\"quci://127.0.0.1/%E8%8B%B9%E6%9E%9C\">苹果</a>"));
		assertTrue(tab().isShowWeb());
		// Full-width letters are expected to reach the same entry as the plain letters.
		search("ｗｏｒｄ"); // full-width letters, as a Chinese keyboard types them
		assertTrue(page(), page().contains("<h2>word</h2>"));
	}

	@Test
	public void theOtherResultsAreListedShortestFirst() {
		lookUp("wor");
		assertTrue(page(), page().contains("<h2>word</h2>"));
		click(tab().other_Button);
		String s = screen();
		// Compares positions in the screen text: word and work both have four letters and world
		// has five, so shortest first puts world last and word before work.
		assertTrue(s, s.indexOf("work") < s.indexOf("world") && s.indexOf("word") < s.indexOf("work"));
	}

	@Test
	public void aDictionaryWithoutAudioListsItsEntries() {
		register("ann", "pw");
		// The sample dictionary is downloaded through the store first; its entries are then
		// expected in the list of other results.
		StoreTest.introduction(0, "颜色词汇（示例）");
		StoreTest.tap(Host.top().getString(R.string.dict_free_download));
		StoreTest.tap(Host.top().getString(R.string.downdictnow));
		Host.menu(2);
		search("re");
		click(tab().other_Button);
		assertTrue(screen(), screen().contains("red") && screen().contains("remember"));
	}

	@Test
	public void anUnknownWordFindsNothingHereOrOnline() {
		lookUp("zzz");
		// A miss shows the info view and leaves the web view without any page, so page() returns
		// "".
		assertEquals(View.VISIBLE, tab().searchInfo.getVisibility());
		assertEquals("", page());
	}

	@Test
	public void suggestionsWhileTypingAndPickingOne() {
		register("ann", "pw");
		Host.menu(2);
		// Without ENTER the box only queries suggestions; settle lets that query fill the
		// dropdown.
		type(R.id.search_src_text, "wor");
		Host.settle();
		ListView dropdown = Host.top().findViewById(R.id.rf_searh_dropdown);
		assertEquals(View.VISIBLE, dropdown.getVisibility());
		assertEquals(3, dropdown.getCount());
		assertEquals("world", dropdown.getItemAtPosition(2));
		// Position 2 is the third suggestion, world, and picking it loads its entry.
		dropdown.performItemClick(null, 2, 2);
		Host.settle();
		assertTrue(page(), page().contains("<h2>world</h2>"));
	}

	@Test
	public void voiceSearchSaysThereIsNoMicrophone() {
		register("ann", "pw");
		Host.menu(2);
		// The emulated device has no microphone, so the voice button brings up the error dialog,
		// and its cancel button must close it.
		click(R.id.search_voice_btn);
		String s = Host.texts(Host.top());
		assertTrue(s, s.contains("没有可用的麦克风") && s.contains("重新说"));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.rf_dialog_cancel));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stepPlayShareAndMailAnEntry() {
		lookUp("wor");
		Host.menu(4);
		assertTrue(page(), page().contains("<h2>work</h2>"));
		Host.menu(2);
		Host.menu(2);
		// Each menu tap settles before anything is read; after the second tap of item 2 the page
		// is expected back at word, with the NumberOne toast.
		assertEquals(Host.top().getString(R.string.NumberOne), toast());
		assertTrue(page(), page().contains("<h2>word</h2>"));
		AtomicInteger bytes = new AtomicInteger();
		// ShadowAudioTrack keeps its listeners across tests, so this one is removed in finally
		// even when playing throws.
		ShadowAudioTrack.OnAudioDataWrittenListener l = (t, data, f) -> bytes.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(l);
		try {
			Host.menu(3);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(l);
		}
		// Over 1000 bytes shows that sound data actually reached an audio track, not just that a
		// track was opened.
		assertTrue(bytes.get() > 1000);
		// The started intent wraps the real share intent in EXTRA_INTENT, the way
		// Intent.createChooser builds it, so the text is read from the inner intent.
		Intent share = tap(7).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("word\n内容摘要:/wˈɜːd/ n. 单词；话", share.getStringExtra(Intent.EXTRA_TEXT));
		Intent mail = tap(9).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("word", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("/wˈɜːd/ n. 单词；话", mail.getStringExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void aSenseFoundOnlineOpensTheCloudPage() {
		lookUp("预订");
		// No local sense matches, so the lookup loads a URL on the test cloud; page() then returns
		// that URL, and online counts one such result.
		assertTrue(page(), page().endsWith("/altavel/cloud/?id=sample&k=book"));
		assertEquals(1, tab().online);
	}

	@Test
	public void searchOnlineAddsNoDuplicatesAndEndsThePaging() {
		lookUp("wor");
		click(tab().other_Button);
		click(R.id.search_initnet_select_button);
		// The online results must not repeat the three entries already listed, and the footer's
		// removal shows that paging has ended.
		assertEquals(3, tab().mAdapter.getCount());
		assertEquals(0, tab().mListView.getFooterViewsCount());
	}

	@Test
	public void reportAnErrorInAnEntry() {
		lookUp("apple");
		Host.menu(8);
		assertEquals(com.altavel.mwdao.ui.CorrectionActivty.class, Host.top().getClass());
		// The activity is kept because after a valid send it finishes and Host.follow pops it,
		// leaving SearchActivity on top.
		Activity report = Host.top();
		click(R.id.rf_user_send_commentview);
		// Sending with nothing typed only shows the correction1 toast and stays on the report
		// screen.
		assertEquals(Host.top().getString(R.string.correction1), toast());
		type(R.id.rf_correction_content, "还有“苹果树”的意思");
		click(R.id.rf_user_send_commentview);
		assertEquals(report.getString(R.string.correction2), toast());
		assertEquals(SearchActivity.class, Host.top().getClass());
	}

	@Test
	public void anotherAppSendsTextToTheFloatingWindow() {
		register("ann", "pw");
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " cat ");
		// Host.start loads the class named by the intent's component, so an implicit intent must
		// first be resolved to the activity the system would pick.
		Host.start(send.setComponent(resolve(send)));
		assertEquals(PluginSearchActivity.class, Host.top().getClass());
		assertTrue(Host.top().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent }).getBoolean(0, false));
		assertTrue(page(), page().contains("<h2>cat</h2>"));
	}

	@Test
	public void aDictionaryLookupIntentSizesTheWindow() {
		register("ann", "pw");
		Intent look = new Intent("colordict.intent.action.SEARCH").putExtra("EXTRA_QUERY", "dog")
				.putExtra("EXTRA_HEIGHT", 0.5f);
		Host.start(look.setComponent(resolve(look)));
		assertEquals(SearchDictActivity.class, Host.top().getClass());
		assertTrue(page(), page().contains("<h2>dog</h2>"));
		int screen = Host.top().getWindowManager().getDefaultDisplay().getHeight();
		// EXTRA_HEIGHT 0.5 sets the window to half the display height, with integer division: a
		// display 800 pixels high gives 400.
		assertEquals(screen / 2, Host.top().getWindow().getAttributes().height);
	}

	/** Another app adds river to a notebook; a new user first has none, so makes one (for review) on Home. */
	static void addRiverFromAnotherApp() {
		Intent add = new Intent().setClass(RuntimeEnvironment.getApplication(), AddNotePlugin.class)
				.putExtra("did", "sample").putExtra("name", "river").putExtra("desc", "n. 河，江").putExtra("voice", 1);
		// With no notebook yet, the plugin shows addnotes1 and finishes by itself, leaving Home on
		// top.
		Host.start(add);
		assertEquals(Host.top().getString(R.string.addnotes1), toast());
		assertEquals(MainInterface.class, Host.top().getClass()); // the plugin closed by itself
		((ViewPager) Host.top().findViewById(R.id.pager)).setCurrentItem(1);
		Host.settle();
		Host.menu(1);
		// A notebook named Rivers is created with review turned on; later the reviews due count
		// its words.
		type(R.id.rf_noteshop_name, "Rivers");
		click(R.id.rf_inputreview_check);
		click(R.id.rf_user_send_commentview);
		// The same intent started again now finds the new notebook and offers it in a dialog;
		// confirming adds river to it.
		Host.start(add);
		assertTrue(screen(), screen().contains("Rivers"));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.rf_dialog_confirm));
	}

	@Test
	public void anotherAppAddsAWordToANotebook() {
		register("ann", "pw");
		addRiverFromAnotherApp();
		assertEquals(Host.top().getString(R.string.addentrysuccess), toast());
		assertEquals(MainInterface.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("Rivers") && screen().contains("1"));
	}

	@Test
	public void withNoWordTheWindowShowsTheReviewsDue() {
		register("ann", "pw");
		addRiverFromAnotherApp();
		Host.start(new Intent().setClass(Host.top(), PluginSearchActivity.class));
		// Started with no word, the window lists the reviews due; river counts because its
		// notebook was made for review.
		assertTrue(screen(), screen().contains("1 words need review"));
		click(R.id.rf_notes_browse_list_button);
		assertEquals(MainInterface.class, Host.top().getClass());
	}

	@Test
	public void aWordTappedInAPageShowsItsEntryItsPictureAndItsPlayButton() {
		lookUp("apple");
		// The first quci link in the entry's HTML is used; calling the client's
		// shouldOverrideUrlLoading directly acts as the tap, and true means the app handled the
		// link itself.
		Matcher link = Pattern.compile("quci://[^\"]+").matcher(page());
		link.find();
		WebView view = tab().webView.webView;
		assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(view, link.group()));
		Host.settle();
		View popup = null;
		// The popup is added straight to the window manager, outside the activity's view tree, so
		// it is found among the window manager's views by its title view.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(Host.top().getWindowManager())).getViews())
			if (v.findViewById(R.id.rf_web_query_title) != null)
				popup = v;
		assertEquals("apple", ((TextView) popup.findViewById(R.id.rf_web_query_title)).getText().toString());
		assertEquals("/ˈapəl/ n. 苹果", ((TextView) popup.findViewById(R.id.rf_web_query_content)).getText().toString());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.rf_web_query_play).getVisibility());
		ImageView picture = popup.findViewById(R.id.rf_web_query_ivw);
		assertEquals(View.VISIBLE, picture.getVisibility());
		assertTrue(picture.getDrawable() != null);
	}

	static android.content.ComponentName resolve(Intent i) {
		// resolveActivity matches the intent against the manifest's intent filters and returns the
		// activity Android would open.
		android.content.pm.ActivityInfo a = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(i, 0).activityInfo;
		return new android.content.ComponentName(a.packageName, a.name);
	}
}
