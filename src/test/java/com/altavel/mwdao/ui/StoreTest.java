/*
 * Robolectric UI tests drive the dictionary store through the shared Host helpers: each test
 * registers a user, then walks from the home menu into the store, its category tiles, its search,
 * a dictionary's introduction, reviews, publisher profile and plans. The static helpers tap,
 * category, introduction and tab are reused steps. introduction chains the home menu, a category
 * tile and a list tap, then asserts the introduction screen is on top, so callers must start at
 * home with a user registered. The expected names and descriptions are those of the store's
 * catalogue in the test setup, and payment screens end with the unpaid answer.
 */
package com.altavel.mwdao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altavel.mwdao.AppTest;
import com.altavel.mwdao.Host;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.SearchDict;
import com.altavel.mwdao.tools.adapter.DictPagerAdapter;

import org.bson.BasicBSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The cloud dictionary store, its search, a dictionary's page, comments, publisher, plans. */
public class StoreTest extends AppTest {

	/** Taps the list row (or the clickable view) that shows text, in the dialog on top if one shows. */
	public static void tap(String text) {
		// Store list rows and dialog buttons are both reached through this one helper, so tests
		// pick a target by its text instead of by a view id.
		DictionaryTest.tap(text, true);
	}

	/** Taps the store's category tile n (0: 英语词汇, 1: 情景会话). */
	static void category(int n) {
		// The tiles sit in the first child of the custom image layout, not in the layout itself.
		// Asserting exactly two children catches a layout change before an n of 0 or 1 clicks the
		// wrong tile.
		ViewGroup tiles = (ViewGroup) ((ViewGroup) Host.top().findViewById(R.id.rf_custom_image_layout)).getChildAt(0);
		assertEquals(2, tiles.getChildCount());
		click(tiles.getChildAt(n));
	}

	/** Home → 添加词典 → the store → a category → the dictionary's introduction. */
	public static void introduction(int category, String name) {
		// Menu entry 1 on the home screen opens the store (Clouddict), as the first test confirms.
		Host.menu(1);
		category(category);
		tap(name);
		// Asserting the class here lets every caller go on as if the introduction is showing, and
		// fails early if the tap found no row.
		assertEquals(BookIntroduction.class, Host.top().getClass());
	}

	/** The names in the lists of the store's pages. */
	static String tab(int page) {
		ViewPager pager = Host.top().findViewById(R.id.pager);
		// Setting the current item only asks for the page change; settle runs the pending work
		// before the page's list is read from the adapter.
		pager.setCurrentItem(page);
		Host.settle();
		// Each row adds its name followed by ';', so an empty page gives "" and three rows give
		// "a;b;c;". The order is that of the adapter's list for the page.
		String s = "";
		for (BasicBSONObject d : ((DictPagerAdapter) pager.getAdapter()).mListViews.get(page).list)
			s += d.getString("name") + ";";
		return s;
	}

	@Test
	public void theStoreShowsCategoriesTabsAndDictionaries() {
		register("ann", "pw");
		Host.menu(1);
		assertEquals(Clouddict.class, Host.top().getClass());
		// Pages 1 and 2 hold the same three dictionaries in opposite orders, and page 0 stays
		// empty until a category tile is chosen.
		assertEquals("常用英语单词（示例）;颜色词汇（示例）;旅行英语（示例）;", tab(1));
		assertEquals("旅行英语（示例）;颜色词汇（示例）;常用英语单词（示例）;", tab(2));
		assertEquals("", tab(0));
		// Tile 1 fills page 0 with that category's single dictionary and puts its description on
		// screen.
		category(1);
		assertEquals("旅行英语（示例）;", tab(0));
		assertTrue(screen().contains("出行、问路、购物时的常用单词。"));
		// A back key event goes to the activity itself, so its own key handling runs; afterward
		// the store is still on top with its sort layout visible.
		Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.settle();
		assertEquals(Clouddict.class, Host.top().getClass());
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.rf_sort_clouddict_layout).getVisibility());
	}

	@Test
	public void aGuestOpensADictionaryFromTheWelcomeStoreAndGetsItAfterRegistering() {
		// With no user, the launch lands on the welcome screen, and three left swipes over the
		// explain view reach its store.
		Host.launch(null);
		for (int i = 0; i < 3; i++)
			Host.swipeLeft(Host.top().findViewById(R.id.rf_local_explain));
		category(0);
		tap("颜色词汇（示例）");
		tap(Host.top().getString(R.string.dict_free_download));
		// The free download puts the dictionary id into the app's DictList before any account
		// exists.
		assertTrue(((RemwordApp) Host.top().getApplication()).DictList.contains("colors"));
		click(R.id.rf_reguser_button); // the sign-in form that the store opened leads on to the register form
		type(R.id.rf_e_username, "guest");
		type(R.id.rf_e_password, "pw");
		click(R.id.rf_userreger_button);
		// Straight after registering, the home screen does not list the dictionary yet; opening
		// the store and going back makes home show it.
		assertFalse(screen(), screen().contains("颜色词汇（示例）"));
		Host.menu(1);
		Host.back();
		assertEquals(MainInterface.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("颜色词汇（示例）"));
	}

	@Test
	public void searchTheStoreByName() {
		register("bob", "pw");
		Host.menu(1);
		click(R.id.rf_user_send_commentview);
		assertEquals(SearchDict.class, Host.top().getClass());
		type(R.id.search_src_text, "旅行");
		// Typing alone runs no search; an Enter key-up on the search field submits it, and settle
		// lets the results load.
		Host.top().findViewById(R.id.search_src_text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Host.settle();
		assertFalse(screen(), screen().contains("颜色词汇（示例）"));
		tap("旅行英语（示例）");
		assertEquals(BookIntroduction.class, Host.top().getClass());
		// A paid dictionary's introduction shows the price label, a full-width colon and the price
		// 6.
		assertTrue(screen(), screen().contains(Host.top().getString(R.string.altavel4_RMB) + "：6"));
	}

	@Test
	public void addAFreeDictionaryToTheLibrary() {
		register("cat", "pw");
		introduction(0, "颜色词汇（示例）");
		// The free-download button offers downdictnow, which adds the dictionary and returns to
		// the home screen.
		tap(Host.top().getString(R.string.dict_free_download));
		tap(Host.top().getString(R.string.downdictnow));
		assertEquals(MainInterface.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("颜色词汇（示例）"));
		Host.menu(1);
		// The newly added dictionary moves to the front of page 1, ahead of the other two.
		assertEquals("颜色词汇（示例）;常用英语单词（示例）;旅行英语（示例）;", tab(1));
	}

	@Test
	public void aPaidDictionaryGoesToThePurchaseWhichStaysUnpaid() {
		register("dan", "pw");
		introduction(1, "旅行英语（示例）");
		// On a paid dictionary the same download-now action opens the purchase screen instead.
		tap(Host.top().getString(R.string.downdictnow));
		assertEquals(UserDictBuy.class, Host.top().getClass());
		tap(Host.top().getString(R.string.taobaopay));
		assertTrue(screen(), screen().contains("支付不可用，未付款")); // the Alipay stand-in's answer to the core's order
	}

	@Test
	public void previewADictionarysEntriesOnline() {
		register("eve", "pw");
		introduction(0, "颜色词汇（示例）");
		tap(Host.top().getString(R.string.browse_online));
		assertEquals(CloudItemDetail.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("white"));
		// Tapping an entry in the online preview shows its fields, with the title line reading
		// "title: red".
		tap("red");
		assertTrue(screen(), screen().contains("title: red"));
	}

	@Test
	public void commentOnADictionary() {
		register("fay", "pw");
		introduction(0, "颜色词汇（示例）");
		// The reviews link carries the count: 0 here, and 1 after the comment below.
		tap("There are 0 reviews");
		assertEquals(UserComment.class, Host.top().getClass());
		click(R.id.rf_user_send_commentview);
		NotebookTest.backKey(); // back to the reviews: the form goes
		assertFalse(screen(), Host.top().findViewById(R.id.rf_comment_content).isShown());
		// After the back key hides the form, the first send click reopens it and the second one
		// sends the typed text.
		click(R.id.rf_user_send_commentview);
		type(R.id.rf_comment_content, "颜色很全");
		click(R.id.rf_user_send_commentview);
		assertTrue(screen(), screen().contains("颜色很全"));
		assertTrue(screen(), screen().contains("fay"));
		Host.back();
		Host.back();
		introduction(0, "颜色词汇（示例）");
		assertTrue(screen(), screen().contains("There are 1 reviews"));
		// With the single review, the small rating bar reads exactly 5, checked with zero
		// tolerance.
		assertEquals(5f, ((RatingBar) Host.top().findViewById(R.id.small_ratingbar)).getRating(), 0);
	}

	@Test
	public void aPublishersProfileListsTheirDictionaries() {
		register("gus", "pw");
		introduction(1, "旅行英语（示例）");
		// The publisher name on the introduction leads to its profile, whose list also holds the
		// other category's dictionary.
		tap("yuncore");
		assertEquals(PublisherInfo.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("云词资料组：发布入门英语资料。"));
		tap("颜色词汇（示例）");
		assertEquals(BookIntroduction.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("六个表示颜色的英语单词，带音标和释义。"));
	}

	@Test
	public void joinAPlanButThePaymentStaysUnpaid() {
		register("hal", "pw");
		Host.menu(1);
		// The plan image on the store opens the list of plans, where a plan is chosen by its
		// title.
		click(R.id.rf_cloud_task_img);
		tap("四级词汇冲刺");
		assertEquals(CloudPlanAndTask.class, Host.top().getClass());
		assertTrue(screen(), screen().contains("总计130元"));
		click(R.id.rf_join_in_plan_task);
		((TextView) Host.top().findViewById(R.id.rf_plan_task_examtime)).setText("2099-06-01");
		type(R.id.rf_plan_task_user_realname, "Hal");
		type(R.id.rf_plan_task_user_phone_number, "13800138000");
		// The payment button sends the plan order, and the answer shown is the same unpaid memo as
		// a dictionary purchase.
		click(R.id.rf_plan_task_payment);
		assertTrue(screen(), screen().contains("支付不可用，未付款"));
	}
}
