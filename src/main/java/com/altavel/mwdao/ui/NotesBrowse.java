/*
 * Shows the notes of the notebook named by mainApp.book_id in two views: a paged list and, on the
 * second page of a ViewFlipper, a web view of one note. Search, sorting, sync, settings, bookmarks
 * and spoken playback are built around them. Pages of notes come from mainApp.getBNData requests
 * with skip, limit and order values. browseList holds a window of the whole ordered list: its
 * first note is at absolute position startskip and endskip is the first note not yet loaded; Num
 * indexes the window and skip holds the current note's absolute position. Search results live
 * apart in queryArrayList, indexed by queryNun, and isQuery tells navigation, deletes and moves
 * which pair to use. Paging, sync, repair and downloads run on plain threads or mainApp.exepool
 * and reach the UI through runOnUiThread or the codes of the inner handler, so most fields are
 * shared between threads.
 */
package com.altavel.mwdao.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.sns.UMSnsService;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.main.SearchActivity;
import com.altavel.mwdao.main.SearchView;
import com.altavel.mwdao.reminterface.NoteInterface;
import com.altavel.mwdao.reminterface.OnLoadingCompletedListener;
import com.altavel.mwdao.reminterface.OnPlayCompletedListener;
import com.altavel.mwdao.reminterface.OnWebListener;
import com.altavel.mwdao.tools.CustomActionMode;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.tools.LoadImageAysnc;
import com.altavel.mwdao.tools.NotesEditor;
import com.altavel.mwdao.tools.adapter.EntryStateAdapter;
import com.altavel.mwdao.tools.adapter.MBaseAdapter;
import com.altavel.mwdao.tools.adapter.RadioButtonAdapter;
import com.altavel.mwdao.tools.adapter.SettingAdapter;
import com.altavel.mwdao.tools.handler.NoteHandler;
import com.altavel.mwdao.tools.thread.NoteThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.NoteMoveToOthers;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;
import com.altavel.mwdao.ui.dialog.ShowMessageDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

@SuppressLint("HandlerLeak")
@SuppressWarnings("unused")
public class NotesBrowse extends RemwordActionbarActivity implements
		OnPlayCompletedListener, OnLoadingCompletedListener, NoteInterface,
		OnWebListener, HTML5WebView.OnBrowseInterface,
		NoteMoveToOthers.onChangeStorageListener {
	/**
	 * Width-only layout for a row's note name when its play button is hidden; lin2 gives the name
	 * a weight of 8 so it shares the row with a visible play button. getView picks one of them per
	 * row from the note's voice value.
	 */
	public static final LinearLayout.LayoutParams lin1 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	public static final LinearLayout.LayoutParams lin2 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT, 8f);
	/**
	 * Kept so worker threads can hand the screen to mainApp.PlayWord, and so the repair loop can
	 * check isFinishing before it posts progress.
	 */
	private Activity activity = this;
	private ViewFlipper viewFlipper;

	private View ActionBarView;
	private TextView tilteText;
	private ListView listview;
	private LinearLayout weblin;
	private HTML5WebView webview;
	public LoadImageAysnc aysnc;

	/**
	 * Content address of the note on show. setLink, GetNextPrevNote, getNextList and the download
	 * thread fill it before LoadUrl or handler code 0 loads it.
	 */
	private String url;
	/**
	 * Per-note audio address taken from the list row. When it is empty, sound goes through
	 * mainApp.PlayWord on the pool; otherwise it goes through webview.play.
	 */
	private String mp3Url;

	/**
	 * True while auto play runs. OnCompleted moves on only while it holds, manual previous and
	 * next steps clear it, and onCreateOptionsMenu shows the stop or play icon from it.
	 */
	private boolean isPlay = false;
	/**
	 * Set after a delete so the next GetNextPrevNote accepts an index that the removal pushed
	 * down. For example, deleting the first note turns Num from 0 to -1, and stepping forward to 0
	 * passes the (Num > 0 || isDelect) test only because of this flag. GetNextPrevNote clears it
	 * at the end.
	 */
	private boolean isDelect = false;

	private String TAG = getClass().getName();

	private RelativeLayout relativeLayout;
	private RelativeLayout layout;

	private ListView settingListView;
	private SettingAdapter adapter;
	private ArrayList<HashMap<String, Object>> settinglist;
	private HashMap<String, Object> defaultNotebMap;
	private HashMap<String, Object> reviewMap;
	private HashMap<String, Object> ResetNoteMap;
	private HashMap<String, Object> RepairNoteMap;
	private HashMap<String, Object> modifyMap;
	private HashMap<String, Object> aiMap;
	private HashMap<String, Object> reviewlistMap;
	private HashMap<String, Object> reviewplay;
	private HashMap<String, Object> voicemodeMap;

	private ImageButton queryButton;
	private ButtonDialog deldialog1 = null;
	private ButtonDialog modifydialog;
	private ButtonDialog reviewDialog;
	private SearchView text;
	private EditText nametext;
	private int book_type = -1;
	private String getBookType = "";
	private boolean isReview = true;
	private TextView notesCurrentIndex = null;
	private TextView notesTotalCount = null;
	private ListView queryListview;
	private NotesBrowseAdapter queryAdapter;

	/**
	 * Search hits for queryStr, grown one page at a time by QueryData and indexed by queryNun
	 * while isQuery is true.
	 */
	private ArrayList<HashMap<String, Object>> queryArrayList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Loaded window of the sorted note list drawn by browseAdapter. Forward pages are appended and
	 * earlier pages are put in front, and ItemClickListener turns a row index into an absolute
	 * position by adding startskip.
	 */
	private ArrayList<HashMap<String, Object>> browseList = new ArrayList<HashMap<String, Object>>();

	private String dict_id = "";
	/**
	 * Item id of the note on show. It also serves as the title, the default bookmark name, the
	 * email subject and the key handed to PlayWord and SearchActivity.
	 */
	private String curitemid;
	/**
	 * Raised when a note is opened or long-pressed. The sync loop in UpDataNote checks it before
	 * each read and, when it is set, asks the server to stop and leaves the loop. UpDataNote
	 * lowers it when it starts, and the back paths lower it too.
	 */
	private boolean isbreak = false;
	/**
	 * Set only when back leaves the list page, so a sync thread still running after finish skips
	 * handler code 100 and its list reload.
	 */
	private boolean isback = false;
	private String queryStr = "";
	/**
	 * Current note_sort value, sent as order with every list request. The sign gives the direction
	 * and the size gives the key, as popItemClickListener maps them: 1 added time, 3 familiarity,
	 * 4 time of next pass, 2 title, with negative values descending.
	 */
	private int order = -1;
	/**
	 * True when the current note was opened from the search list; GetNextPrevNote, dealNoteOption
	 * and changStorageSuccess then move through queryArrayList instead of browseList.
	 */
	private boolean isQuery = false;
	private int queryNun = -1;
	/**
	 * Index of the current note in browseList. GetNextPrevNote moves it, and item clicks, long
	 * clicks and backward page loads set it.
	 */
	private int Num = -1;
	private NotesBrowseAdapter browseAdapter;
	private LayoutInflater inflater = null;
	/**
	 * Absolute position of the current note in the whole sorted list. GetNextPrevNote and
	 * ItemClickListener keep it in step with Num, and it is written into bookmarks.
	 */
	private int skip = 10;
	/**
	 * Page size for both forward list pages and search pages.
	 */
	private int limit = 50;
	/**
	 * Offset of the last search page requested; QueryData adds limit for each further page.
	 */
	private int queryskip = 0;
	/**
	 * Absolute position of browseList's first note. Backward loads lower it by up to 50 and fetch
	 * the gap using plimit.
	 */
	private int startskip = 0;
	/**
	 * Size of the next backward page: 50, or whatever is left above startskip.
	 */
	private int plimit = 50;
	/**
	 * Copy of skip that feeds the position label; UpDataNote resets both.
	 */
	private int savekip = 0;
	/**
	 * Absolute position of the first note not yet loaded below the window. It is used as skip for
	 * forward pages and raised by the size of each page.
	 */
	private int endskip = 0;
	private int reviewcount = 0;
	private boolean isWebVisible = false;
	/**
	 * Spinner shown as the refresh item's action view during a menu sync; tapping it cancels the
	 * sync.
	 */
	private ImageView ProgressView = null;
	private ProgressBarDialog barDialog1 = null;
	private LinearLayout ainmlinear = null;
	private Animation anim = null;
	/**
	 * True from the menu refresh until the sync ends or is cancelled. It blocks a second sync from
	 * the menu and makes the sort popup refuse to reload.
	 */
	private boolean flag = false;
	private ActionBar actionbar = null;
	/**
	 * note_autoplay from the system settings; a value of 1 makes automaticPlay sound each newly
	 * shown note once even without auto play.
	 */
	private int autoPlay = 0;
	private int play_count;
	private int play_delay;
	private int play_switch;
	private int voice;
	/**
	 * Cleared when a list page comes back empty. Scrolling to the bottom or top then stops asking
	 * for more until a later non-empty page sets it again.
	 */
	private boolean ismayscorll = true;
	/**
	 * Action mode started by a long press; deletes, shares, forgets, handler code 6 and item
	 * clicks finish it.
	 */
	private ActionMode mMode = null;
	private NoteThread nThread = null;
	private SubMenu sub = null;
	private RelativeLayout noteshow = null;
	private RelativeLayout linearshowprogress = null;
	private TextView progresstext = null;
	private ProgressBar progeressbar = null;
	private Button progressbutton = null;
	/**
	 * Socket of the running sync. The loop ends when it is null, and it is closed and cleared
	 * after the loop.
	 */
	private SocketClient upnotesocket = null;
	private long starttime = 0l;
	private long endtime = 0l;
	private NoteHandler dHandler = null;
	/**
	 * Set when a sync packet reports -100; after the loop the Limitstr text is shown in a
	 * ShowMessageDialog.
	 */
	private boolean IsLimit = false;
	private String Limitstr = "";
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	/**
	 * Index of the chosen default view in R.array.defaultview, loaded from notesetting when the
	 * settings list opens.
	 */
	private int defaultview = 1;
	/**
	 * Book settings read through GET_NOTES_SETTING, holding readpos, note_sort, remember_type,
	 * defaultview and reviewplay. The settings screen and the AI switch read it again after
	 * changes.
	 */
	BasicBSONObject notesetting = null;
	/**
	 * Cap on Marklist: user bookmarks are refused once the list holds MarkNum - 1 = 19 entries,
	 * and the warning text shows 19.
	 */
	private int MarkNum = 20;
	/**
	 * Guards UpDataNote so that only one sync thread runs. It is cleared when the thread's loop
	 * ends or when the storage check fails.
	 */
	private boolean isupdating = false;
	private ButtonDialog bookmarkEditDialog = null;
	private EditText bookmarkEdit = null;

	private IcsListPopupWindow pWindow = null;

	/**
	 * Labels of the sort popup. Row i maps to an order value in popItemClickListener and
	 * getORderValue maps back, so all three must change together.
	 */
	private String[] entryStateList = { "添加时间升序", "添加时间降序", "熟悉程度升序",
			"熟悉程度降序", "复习时间升序", "复习时间降序", "文字标题升序", "文字标题降序" };
	private CustomActionMode custommode;
	/**
	 * desc of the current note, used as the email body and stored in bookmarks.
	 */
	private String itemdesc;
	private EntryStateAdapter stateAdapter;

	/**
	 * Builds one of two menus: list actions while isWebVisible is false, and note actions while a
	 * note is on show. Code that flips isWebVisible or isPlay calls invalidateOptionsMenu so this
	 * runs again with the new state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!isWebVisible) {

			menu.add(0, 2, 0, "添加笔记")
					.setIcon(
							mainApp.isLight ? R.drawable.rf_newnotes
									: R.drawable.rf_newnotes_dark)
					.setShowAsAction(1);
			// The sort entry carries a custom ImageView instead of an icon, so the click can hand
			// that view to OrderList as the popup's anchor.
			ImageView view = new ImageView(this);
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					OrderList(v, order);

				}
			});
			view.setImageResource(mainApp.isLight ? R.drawable.rf_notes_entrysort
					: R.drawable.rf_notes_entrysort_dark);

			menu.add(0, 11, 0, "排序").setActionView(view).setShowAsAction(1);

			menu.add(0, 9, 0, "更新笔记")
					.setIcon(
							mainApp.isLight ? R.drawable.rf_navigation_refresh
									: R.drawable.rf_navigation_refresh_dark)
					.setShowAsAction(1);
			menu.add(0, 19, 0, "书签")
					.setIcon(
							mainApp.isLight ? R.drawable.rf_dict_bookmarks_logo
									: R.drawable.rf_dict_bookmarks_logo_dark)
					.setShowAsAction(1);
			sub = menu.addSubMenu("更多").setIcon(
					mainApp.isLight ? R.drawable.rf_menu_light
							: R.drawable.rf_menu_dark);
			sub.add(0, 3, 0, "设置");
			// Show-as-action 2 keeps the overflow submenu in the bar at all times, while the value
			// 1 used above shows an item only if there is room.
			sub.getItem().setShowAsAction(2);
		} else {
			// Item id 15 switches between stop and play, so its title and icon follow isPlay.
			if (isPlay) {
				menu.add(0, 15, 0, "停止播放")
						.setIcon(
								mainApp.isLight ? R.drawable.rf_pause
										: R.drawable.rf_pause_dark)
						.setShowAsAction(1);
			} else {
				menu.add(0, 15, 0, "自动播放")
						.setIcon(
								mainApp.isLight ? R.drawable.rf_play
										: R.drawable.rf_play_dark)
						.setShowAsAction(1);
			}

			menu.add(0, 4, 0, "上一条")
					.setIcon(
							mainApp.isLight ? R.drawable.rf_navigation_previous_tem
									: R.drawable.rf_navigation_previous_tem_dark)
					.setShowAsAction(1);

			menu.add(0, 10, 0, "播放")
					.setIcon(
							mainApp.isLight ? R.drawable.rf_presenter_pronsound_status1
									: R.drawable.rf_presenter_pronsound_status1_dark)
					.setShowAsAction(1);

			menu.add(0, 5, 0, "下一条")
					.setIcon(
							mainApp.isLight ? R.drawable.rf_navigation_next_item
									: R.drawable.rf_navigation_next_item_dark)
					.setShowAsAction(1);

			sub = menu.addSubMenu("更多").setIcon(
					mainApp.isLight ? R.drawable.rf_menu_light
							: R.drawable.rf_menu_dark);
			sub.add(0, 6, 0, "忘记");
			sub.add(0, 7, 0, "删除");
			sub.add(0, 8, 0, "分享");
			sub.add(0, 328, 0, "编辑");
			sub.add(0, 21, 0, "转移到...");
			sub.add(0, 20, 0, "发邮件");
			sub.add(0, 17, 0, "加入书签");
			// Id 19 also appears in the list menu, so both menus open the same bookmark list.
			sub.add(0, 19, 0, getString(R.string.notemarkmanage));
			sub.getItem().setShowAsAction(2);

		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles both menus by item id. Every branch then falls through to the superclass call, which
	 * also receives android.R.id.home after finish.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Final so that the editor confirm listener created below can fill and send this same
		// intent later.
		final Intent intent = new Intent();

		switch (item.getItemId()) {

		case 1:

			intent.putExtra("logo", 2);
			intent.putExtra("type", 0);
			intent.putExtra("key", curitemid);
			intent.setClass(this, SearchActivity.class);
			startActivity(intent);

			break;
		case 2:
			intent.setClass(this, CreateNewNotes.class);
			startActivityForResult(intent, 1);

			break;
		// Settings toggle. When the notes view is hidden, it is shown again. Otherwise the book
		// settings are fetched again and the switches are set from the server before the settings
		// list replaces the notes view.
		case 3:
			if (relativeLayout.getVisibility() == View.GONE) {
				relativeLayout.setVisibility(View.VISIBLE);
				settingListView.setVisibility(View.GONE);
				tilteText.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			} else {

				notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
						new String[] { "book_id" },
						new String[] { mainApp.book_id }, null, null);

				mainApp.mainLog(5, TAG, notesetting.toString());

				tilteText.setVisibility(View.VISIBLE);
				layout.setVisibility(View.GONE);
				setActionbarTilte(getResources().getString(
						R.string.notes_setting_title));
				book_type = getBookType();

				getBookType = getDefaultBook();

				// Only booktype 2 checks reviewMap; any other value, including -1 for a missing
				// type, unchecks it.
				if (book_type == 2) {
					reviewMap.put("isChecked", 1);
				} else {

					reviewMap.put("isChecked", 0);
				}

				if (getBookType.equals(mainApp.book_id)) {
					defaultNotebMap.put("isChecked", 1);
				} else {
					defaultNotebMap.put("isChecked", 0);
				}

				// remember_type 0 shows the AI switch as checked; the click handler writes the
				// inverse value.
				if (notesetting.getInt("remember_type") == 0) {
					aiMap.put("isChecked", 1);
				} else {
					aiMap.put("isChecked", 0);
				}
				defaultview = notesetting.getInt("defaultview");
				// Books without a reviewplay field show that switch as on.
				reviewplay.put("isChecked",
						notesetting.containsField("reviewplay") ? notesetting
								.getInt("reviewplay") : 1);
				adapter.notifyDataSetChanged();
				settingListView.setVisibility(View.VISIBLE);
				relativeLayout.setVisibility(View.GONE);

			}
			break;

		// Manual steps stop auto play before moving, so OnCompleted will not move again on its
		// own.
		case 4:
			isPlay = false;
			GetNextPrevNote(-1);
			break;
		case 5:
			isPlay = false;
			GetNextPrevNote(1);
			break;
		// Forget goes to dHandler with what 3 and do_what 2, while delete below uses what 1 and
		// do_what 1. In both cases the ids are those of the current note.
		case 6:

			mainApp.TaskObject = null;
			BasicBSONObject forget = new BasicBSONObject();
			forget.append("book_id", mainApp.book_id);
			forget.append("dict_id", dict_id);
			forget.append("item_id", curitemid);
			forget.append("do_what", 2);
			forget.append("longClick", false);
			Message message = dHandler.obtainMessage();
			message.what = 3;
			message.obj = forget;
			message.sendToTarget();

			break;
		// The confirm dialog is made once and reused; when confirmed, it acts on whatever dict_id
		// and curitemid hold at that moment.
		case 7:
			if (deldialog1 == null) {
				deldialog1 = new ButtonDialog(this);
				deldialog1.setTitle(mainApp
						.getString(R.string.dialogtitle));
				deldialog1.setContent(mainApp
						.getString(R.string.confirmdeldict));
				deldialog1.setCancel(mainApp
						.getString(R.string.cancel),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								deldialog1.dismiss();

							}
						});
				deldialog1.setConfirm(mainApp
						.getString(R.string.confirm),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								deldialog1.dismiss();
								BasicBSONObject delete = new BasicBSONObject();
								delete.append("book_id", mainApp.book_id);
								delete.append("dict_id", dict_id);
								delete.append("item_id", curitemid);
								delete.append("do_what", 1);
								delete.append("longClick", false);
								Message message1 = dHandler.obtainMessage();
								message1.what = 1;
								message1.obj = delete;
								message1.sendToTarget();
								// isDelect lets the following GetNextPrevNote accept the index
								// lowered by the removal. dict_id is cleared, so addbookmarks
								// skips storing a note until another note sets it again.
								isDelect = true;
								dict_id = null;
							}
						});
			}
			deldialog1.show();
			break;
		case 8:

			shareNote();

			break;

		// Starts a sync only when no menu sync is running. The spinning ProgressView replaces the
		// refresh icon, and tapping it cancels through handler code 101.
		case 9:
			if (!flag) {
				flag = true;
				ProgressView.startAnimation(anim);
				ProgressView.setVisibility(View.VISIBLE);
				item.setActionView(ProgressView);
				UpDataNote(0);
			}
			break;
		// Without an mp3Url, the word is spoken through mainApp.PlayWord on the shared pool. A new
		// request is dropped when poollist already holds limitpoolsize threads, and each thread
		// removes itself from poollist when it is done.
		case 10:

			if (TextUtils.isEmpty(mp3Url)) {
				if (mainApp.poollist.size() < mainApp.limitpoolsize) {
					Thread t = new Thread() {
						@Override
						public void run() {
							if (!mainApp.PlayWord(activity,
									curitemid.trim(), dict_id)) {

							}
							mainApp.poollist.remove(this);
						}
					};
					mainApp.poollist.add(t);
					mainApp.exepool.execute(t);
				}
			} else {
				webview.play(mp3Url);
			}
			break;
		// Starting auto play sounds the current note. When playback completes, OnCompleted steps
		// to the next note, and reaching the end of the list clears isPlay.
		case 15:
			if (isPlay) {
				isPlay = false;
			} else {
				isPlay = true;
				automaticPlay();
			}

			invalidateOptionsMenu();
			break;
		// The bookmark name field starts with the note id, selected on focus so that typing
		// replaces it; confirmation goes through onClickListener.
		case 17:
			bookmarkEdit.setText("" + curitemid);
			bookmarkEdit.clearFocus();
			bookmarkEdit.setSelectAllOnFocus(true);
			bookmarkEditDialog.show();
			break;
		// ListMark is started with request code 3 only when bookmarks exist; onActivityResult
		// treats result code 3 as a chosen bookmark and reopens that note.
		case 19:
			if (mainApp.Marklist != null && mainApp.Marklist.size() > 0) {
				Intent nintent = new Intent();
				nintent.setClass(this, ListMark.class);
				startActivityForResult(nintent, 3);
			} else {
				mainApp.getToast(
						mainApp.getString(R.string.curnomark))
						.show();
			}
			break;
		// Sends the note id as the subject and its desc text as the body, through an app chooser.
		case 20:
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.putExtra(android.content.Intent.EXTRA_EMAIL, "");
			email.putExtra(android.content.Intent.EXTRA_SUBJECT,
					curitemid.trim());
			email.putExtra(android.content.Intent.EXTRA_TEXT, itemdesc);
			email.setType("plain/text");
			startActivity(Intent.createChooser(email, "请选择邮件发送软件"));
			break;
		// A move to another notebook reports back through changStorageSuccess, which drops the
		// note from the current list.
		case 21:
			mainApp.mainLog(5, TAG, "dict_id: " + dict_id + ",  currentid : "
					+ curitemid);
			NoteMoveToOthers changeStorage = new NoteMoveToOthers(this,
					dict_id, curitemid, this);
			changeStorage.notesChangeStorage();
			break;
		// Editing first shows a caution dialog unless its checkbox has turned IsShowEditor off.
		// Either way NotesEditor starts with request code 4, and result code 4 reloads the list.
		case 328:
			if (mainApp.SystemSetting.getBoolean("IsShowEditor", true)) {
				LinearLayout cautionlinear = (LinearLayout) inflater.inflate(
						R.layout.rf_systemcaution, null);
				final ButtonDialog cautiondialog = new ButtonDialog(this);
				cautiondialog.setTitle(mainApp
						.getString(R.string.dialogtitle));
				cautiondialog.setView(cautionlinear);
				cautiondialog.setCancelable(false);
				TextView cautionText = (TextView) cautionlinear
						.findViewById(R.id.rf_nocution_text);
				cautionText.setText(R.string.noteseditorinfo);
				cautionText
						.setTextColor(getResources()
								.getColor(
										mainApp.isLight ? R.color.TitleLight
												: R.color.TitleDark));
				final CheckBox nocheckbox = (CheckBox) cautionlinear
						.findViewById(R.id.rf_nocaution_check);
				nocheckbox
						.setTextColor(getResources()
								.getColor(
										mainApp.isLight ? R.color.TitleLight
												: R.color.TitleDark));
				nocheckbox
						.setButtonDrawable(mainApp.isLight ? R.drawable.rf_sechbar_box_status
								: R.drawable.rf_sechbar_box_status_dark);
				nocheckbox.setText(R.string.notcaution);
				cautiondialog.setConfirm(mainApp
						.getString(R.string.confirm),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								cautiondialog.dismiss();
								if (nocheckbox.isChecked()) {
									mainApp.editor.putBoolean("IsShowEditor",
											false);
									mainApp.editor.commit();
								}
								intent.putExtra("dict_id", dict_id);
								intent.putExtra("book_id", mainApp.book_id);
								intent.putExtra("item_id", curitemid);
								intent.setClass(NotesBrowse.this,
										NotesEditor.class);
								startActivityForResult(intent, 4);
								if (mainApp.Marklist != null)
									mainApp.Marklist.removeAll(mainApp.Marklist);
							}
						});
				cautiondialog.setCancel(mainApp
						.getString(R.string.cancel),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								cautiondialog.dismiss();

							}
						});
				cautiondialog.show();
			} else {
				intent.putExtra("dict_id", dict_id);
				intent.putExtra("book_id", mainApp.book_id);
				intent.putExtra("item_id", curitemid);
				intent.setClass(this, NotesEditor.class);
				startActivityForResult(intent, 4);
			}
			break;

		case android.R.id.home:
			finish();
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the note's name and desc through CREATESHARE and shares only when ok is positive. A
	 * desc that is null or the text null counts as empty, and the summary is cut to 100 characters
	 * plus ..., so a 130-character text becomes 103 characters.
	 */
	private void shareNote() {
		BasicBSONObject objcet = mainApp.getBNData(mainApp.CREATESHARE,
				new String[] { "item_id", "dict_id", "book_id" }, new String[] {
						curitemid, dict_id, mainApp.book_id }, null, null);
		if (objcet.getInt("ok") > 0) {
			String desc = objcet.getString("desc") == null ? "" : objcet
					.getString("desc");
			String title = objcet.getString("name") == null ? "" : objcet
					.getString("name");
			if (desc.equals("null"))
				desc = "";
			String shareurl = title + "\n内容摘要:" + desc;
			if (shareurl.length() > 100) {
				shareurl = shareurl.substring(0, 100) + "...";
			}

			UMSnsService.share(this, shareurl, null);
			MobclickAgent.onEvent(this, mainApp.umusernoteshare);
		}
	}

	/**
	 * Keeps the book id and name so that onCreate can restore them into mainApp before any request
	 * uses book_id.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("bookid", mainApp.book_id);
		outState.putString("bookname", mainApp.book_name);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Setup order matters. The book id is restored before fileDictid, notesetting and Marklist are
	 * read from it. Init runs before the adapter is created because Init finds listview. order is
	 * read from notesetting before initPopuWindows and before the first load through handler code
	 * 1.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));

		// Keeps the screen on for as long as this screen is up.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		if (savedInstanceState != null) {
			mainApp.book_id = savedInstanceState.getString("bookid");
			mainApp.book_name = savedInstanceState.getString("bookname");
		}
		mainApp.fileDictid = mainApp.book_id;

		aysnc = new LoadImageAysnc(mainApp, mainApp.imgCache);
		dHandler = new NoteHandler(this, mainApp);
		notesetting = mainApp.getBNData(mainApp.GET_NOTES_SETTING,
				new String[] { "book_id" }, new String[] { mainApp.book_id },
				null, null);
		// The reading position and user bookmarks stored under readpos become the shared Marklist
		// that addbookmarks and ListMark use.
		mainApp.Marklist = (BasicBSONList) notesetting.get("readpos");
		setContentView(R.layout.rf_notes_browse);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		actionbar = super.getSupportActionBar();

		ActionBarView = inflater
				.inflate(R.layout.rf_notes_browse_action, null);

		tilteText = (TextView) ActionBarView
				.findViewById(R.id.rf_notes_browse_tilte);
		tilteText
				.setTextColor(getResources()
						.getColorStateList(
								mainApp.isLight ? R.color.TitleLight
										: R.color.TitleDark));
		layout = (RelativeLayout) ActionBarView
				.findViewById(R.id.rf_notes_browse_action_rl1);
		text = (SearchView) ActionBarView
				.findViewById(R.id.rf_notes_browse_edittext);
		text.setDecoratedHint(getResources().getString(
				R.string.notesmisplaced));
		text.setDisplayPop(false);
		text.DisplayVoiceButton(false);
		text.setOnTextChanged(new SearchView.onTextChangedListener() {

			@Override
			public void onTextChanged(CharSequence s, boolean isEmpty) {
				if (isEmpty) {
					queryListview.setVisibility(View.GONE);
					noteshow.setVisibility(View.VISIBLE);
				} else {
					if (queryStr == null && queryStr.equals("")) {
						queryListview.setVisibility(View.GONE);
						noteshow.setVisibility(View.VISIBLE);
					} else {
						// A search closes the settings list first, then restarts from the first
						// page through QueryData(false).
						if (settingListView.getVisibility() == View.VISIBLE) {
							settingListView.setVisibility(View.GONE);
							relativeLayout.setVisibility(View.VISIBLE);
						}
						queryStr = s.toString().trim();
						QueryData(false);

					}
				}

			}

			@Override
			public void onDropdown(ArrayList<String> arrayList) {

			}

			@Override
			public void OnClickListener() {

			}
		});
		// The search button opens SearchActivity with logo 2, type 0 and the current note id as
		// key, the same launch the hardware search key uses.
		queryButton = (ImageButton) ActionBarView
				.findViewById(R.id.rf_notes_browse_edittext_query);
		queryButton.setVisibility(View.VISIBLE);
		queryButton
				.setImageResource(mainApp.isLight ? R.drawable.rf_action_search
						: R.drawable.rf_action_search_dark);
		queryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();

				intent.putExtra("logo", 2);
				intent.putExtra("type", 0);
				intent.putExtra("key", curitemid);
				intent.setClass(NotesBrowse.this, SearchActivity.class);
				startActivity(intent);

			}
		});
		actionbar.setLogo(R.drawable.rf_notes_list_logo);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayOptions(
				com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_CUSTOM,
				com.actionbarsherlock.app.ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(ActionBarView);

		Init();
		browseAdapter = new NotesBrowseAdapter(browseList, listview);
		listview.setAdapter(browseAdapter);

		ainmlinear = (LinearLayout) inflater.inflate(
				R.layout.synchronization, null);
		ProgressView = (ImageView) ainmlinear
				.findViewById(R.id.progressbar_default);
		ProgressView
				.setImageResource(mainApp.isLight ? R.drawable.rf_update_progress_light
						: R.drawable.rf_update_progress_dark);
		// Tapping the spinner cancels the sync: flag is cleared, the spinner stops, the menu
		// brings back the refresh icon, and code 101 asks the server to interrupt.
		ProgressView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flag = false;
				ProgressView.setVisibility(View.GONE);
				ProgressView.clearAnimation();
				invalidateOptionsMenu();
				handler.sendEmptyMessage(101);

			}
		});
		// A linear interpolator keeps the sync spinner turning at a constant speed.
		anim = AnimationUtils.loadAnimation(this, R.anim.synchronization);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// Playback settings load on a background thread, so play_count, play_delay, play_switch
		// and autoPlay can still be 0 for a moment after start.
		GetAutoPlay();

		// This screen listens to the web view for loading, browsing, word and playback events.
		webview.setOnLoadingCompletedListener(this);
		webview.setOnBrowseInterface(this);
		webview.setOnWebListener(this);
		webview.setPlayOnPlayCompletedListener(this);
		InitSetting();
		initInputDialog();
		custommode = new CustomActionMode(1, browseAdapter, handler, mainApp);
		custommode.SetHandlerOpt(6, -10, -10, -10, -10, -10);
		order = notesetting.getInt("note_sort");
		initPopuWindows();
		// The first page loads through handler code 1, which fetches it on a new thread.
		handler.sendEmptyMessage(1);
	}

	/**
	 * Builds the add-bookmark dialog from the learn-plan layout with its label hidden. Both
	 * buttons share onClickListener, which tells them apart by view id.
	 */
	private void initInputDialog() {
		View learn_plan_view = inflater.inflate(R.layout.rf_dict_learn_plan,
				null);
		((TextView) learn_plan_view
				.findViewById(R.id.rf_dict_setting_learn_plan_text))
				.setVisibility(View.GONE);
		bookmarkEdit = (EditText) learn_plan_view
				.findViewById(R.id.rf_dict_setting_learn_plan_edittext);
		bookmarkEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		bookmarkEditDialog = new ButtonDialog(this);
		bookmarkEditDialog.setView(learn_plan_view);
		bookmarkEditDialog.setTitle("添加书签");
		bookmarkEditDialog.setConfirm("确定", onClickListener);
		bookmarkEditDialog.setCancel("取消", onClickListener);
	}

	public void setActionbarTilte(String title) {
		tilteText.setText(title);
	}

	/**
	 * Finds the views, adds a new HTML5WebView to the detail page, and wires list clicks, long
	 * clicks and paging on scroll. It must run before the adapters are created because it assigns
	 * listview.
	 */
	@SuppressWarnings("deprecation")
	private void Init() {
		relativeLayout = (RelativeLayout) findViewById(R.id.rf_notes_browse_rl);
		relativeLayout.setOnClickListener(new ButtonOnClickListener());
		webview = new HTML5WebView(this);
		RelativeLayout notesStateBarLayout = (RelativeLayout) findViewById(R.id.rf_notes_state_bar_layout);
		notesStateBarLayout
				.setBackgroundDrawable(mainApp.isLight ? mainApp
						.getResources().getDrawable(R.color.descfontcolor)
						: mainApp.getResources().getDrawable(
								R.color.todaylearn_color));

		notesCurrentIndex = (TextView) findViewById(R.id.rf_notes_current_index);
		notesTotalCount = (TextView) findViewById(R.id.rf_notes_total_count);
		notesCurrentIndex
				.setTextColor(mainApp.isLight ? getResources().getColor(
						R.color.titlecolor) : getResources().getColor(
						R.color.noinfo_textcolor));
		notesTotalCount
				.setTextColor(mainApp.isLight ? getResources().getColor(
						R.color.titlecolor) : getResources().getColor(
						R.color.noinfo_textcolor));
		// The total comes from mainApp.book_total_count, which onActivityResult raises by one
		// after a note is added.
		notesTotalCount.setText("笔记总数：" + mainApp.book_total_count);

		weblin = (LinearLayout) findViewById(R.id.rf_notes_browse_web);
		weblin.addView(webview, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		viewFlipper = (ViewFlipper) findViewById(R.id.rf_notes_browse_vf);
		queryListview = (ListView) findViewById(R.id.rf_notes_browse_querylist);
		queryListview.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page of search results at the bottom
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					QueryData(true);
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		queryListview.setOnItemClickListener(new ItemClickListener());
		// setFastScrollEnabled is tried, and a missing method is ignored, so the list still works
		// where the platform lacks it.
		try {
			queryListview.setFastScrollEnabled(true);
		} catch (NoSuchMethodError e) {
		}
		noteshow = (RelativeLayout) findViewById(R.id.rf_notes_browse_show);
		listview = (ListView) findViewById(R.id.rf_notes_browse_list);
		linearshowprogress = (RelativeLayout) findViewById(R.id.rf_notesshowprogress);
		progresstext = (TextView) findViewById(R.id.rf_noteprogress_text);
		progeressbar = (ProgressBar) findViewById(R.id.rf_update_progress);
		progeressbar.setMax(100);
		progressbutton = (Button) findViewById(R.id.rf_noteprogress_button);

		// The disconnect button sends INTERRUPT_NOTES_SYNC off the UI thread and hides the
		// progress panel only when the server answers ok; otherwise the button stays disabled.
		progressbutton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				progresstext.setText("正在断开...");
				progressbutton.setEnabled(false);
				new Thread() {

					@Override
					public void run() {
						BasicBSONObject object = mainApp.getBNData(
								mainApp.INTERRUPT_NOTES_SYNC,
								new String[] { "book_id" },
								new String[] { mainApp.book_id }, null, null);

						if (object.getInt("ok") > 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									progressbutton.setEnabled(true);
									linearshowprogress.setVisibility(View.GONE);
								}
							});
						}
					}
				}.start();
			}
		});
		try {
			listview.setFastScrollEnabled(true);
		} catch (NoSuchMethodError e) {
		}
		listview.setOnItemClickListener(new ItemClickListener());
		listview.setOnItemLongClickListener(longClick);
		// Paging runs only when a scroll state changes. At the last row the next page is appended
		// from endskip; at the first row, while startskip is above zero, an earlier page is
		// fetched.
		listview.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (view.getLastVisiblePosition() == view.getCount() - 1
						&& ismayscorll) {
					mainApp.mainLog(5, "onScrollStateChanged",
							"getLastVisiblePosition");

					getNotesList(false, false);
				} else if (view.getFirstVisiblePosition() == 0
						&& ismayscorll && startskip > 0) {
					// at the top: load the previous page, at most 50 notes
					if (startskip > 50) {
						// For example, startskip 120 gives a page of 50 starting at 70, and
						// startskip 30 gives a page of 30 starting at 0.
						startskip -= 50;
						plimit = 50;
					} else {
						plimit = startskip;
						startskip = 0;
					}

					// The backward page runs on mainApp.exepool and is tracked in poollist, which
					// GetNextPrevNote empties on each step.
					Thread t = new Thread() {
						@Override
						public void run() {
							mainApp.mainLog(5, "onScrollStateChanged",
									"Thread");
							getNotesList(true);
							mainApp.poollist.remove(this);
						}
					};
					mainApp.poollist.add(t);
					mainApp.exepool.execute(t);

				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Leaving the screen stops auto play and, through code 101, asks the server to interrupt any
	 * sync for this book.
	 */
	@Override
	protected void onStop() {
		mainApp.mainLog(5, TAG, "onStop");
		isPlay = false;
		if (handler != null) {
			handler.sendEmptyMessage(101);
		}
		super.onStop();
	}

	/**
	 * Builds the rows of the settings list; each map's id is the key the click listener switches
	 * on. Rows of type 0 carry an isChecked flag that clicks toggle, and rows of type 1 open a
	 * dialog or another screen. Handler code 5 calls this again, which builds fresh maps and a
	 * fresh adapter.
	 */
	private void InitSetting() {
		settinglist = new ArrayList<HashMap<String, Object>>();
		defaultNotebMap = new HashMap<String, Object>();
		defaultNotebMap.put("name", getString(R.string.defaultnotess2));
		defaultNotebMap.put("type", 0);
		defaultNotebMap.put("id", 0);
		defaultNotebMap.put("isChecked", 0);
		settinglist.add(defaultNotebMap);

		reviewMap = new HashMap<String, Object>();
		reviewMap.put("name", getString(R.string.openreview));
		reviewMap.put("type", 0);
		reviewMap.put("id", 1);
		reviewMap.put("isChecked", 0);
		settinglist.add(reviewMap);

		ResetNoteMap = new HashMap<String, Object>();
		ResetNoteMap.put("name", getString(R.string.resetnotedata1));
		ResetNoteMap.put("type", 1);
		ResetNoteMap.put("isChecked", 0);
		ResetNoteMap.put("id", 2);
		ResetNoteMap.put("info", "");
		settinglist.add(ResetNoteMap);

		RepairNoteMap = new HashMap<String, Object>();
		RepairNoteMap.put("name", getString(R.string.modingtitle));
		RepairNoteMap.put("type", 1);
		RepairNoteMap.put("isChecked", 0);
		RepairNoteMap.put("id", 10);
		RepairNoteMap.put("info", "");
		settinglist.add(RepairNoteMap);

		modifyMap = new HashMap<String, Object>();
		modifyMap.put("name", getString(R.string.modifynote));
		modifyMap.put("type", 1);
		modifyMap.put("isChecked", 0);
		modifyMap.put("id", 3);
		modifyMap.put("info", "");
		settinglist.add(modifyMap);

		aiMap = new HashMap<String, Object>();
		aiMap.put("name", getString(R.string.ai));
		aiMap.put("type", 0);
		aiMap.put("id", 4);
		aiMap.put("isChecked", 0);
		settinglist.add(aiMap);

		reviewlistMap = new HashMap<String, Object>();
		reviewlistMap.put("name", getString(R.string.notememset));
		reviewlistMap.put("type", 1);
		reviewlistMap.put("id", 5);
		reviewlistMap.put("isChecked", 0);
		reviewlistMap.put("info", "");
		settinglist.add(reviewlistMap);

		reviewplay = new HashMap<String, Object>();
		reviewplay.put("name", getString(R.string.review));
		reviewplay.put("type", 0);
		reviewplay.put("id", 6);
		reviewplay.put("isChecked", 0);
		settinglist.add(reviewplay);

		settingListView = (ListView) findViewById(R.id.rf_notes_browse_setting_list);
		settingListView.setCacheColorHint(getResources().getColor(
				R.color.transparent_background1));
		adapter = new SettingAdapter(this, settinglist);
		settingListView.setAdapter(adapter);
		settingListView.setOnItemClickListener(new OnItemClickListener() {

			// Checkbox rows read the box state from before the click: a checked box turns the
			// option off and an unchecked one turns it on. The matching map is updated so that the
			// next redraw agrees.
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				if (parent != null) {

					final SettingAdapter.SettingViews views = (SettingAdapter.SettingViews) view
							.getTag();

					switch (views.id) {
					// Default book: unchecking clears default_book, and checking stores the
					// current book.
					case 0:
						if (views.box.isChecked()) {

							SetDefaultBookId("");
							defaultNotebMap.put("isChecked", 0);
						} else {
							SetDefaultBookId(mainApp.book_id);
							defaultNotebMap.put("isChecked", 1);
						}
						break;
					case 1:
						if (views.box.isChecked()) {
							OpenOfClosedReview(0);
							reviewMap.put("isChecked", 0);
						} else {
							OpenOfClosedReview(1);
							reviewMap.put("isChecked", 1);
						}
						break;
					// Reset asks for confirmation and needs a network, then runs UpDataNote(1),
					// which adds reset 1 to the sync start request.
					case 2:
						final ButtonDialog ndialog = new ButtonDialog(
								NotesBrowse.this);
						ndialog.setTitle(getString(R.string.dialogtitle));
						ndialog.setContent(getString(R.string.resetnoteexplain));
						ndialog.setCancel(getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(View v) {

										ndialog.dismiss();
									}
								});
						ndialog.setConfirm(getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(View v) {

										ndialog.dismiss();
										if (mainApp
												.isNetworkAvailable(NotesBrowse.this)) {
											UpDataNote(1);
											linearshowprogress
													.setVisibility(View.VISIBLE);
										} else {
											mainApp.getToast(
													getString(R.string.systemerror2))
													.show();
										}
									}
								});
						ndialog.show();

						break;
					// Rename sends MODIFYNOTENAME off the UI thread. ok above zero shows success,
					// -111 shows the name-taken message, and anything else shows the error
					// message; the wait dialog is hidden in every case.
					case 3:
						LinearLayout linearview = (LinearLayout) inflater
								.inflate(R.layout.rf_notename_modify, null);
						modifydialog = new ButtonDialog(NotesBrowse.this);
						modifydialog
								.setTitle(mainApp
										.getString(R.string.modifynotename));
						modifydialog.setView(linearview);
						nametext = (EditText) linearview
								.findViewById(R.id.rf_modify_notename);
						nametext.setHint(mainApp
								.getString(R.string.inputnotename));

						modifydialog.setConfirm(
								mainApp.getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(View v) {

										// Names that trim to nothing are refused with a toast, and
										// the dialog stays open.
										if (nametext.getText().toString()
												.trim().length() <= 0) {
											mainApp.getToast(

											getResources().getString(
													R.string.inputnotename))
													.show();
										} else {
											modifydialog.dismiss();
											showDialog();

											new Thread() {

												@Override
												public void run() {
													String notename = nametext
															.getText()
															.toString().trim();
													BasicBSONObject object = mainApp
															.getBNData(
																	mainApp.MODIFYNOTENAME,
																	new String[] {
																			"book_id",
																			"name" },
																	new String[] {
																			mainApp.book_id,
																			notename },
																	null, null);

													if (object.getInt("ok") > 0) {
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																mainApp.getToast(
																		getResources()
																				.getString(
																						R.string.success))
																		.show();

															}
														});

													} else if (object
															.getInt("ok") == -111) {

														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																mainApp.getToast(
																		getResources()
																				.getString(
																						R.string.createrepeat))
																		.show();
															}
														});
													} else {
														runOnUiThread(new Runnable() {

															@Override
															public void run() {
																mainApp.getToast(
																		getResources()
																				.getString(
																						R.string.payerror))
																		.show();
															}
														});
													}

													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															dismissDialog();
														}
													});

												}

											}.start();
										}

									}
								});
						modifydialog.setCancel(
								mainApp.getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										modifydialog.dismiss();

									}
								});
						modifydialog.show();

						break;
					// The AI row is inverted against the stored value: checked means remember_type
					// 0, so unchecking writes 1. notesetting is read again so later screens see
					// the new value.
					case 4:
						if (views.box.isChecked()) {
							aiMap.put("isChecked", 0);
							Notesetting("remember_type", 1);
						} else {
							aiMap.put("isChecked", 1);
							Notesetting("remember_type", 0);
						}
						notesetting = mainApp
								.getBNData(mainApp.GET_NOTES_SETTING,
										new String[] { "book_id" },
										new String[] { mainApp.book_id }, null,
										null);
						break;
					case 5:
						Intent intent = new Intent();
						intent.setClass(NotesBrowse.this,
								LocalnoteMemSet.class);
						startActivity(intent);

						break;
					// reviewplay is stored as 1 for on and 0 for off, matching the default of 1
					// used when the field is missing.
					case 6:
						if (views.box.isChecked()) {
							Notesetting("reviewplay", 0);
							reviewplay.put("isChecked", 0);
						} else {
							Notesetting("reviewplay", 1);
							reviewplay.put("isChecked", 1);
						}
						break;
					// Default view picker: a radio list built from R.array.defaultview with the
					// row at defaultview checked. Picking a row stores its index as defaultview
					// and closes the dialog.
					case 8:
						final ArrayList<HashMap<String, Object>> reviewList = new ArrayList<HashMap<String, Object>>();
						String[] str = getResources().getStringArray(
								R.array.defaultview);
						for (int i = 0; i < str.length; i++) {
							HashMap<String, Object> hashMap = new HashMap<String, Object>();
							hashMap.put("name", str[i]);
							if (i == defaultview) {
								hashMap.put("isChecked", 1);
							} else {
								hashMap.put("isChecked", 0);
							}
							reviewList.add(hashMap);
						}

						ListView defaultviewListView = new ListView(
								NotesBrowse.this);
						defaultviewListView.setDivider(mainApp.getDrawable(
								NotesBrowse.this,
								R.drawable.rf_noteslistline));
						defaultviewListView.setCacheColorHint(getResources()
								.getColor(R.color.transparent_background1));
						final RadioButtonAdapter defaultVIewAapter = new RadioButtonAdapter(
								NotesBrowse.this, reviewList);
						defaultviewListView.setAdapter(defaultVIewAapter);
						defaultviewListView
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent,
											View view, int position, long id) {
										for (int i = 0; i < reviewList.size(); i++) {

											if (i == position) {
												reviewList.get(i).put(
														"isChecked", 1);
											} else {
												reviewList.get(i).put(
														"isChecked", 0);
											}

										}

										Notesetting("defaultview", position);
										defaultview = position;
										defaultVIewAapter.notifyDataSetChanged();
										adapter.notifyDataSetChanged();
										reviewDialog.dismiss();
									}
								});

						reviewDialog = new ButtonDialog(NotesBrowse.this);
						reviewDialog.setTitle(getResources().getString(
								R.string.defaultview));
						reviewDialog.setView(defaultviewListView);
						reviewDialog.setConfirm(

						getResources().getString(R.string.close),
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										reviewDialog.dismiss();

									}
								});
						reviewDialog.show();
						break;
					// Index repair runs over its own SocketClient. When the first reply has ok
					// above zero and an opt other than 325, progress packets follow; for current
					// 30 of total 120 the bar shows 30 * 100 / 120 = 25. A reply with any other
					// opt ends the loop, and the socket is closed and the progress dialog
					// dismissed whatever the outcome.
					case 10:
						final ButtonDialog modifyButton = new ButtonDialog(
								NotesBrowse.this);
						modifyButton.setTitle(getResources().getString(
								R.string.dialogtitle));
						modifyButton.setContent(getResources().getString(
								R.string.modiftyindex));
						modifyButton.setConfirm(

						getResources().getString(R.string.confirm),
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										modifyButton.dismiss();
										if (barDialog1 == null) {
											barDialog1 = new ProgressBarDialog(
													NotesBrowse.this, 3,
													mainApp.isLight);
											barDialog1.setCancelable(false);
										}
										barDialog1.show();
										new Thread() {

											public void run() {
												SocketClient socket = new SocketClient(
														mainApp);
												BasicBSONObject basicBSONObject = new BasicBSONObject();
												basicBSONObject
														.append("opt",
																mainApp.ModitfyNoteData);
												basicBSONObject.append(
														"book_id",
														mainApp.book_id);
												socket.OutputMessage(BSON
														.encode(basicBSONObject));
												BasicBSONObject obj = socket
														.ReadMessage();
												if (obj.getInt("ok") > 0
														&& obj.getInt("opt") != 325) {
													// progress packets arrive with opt 326 until the repair is done
													while (true) {
														obj = socket
																.ReadMessage();
														if (obj.getInt("opt") == 326) {
															final int cursize = obj
																	.getInt("current");
															final int totalsize = obj
																	.getInt("total");
															// Packets with total 0 are skipped, so the
															// percentage never divides by zero.
															if (totalsize > 0) {
																final int progerss = cursize
																		* 100
																		/ totalsize;
																// Progress is posted only while this screen is not
																// finishing.
																if (activity != null
																		&& !activity
																				.isFinishing())
																	activity.runOnUiThread(new Runnable() {

																		@Override
																		public void run() {
																			barDialog1
																					.setProgress(progerss);
																		}
																	});
															}
														} else {
															break;
														}
													}
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															mainApp.getToast(
																	getString(R.string.modingfinish))
																	.show();

														}
													});
												}
												socket.closeSocket();
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														barDialog1.dismiss();
													}
												});
											};
										}.start();

									}
								});
						modifyButton.setCancel(
								getResources().getString(R.string.cancel),
								new OnClickListener() {

									@Override
									public void onClick(View v) {
										modifyButton.dismiss();

									}
								});
						modifyButton.show();

						break;
					default:
						break;
					}

					// Every handled click redraws the settings list so the switches match their
					// maps.
					adapter.notifyDataSetChanged();
				}
			}
		});

	}

	/**
	 * Reads last_time from the book info. A missing info map or field, or any error while reading
	 * it, yields an empty string.
	 */
	public String getLastTime() {
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.GET_BOOK_INFO);
		msgobj.append("book_id", mainApp.book_id);
		BasicBSONObject obj = mainApp.sendMsg(BSON.encode(msgobj));
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) obj.get("info");
		try {
			if (map.get("last_time") != null)
				return "" + map.get("last_time");
		} catch (Exception e) {

		}
		return "";
	}

	private void setPlayEnabled() {
	}

	/**
	 * Hands the web view the note's address together with its audio address, dict and book ids,
	 * item id and type 2.
	 */
	public void LoadUrl(String url) {
		webview.loadUrl(url, mp3Url, dict_id, mainApp.book_id, curitemid, 2);
	}

	/**
	 * Child 1 of the flipper is the note page and child 0 the list. Each call flips only when the
	 * other page is on show, so repeated calls do nothing.
	 */
	public void ShowDetails() {
		if (viewFlipper.getDisplayedChild() != 1) {
			viewFlipper.setInAnimation(this, R.anim.slide_right_in);
			viewFlipper.setOutAnimation(this, R.anim.slide_left_out);
			viewFlipper.showNext();
		}
	}

	/**
	 * Going back to the list reloads it through code 1 when it is empty, and brings the list menu
	 * back.
	 */
	public void ShowList() {
		if (viewFlipper.getDisplayedChild() != 0) {
			if (browseList.size() < 1) {
				handler.sendEmptyMessage(1);
			}
			isWebVisible = false;
			invalidateOptionsMenu();
			viewFlipper.setInAnimation(this, R.anim.slide_left_in);
			viewFlipper.setOutAnimation(this, R.anim.slide_right_out);
			viewFlipper.showPrevious();
		}
	}

	/**
	 * Offers to download a note's entry after the server answered -7. Confirm shows the wait
	 * dialog through code 2 and sends DOWNLOAD_DICT_ITEM on a new thread. It then hides the dialog
	 * through code 3 and either loads the returned content_url through code 0 or reports failure
	 * through code 4. Cancel steps on in the direction arg, so a missing entry met while moving is
	 * skipped.
	 */
	public void DownloadDictItem(final int arg) {
		final ButtonDialog buttondialog = new ButtonDialog(this);

		buttondialog.setTitle(getResources().getString(R.string.dialogtitle));
		buttondialog.setContent(mainApp
				.getString(R.string.nofounddictitem));
		buttondialog.setConfirm(getResources().getString(R.string.confirm),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						handler.sendEmptyMessage(2);
						new Thread() {
							@Override
							public void run() {
								BasicBSONObject basicBSONObject = new BasicBSONObject();
								basicBSONObject.append("opt",
										mainApp.DOWNLOAD_DICT_ITEM);
								basicBSONObject.append("dict_id", dict_id);
								basicBSONObject.append("item_id", curitemid);
								mainApp.mainLog(5, "download",
										"" + basicBSONObject);
								BasicBSONObject object3 = mainApp
										.sendMsg(BSON.encode(basicBSONObject));
								handler.sendEmptyMessage(3);
								if (Integer.parseInt("" + object3.get("ok")) > 0) {
									url = "" + object3.get("content_url");
									handler.sendEmptyMessage(0);
								} else {
									handler.sendEmptyMessage(4);
								}
							}
						}.start();
						buttondialog.dismiss();
					}
				});
		buttondialog.setCancel(getResources().getString(R.string.cancel),
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 404 marks a download offered from setLink, with no note to skip to
						if (arg != 404) {
							GetNextPrevNote(arg);
						}
						buttondialog.dismiss();
					}
				});
		buttondialog.show();
	}

	/**
	 * Overrides dispatchMessage, so messages are handled here directly rather than through
	 * handleMessage; worker threads use these codes to reach the UI thread.
	 */
	Handler handler = new Handler() {

		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// Code 1: reloads the list from its first page on a new thread, unless this screen is
			// finishing.
			case 1:
				if (NotesBrowse.this == null || isFinishing()) {

				} else {
					new Thread() {
						@Override
						public void run() {
							getNotesList(true, false);
						}
					}.start();
				}

				break;
			// Code 0: loads url, filled in by the download thread, and shows the note page.
			case 0:
				LoadUrl(url);
				ShowDetails();
				break;
			case 4:
				Toast("下载词条失败");
				break;
			// Codes 2 and 3 show and hide the shared wait dialog; both are ignored while
			// finishing.
			case 2:
				mainApp.mainLog(5, "Handler", "show1");
				if (NotesBrowse.this == null || isFinishing()) {

				} else {
					mainApp.mainLog(5, "Handler", "show2");
					showDialog();
				}

				break;
			case 3:
				mainApp.mainLog(5, "Handler", "dismiss1");

				if (NotesBrowse.this == null || isFinishing()) {

				} else {
					dismissDialog();
				}

				break;
			// Code 5 rebuilds the settings rows.
			case 5:
				InitSetting();
				break;
			// Code 6 deletes the current note through dHandler, as the menu delete does, then
			// clears the current ids and closes the action mode.
			case 6:

				BasicBSONObject delete = new BasicBSONObject();
				delete.append("book_id", mainApp.book_id);
				delete.append("dict_id", dict_id);
				delete.append("item_id", curitemid);
				delete.append("do_what", 1);
				delete.append("longClick", false);
				Message sm = dHandler.obtainMessage();
				sm.what = 1;
				sm.obj = delete;
				sm.sendToTarget();
				isDelect = true;
				dict_id = null;
				curitemid = null;
				if (mMode != null)
					mMode.finish();
				break;
			// Code 100 ends a sync: the spinner and progress panel are hidden, and the list
			// reloads from the start with the menu refreshed.
			case 100:
				flag = false;
				ProgressView.setVisibility(View.GONE);
				ProgressView.clearAnimation();
				progresstext.setText("正在断开...");
				linearshowprogress.setVisibility(View.GONE);
				getNotesList(true, true);
				break;
			// Code 101 asks the server to interrupt the sync for this book; the spinner tap and
			// onStop send it.
			case 101:
				mainApp.getBNData(mainApp.INTERRUPT_NOTES_SYNC,
						new String[] { "book_id" },
						new String[] { mainApp.book_id }, null, null);
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Confirm adds a user bookmark named by the typed text, or by the note id when the field is
	 * empty. Both buttons close the dialog.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == bookmarkEditDialog.confirm.getId()) {
				String bookmarksName = curitemid;

				if (!TextUtils.isEmpty(bookmarkEdit.getText()))
					bookmarksName = "" + bookmarkEdit.getText();
				addbookmarks(bookmarksName, 1);

			}
			bookmarkEditDialog.dismiss();
		}
	};
	/**
	 * Makes the pressed row the current browse note, leaves the note-view menu state, and starts
	 * the custom action mode with the note's ids, its position and longClick true. It returns true
	 * only when the row has a map.
	 */
	private AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				final int arg2, long arg3) {
			boolean isLongClick = false;
			isbreak = true;
			isQuery = false;
			Num = arg2;
			isWebVisible = false;
			ProgressView.setVisibility(View.GONE);
			ProgressView.clearAnimation();
			invalidateOptionsMenu();
			HashMap<String, Object> map = (HashMap<String, Object>) arg0
					.getAdapter().getItem(arg2);
			if (map != null) {
				BasicBSONObject object = new BasicBSONObject();
				dict_id = "" + map.get("did");
				curitemid = "" + map.get("name");
				object.append("book_id", mainApp.book_id);
				object.append("dict_id", dict_id);
				object.append("item_id", curitemid);
				object.append("position", arg2);
				object.append("longClick", true);
				listview.setSelection(arg2);
				custommode.setData(object);
				mMode = startActionMode(custommode);
				isLongClick = true;
			}

			return isLongClick;

		}

	};

	/**
	 * Applies the result of a note action. With arg2 equal to 1, the note is removed from the list
	 * it came from and the index is lowered, so the next forward step lands on the note that
	 * followed. If arg1 is also 1, the view goes back to the list. With another arg2 and arg1
	 * equal to 1, the view just moves to the next note. The method is synchronized against other
	 * callers of itself.
	 */
	synchronized private void dealNoteOption(Message msg) {
		if (msg.arg2 == 1) {
			try {

				if (isQuery) {
					queryArrayList.remove(queryNun);

					queryNun--;
					queryAdapter.notifyDataSetChanged();

				} else {
					browseList.remove(Num);

					Num--;
					browseAdapter.notifyDataSetChanged();
				}
				if (msg.arg1 == 1) {
					isDelect = true;
					ShowList();
				}

				mainApp.Marklist.removeAll(mainApp.Marklist);
				tilteText.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			} catch (Exception err) {
			}
		} else {
			if (msg.arg1 == 1) {
				GetNextPrevNote(1);
			}
		}
		setReviewCount();
	}

	/**
	 * Runs one sync of this book with the server. It returns at once when a sync is already
	 * running, and hands over to mainApp.ShiftFile when the SD check against LimitSd fails. The
	 * thread sends START_SYNC_BOOK_DATA, adding reset 1 when uptype is 1. It then reads packets
	 * until isbreak is set, a reply has ok at or below zero, or ok 1 arrives with state 0.
	 */
	private void UpDataNote(final int uptype) {
		if (isupdating)
			return;
		isupdating = true;
		if (!mainApp.IsSDAvailale(mainApp.LimitSd)) {
			mainApp.ShiftFile(this, false);
			isupdating = false;
			return;
		}
		new Thread() {
			@Override
			public void run() {

				// isbreak is lowered at the start, so a note opened before this sync does not stop
				// it at once.
				isbreak = false;
				IsLimit = false;
				boolean state = true;
				upnotesocket = new SocketClient(mainApp);

				BasicBSONObject basicBSONObject = new BasicBSONObject();
				basicBSONObject.append("opt",
						mainApp.PACKET_TYPE_START_SYNC_BOOK_DATA);
				if (uptype == 1) {
					basicBSONObject.append("reset", 1);
				}
				basicBSONObject.append("book_id", mainApp.book_id);
				upnotesocket.OutputMessage(BSON.encode(basicBSONObject));

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						linearshowprogress.setVisibility(View.VISIBLE);
						progresstext.setText("连接服务器中...");
					}
				});
				while (state) {
					if (isbreak) {
						BasicBSONObject object = mainApp.getBNData(
								mainApp.INTERRUPT_NOTES_SYNC,
								new String[] { "book_id" },
								new String[] { mainApp.book_id }, null, null);
						if (object.getInt("ok") > 0) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									flag = false;
									ProgressView.setVisibility(View.GONE);
									ProgressView.clearAnimation();
									progresstext.setText("正在断开...");
									linearshowprogress
											.setVisibility(View.GONE);
								}
							});

						}
						break;
					}
					endtime = System.currentTimeMillis();
					if (upnotesocket == null) {
						break;
					} else {
						final BasicBSONObject object3 = upnotesocket
								.ReadMessage();

						// ok -100 keeps the server's error text for the dialog shown after the
						// loop. If that text is missing or shorter than 4 characters, the viplimit
						// text is used instead.
						if (object3.getInt("ok") <= 0) {
							if (object3.getInt("ok") == -100) {
								IsLimit = true;
								Limitstr = object3.getString("error");
								if (Limitstr == null || Limitstr.length() < 4) {
									Limitstr = getString(R.string.viplimit);
								}
							}
							break;
						} else {
							if (object3.getInt("ok") == 1
									&& object3.getInt("state") == 0) {
								break;
							}
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// current is clamped to total. For step 1, 2 or 3 the matching
								// text gets [0] and [1] replaced, and the bar takes current * 100
								// / total, so 45 of 180 shows 25.
								int total = object3.getInt("total");
								int curent = object3.getInt("current");
								if (total > 0) {
									if (curent > total) {
										curent = total;
									}
									// refresh the progress at most every 200 ms
									if ((endtime - starttime) > 200) {
										if (object3.getInt("step") == 1) {

											progresstext
													.setText(mainApp
															.getString(
																	R.string.upnotelog)
															.replace(
																	"[0]",
																	curent
																			+ "")
															.replace("[1]",
																	total + ""));

										} else if (object3.getInt("step") == 2) {
											progresstext
													.setText(mainApp
															.getString(
																	R.string.downnotelog)
															.replace(
																	"[0]",
																	curent
																			+ "")
															.replace("[1]",
																	total + ""));
										} else if (object3.getInt("step") == 3) {
											progresstext
													.setText(mainApp
															.getString(
																	R.string.downnotetext)
															.replace(
																	"[0]",
																	curent
																			+ "")
															.replace("[1]",
																	total + ""));
										}

										int progeress = curent * 100 / total;
										progeressbar.setProgress(progeress);
										starttime = endtime;
									}

								}
							}
						});
					}

				}
				// After the loop isupdating is cleared and the socket closed, so a new sync may
				// start.
				isupdating = false;
				if (upnotesocket != null) {
					upnotesocket.closeSocket();
					upnotesocket = null;
				}
				mainApp.getBNData(321, null, null, null, null);
				if (IsLimit) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							final ShowMessageDialog dialog = new ShowMessageDialog(
									NotesBrowse.this, Limitstr,
									mainApp.getString(R.string.taobaopay),
									mainApp);
							dialog.show();
							flag = false;
							ProgressView.setVisibility(View.GONE);
							ProgressView.clearAnimation();
							progresstext.setText("正在断开...");
							linearshowprogress.setVisibility(View.GONE);
						}
					});
				}
				// All window counters go back to the start and the in-memory bookmarks are
				// cleared. Code 100 then reloads the list, unless back has already closed the
				// screen.
				savekip = 0;
				skip = 0;
				Num = 0;
				startskip = 0;
				endskip = 0;
				dict_id = null;
				if (mainApp.Marklist != null)
					mainApp.Marklist.removeAll(mainApp.Marklist);
				if (!isback) {

					handler.sendEmptyMessage(100);
				}

			}

		}.start();

	}

	/**
	 * Moves to the previous note (arg -1) or the next one and opens it, after dropping the record
	 * of pending play threads. Each step asks PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL with review 2
	 * for the page: ok above zero loads it, -7 offers a download that can skip on, and other
	 * failures show a toast. In browse mode, stepping past the top of the window fetches an
	 * earlier page, and stepping past the bottom fetches the next page through getNextList.
	 */
	public void GetNextPrevNote(int arg) {
		mainApp.poollist.removeAll(mainApp.poollist);
		if (!isPlay) {
			invalidateOptionsMenu();
		}
		if (isQuery) {
			if (arg == -1) {

				queryNun--;
				// Past either end of the search list, the index is put back and a toast says the
				// first note has been reached.
				if (queryNun < 0 || queryNun >= queryArrayList.size()) {
					queryNun++;
					Toast(getResources().getString(R.string.NumberOne));
				} else {

					HashMap<String, Object> tempMap = queryArrayList
							.get(queryNun);
					mp3Url = tempMap.containsKey("mp3url") ? "" + tempMap.get("mp3url") : "";
					dict_id = "" + tempMap.get("did");
					curitemid = "" + tempMap.get("name");
					itemdesc = tempMap.get("desc") == null ? "" : "" + tempMap.get("desc");
					voice = Integer.parseInt("" + tempMap.get("voice"));
					BasicBSONObject item = mainApp.getBNData(
							mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
							new String[] { "book_id", "dict_id", "item_id" },
							new String[] { mainApp.book_id, dict_id, curitemid },
							new String[] { "review" }, new int[] { 2 });
					if (item.getInt("ok") > 0) {
						url = item.getString("content_url");
						LoadUrl(url);

					} else {
						if (item.getInt("ok") == -7) {
							DownloadDictItem(arg);
						} else {
							Toast(getResources().getString(
									R.string.BrowseSuccess));
						}
					}
				}

			} else {

				queryNun++;
				// After a delete, isDelect lets the step land on index 0. Otherwise reaching the
				// end puts the index back and either ends auto play or says the last note has been
				// reached.
				if (queryNun < queryArrayList.size() && ((queryNun) > 0 || isDelect)) {
					HashMap<String, Object> tempMap = queryArrayList
							.get(queryNun);
					mp3Url = tempMap.containsKey("mp3url") ? "" + tempMap.get("mp3url") : "";
					dict_id = "" + tempMap.get("did");
					curitemid = "" + tempMap.get("name");
					itemdesc = tempMap.get("desc") == null ? "" : "" + tempMap.get("desc");
					voice = Integer.parseInt("" + tempMap.get("voice"));
					BasicBSONObject item = mainApp.getBNData(
							mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
							new String[] { "book_id", "dict_id", "item_id" },
							new String[] { mainApp.book_id, dict_id, curitemid },
							new String[] { "review" }, new int[] { 2 });
					if (item.getInt("ok") > 0) {
						url = item.getString("content_url");
						LoadUrl(url);

					} else {
						if (item.getInt("ok") == -7) {
							DownloadDictItem(arg);
						} else {
							Toast(getResources().getString(
									R.string.BrowseSuccess));
						}
					}
				} else {
					queryNun--;
					if (isPlay) {
						isPlay = false;
						invalidateOptionsMenu();
						Toast(getResources().getString(R.string.playcomplete));
					} else {
						Toast(getResources().getString(R.string.NumberLast));
					}
				}

			}

			// In search mode skip mirrors queryNun, so bookmarks made from a search store the
			// search index.
			savekip = skip = queryNun;
			notesCurrentIndex.setText("当前位置:" + (queryNun + 1));
		} else {

			if (arg == -1) {
				Num--;
				if (Num < 0 || Num >= browseList.size()) {

					// When the window is passed at the top and earlier notes remain, the previous
					// page is fetched on the pool. getNotesList(true) sets Num to that page's last
					// index, and the Num++ after it lands on the note that was first before the
					// page went in front. For example, a page of 50 gives Num 49, then 50.
					if (startskip > 0) {
						if (startskip > 50) {
							startskip -= 50;
							plimit = 50;
						} else {
							plimit = startskip;
							startskip = 0;
						}
						Thread t = new Thread() {
							@Override
							public void run() {
								getNotesList(true);
								Num++;
								mainApp.poollist.remove(this);
							}
						};
						mainApp.poollist.add(t);
						mainApp.exepool.execute(t);
					} else {
						Num++;
						Toast(getResources().getString(R.string.NumberOne));
					}
				} else {
					// skip cannot go below 0.
					skip--;
					if (skip < 0) {
						skip = 0;
					}
					savekip = skip;
					HashMap<String, Object> tempMap = browseList.get(Num);
					mp3Url = tempMap.containsKey("mp3url") ? "" + tempMap.get("mp3url") : "";
					dict_id = "" + tempMap.get("did");
					curitemid = "" + tempMap.get("name");
					itemdesc = tempMap.get("desc") == null ? "" : ""
							+ tempMap.get("desc");
					voice = Integer.parseInt("" + tempMap.get("voice"));
					BasicBSONObject item = mainApp.getBNData(
							mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
							new String[] { "book_id", "dict_id", "item_id" },
							new String[] { mainApp.book_id, dict_id, curitemid },
							new String[] { "review" }, new int[] { 2 });
					if (item.getInt("ok") > 0) {
						url = item.getString("content_url");
						LoadUrl(url);

					} else {
						if (item.getInt("ok") == -7) {
							DownloadDictItem(arg);
						} else {
							Toast(getResources().getString(
									R.string.BrowseSuccess));
						}
					}
				}

			} else {
				Num++;
				if (Num < browseList.size() && (Num > 0 || isDelect)) {
					skip++;
					savekip = skip;
					HashMap<String, Object> tempMap = browseList.get(Num);
					mp3Url = tempMap.containsKey("mp3url") ? "" + tempMap.get("mp3url") : "";
					dict_id = "" + tempMap.get("did");
					curitemid = "" + tempMap.get("name");
					itemdesc = tempMap.get("desc") == null ? "" : ""
							+ tempMap.get("desc");
					voice = Integer.parseInt("" + tempMap.get("voice"));
					BasicBSONObject item = mainApp.getBNData(
							mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
							new String[] { "book_id", "dict_id", "item_id" },
							new String[] { mainApp.book_id, dict_id, curitemid },
							new String[] { "review" }, new int[] { 2 });
					if (item.getInt("ok") > 0) {
						url = item.getString("content_url");
						LoadUrl(url);

					} else {
						if (item.getInt("ok") == -7) {
							DownloadDictItem(arg);
						} else {
							Toast(getResources().getString(
									R.string.BrowseSuccess));
						}
					}
				} else {
					// The next page is fetched on the UI thread, between the wait dialog calls.
					showDialog();
					getNextList(arg);

					dismissDialog();
				}
			}
			// The label shows savekip plus one, so absolute position 0 reads as 1.
			notesCurrentIndex.setText("当前位置:" + (savekip + 1));
		}
		// Clearing isDelect here limits its effect to the first step after a removal; the title
		// then follows curitemid.
		isDelect = false;

		setActionbarTilte(curitemid);
		setPlayEnabled();
	}

	/**
	 * Fetches the page starting at endskip, appends it, and opens the note at Num, which
	 * GetNextPrevNote has already moved to the old list size, the first appended row. skip counts
	 * the step only when the page address is found. An empty page puts Num back and either ends
	 * auto play or reports the last note.
	 */
	public void getNextList(final int arg) {
		BasicBSONObject listitem = mainApp.getBNData(
				mainApp.PACKET_TYPE_LIST_NOTE_LIST,
				new String[] { "book_id" }, new String[] { mainApp.book_id },
				new String[] { "skip", "limit", "order" }, new int[] { endskip,
						limit, order });
		if (listitem != null && listitem.get("list") != null) {

			ArrayList<HashMap<String, Object>> tempList = changedList((ArrayList<HashMap<String, Object>>) listitem
					.get("list"));
			if (tempList != null && tempList.size() > 0) {
				endskip += tempList.size();
				browseList.addAll(tempList);
				browseAdapter.notifyDataSetChanged();
				HashMap<String, Object> tempMap = browseList.get(Num);
				mp3Url = tempMap.containsKey("mp3url") ? "" + tempMap.get("mp3url") : "";
				voice = Integer.parseInt("" + tempMap.get("voice"));
				dict_id = "" + tempMap.get("did");
				curitemid = "" + tempMap.get("name");
				itemdesc = tempMap.get("desc") == null ? "" : ""
						+ tempMap.get("desc");
				BasicBSONObject item = mainApp.getBNData(
						mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
						new String[] { "book_id", "dict_id", "item_id" },
						new String[] { mainApp.book_id, dict_id, curitemid },
						new String[] { "review" }, new int[] { 2 });
				if (item.getInt("ok") > 0) {
					url = item.getString("content_url");
					LoadUrl(url);
					skip++;
					savekip = skip;
				} else {
					if (item.getInt("ok") == -7) {
						DownloadDictItem(arg);
					} else {
						Toast(getResources().getString(R.string.BrowseSuccess));
					}
				}
			} else {
				Num = Num - 1;
				if (isPlay) {
					isPlay = false;
					invalidateOptionsMenu();
					Toast(getResources().getString(R.string.playcomplete));
				} else {
					Toast(getResources().getString(R.string.NumberLast));
				}
			}
		}

	}

	private void Toast(String str) {
		mainApp.getToast(str).show();
	}

	/**
	 * Result 1 means a note was added: the total goes up by one, and the list reloads with paging
	 * turned on. Result 2 only reloads. Result 3 opens a chosen bookmark, and result 4 follows the
	 * editor.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mainApp.mainLog(5, "requestCode", "resultCode =  " + resultCode);
		if (resultCode == 1) {

			ismayscorll = true;
			mainApp.book_total_count++;
			notesTotalCount.setText("笔记总数：" + mainApp.book_total_count);
			getNotesList(true, false);
		} else if (resultCode == 2) {
			getNotesList(true, false);

		} else if (resultCode == 3) {

			// A bookmark rebuilds the browse window around its stored skip and order.
			isQuery = false;
			browseList.removeAll(browseList);

			Log.e("browseList", browseList.size() + "");
			browseAdapter.notifyDataSetChanged();
			Bundle bundle = data.getExtras();
			dict_id = bundle.getString("dict_id");
			curitemid = bundle.getString("item_id");
			itemdesc = bundle.getString("desc");
			if (dict_id != null && curitemid != null && curitemid.length() >= 1
					&& dict_id.length() >= 1) {

				isWebVisible = true;

				savekip = skip = Integer.parseInt(bundle.getString("skip"));
				order = Integer.parseInt(bundle.getString("order"));
				// The window is placed so the marked note is its last row. With plimit 50, skip
				// 120 gives startskip 71; the page from there ends at 120, getNotesList(true)
				// makes Num 49, and endskip becomes 121. For skip under 50 the window starts at 0
				// and Num is skip itself.
				startskip = skip - 49;
				if (startskip < 0)
					startskip = 0;
				ReviewSetting();
				if (skip < 50) {
					Num = skip;
					getNotesList(false);
					endskip = browseList.size();
				} else {
					getNotesList(true);
					endskip = skip + 1;
				}

				voice = Integer.parseInt(bundle.getString("voice"));
				// setLink opens the marked note with its stored voice value.
				setLink(dict_id, curitemid, voice);
				notesCurrentIndex.setText("当前位置:" + (skip + 1));
				invalidateOptionsMenu();
			}

		} else if (resultCode == 4) {
			// After editing, the list reloads, auto play stops, the note page closes and any web
			// audio pauses.
			handler.sendEmptyMessage(1);
			isPlay = false;
			tilteText.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			ShowList();
			isbreak = false;
			webview.playePause();
		}
	}

	/**
	 * The search key opens SearchActivity for the current note. Back first restores a hidden
	 * action bar. It then closes the settings list, or steps back in the web history, or leaves
	 * the note page; only on the list page does it finish the screen, with isback set. It returns
	 * false in every case.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent();

			intent.putExtra("logo", 2);
			intent.putExtra("type", 0);
			intent.putExtra("key", curitemid);
			intent.setClass(this, SearchActivity.class);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!getSupportActionBar().isShowing()) {
				getSupportActionBar().show();
			}
			if (settingListView.getVisibility() == View.VISIBLE) {
				relativeLayout.setVisibility(View.VISIBLE);
				settingListView.setVisibility(View.GONE);
				tilteText.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			} else {
				if (viewFlipper.getDisplayedChild() == 1) {
					if (webview.canGoBack()) {
						webview.goBack();
					} else {
						mainApp.poollist.removeAll(mainApp.poollist);
						isPlay = false;
						tilteText.setVisibility(View.GONE);
						layout.setVisibility(View.VISIBLE);
						ShowList();
						isbreak = false;
						webview.playePause();
					}

				} else {
					isback = true;
					isbreak = false;
					finish();
				}
			}

		}
		return false;
	}

	/**
	 * Opens a tapped row from either list; rows without a tag are ignored. The adapter in use
	 * tells search rows from browse rows. For browse rows the absolute position is startskip plus
	 * the row, so row 5 with startskip 100 gives skip 105 and the label 106. isbreak is raised,
	 * which stops a running sync, and any action mode and pressed highlight are cleared before
	 * setLink loads the note.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (arg1.getTag() != null) {
				if (arg0.getAdapter() == queryAdapter) {
					isQuery = true;
					queryNun = arg2;

					notesCurrentIndex.setText("当前位置:" + (queryNun + 1));
				} else {
					isQuery = false;
					Num = arg2;
					savekip = skip = (startskip + arg2);
					notesCurrentIndex.setText("当前位置:" + (savekip + 1));
				}
				isbreak = true;
				isDelect = false;
				isWebVisible = true;
				ProgressView.setVisibility(View.GONE);
				ProgressView.clearAnimation();
				if (mMode != null)
					mMode.finish();
				browseAdapter.setPressedItem(-1);
				browseAdapter.notifyDataSetInvalidated();

				HashMap<String, Object> map = (HashMap<String, Object>) arg0
						.getAdapter().getItem(arg2);
				mp3Url = map.containsKey("mp3url") ? "" + map.get("mp3url") : "";
				itemdesc = map.get("desc") == null ? "" : "" + map.get("desc");
				setLink("" + map.get("did"), "" + map.get("name"),
						Integer.parseInt("" + map.get("voice")));
				invalidateOptionsMenu();
			}

		}

	}

	/**
	 * Tapping the notes area opens Localnotesreview with reviewcount, under request code 1.
	 */
	class ButtonOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("reviewcount", reviewcount);
			intent.setClass(NotesBrowse.this, Localnotesreview.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Marks the row for the current order through getORderValue and shows the sort popup under the
	 * given view.
	 */
	private void OrderList(View submenu, int arg) {
		stateAdapter.setSelected(getORderValue(order));
		pWindow.setAnchorView(submenu);
		pWindow.setVerticalOffset(1);
		pWindow.show();
	}

	/**
	 * Maps the chosen row to an order value: rows 0 to 7 give 1, -1, 3, -3, 4, -4, 2, -2, the
	 * inverse of getORderValue. The value is stored through Notesetting only when it changes, but
	 * the list is reloaded from the start on a new thread in every case. While flag shows that a
	 * menu sync is running, the toast takes the place of the reload.
	 */
	OnItemClickListener popItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			pWindow.dismiss();
			showDialog();
			if (flag) {
				mainApp.getToast("正在同步，请稍后再试..").show();
			} else {
				switch (arg2) {
				case 0:
					if (order != 1) {
						order = 1;
						Notesetting("note_sort", order);
					}
					break;
				case 1:
					if (order != -1) {
						order = -1;
						Notesetting("note_sort", order);
					}
					break;
				case 2:
					if (order != 3) {
						order = 3;
						Notesetting("note_sort", order);
					}
					break;
				case 3:
					if (order != -3) {
						order = -3;
						Notesetting("note_sort", order);
					}
					break;
				case 4:
					if (order != 4) {
						order = 4;
						Notesetting("note_sort", order);
					}
					break;
				case 5:
					if (order != -4) {
						order = -4;
						Notesetting("note_sort", order);
					}
					break;
				case 6:
					if (order != 2) {
						order = 2;
						Notesetting("note_sort", order);
					}
					break;
				case 7:
					if (order != -2) {
						order = -2;
						Notesetting("note_sort", order);
					}
					break;

				default:
					break;
				}
				new Thread() {
					@Override
					public void run() {

						getNotesList(true, true);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dismissDialog();
							}
						});

					}
				}.start();

			}

		}
	};

	/**
	 * Adapter for both the browse list and the search list, each paired with the ListView it draws
	 * into. A row shows the note name, desc, logo image, play button, and a rating with a time
	 * line.
	 */
	class NotesBrowseAdapter extends MBaseAdapter {

		ArrayList<HashMap<String, Object>> arrayList;
		ListView listView;

		/**
		 * Images load asynchronously. The callback looks up the row image by its path tag, so a
		 * row reused for another note since the request no longer matches and is left alone.
		 */
		private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {
			@Override
			public void imageLoaded(final String path,
					final SoftReference<Drawable> imageDrawable) {

				ImageView imageViewTag = (ImageView) listView.findViewWithTag(path);
				if (imageViewTag != null) {
					if (imageDrawable != null && imageDrawable.get() != null) {
						imageViewTag.setVisibility(View.VISIBLE);
						imageViewTag.setImageDrawable(imageDrawable.get());
					} else {
						imageViewTag.setVisibility(View.GONE);
					}
				}
			}
		};

		public NotesBrowseAdapter(ArrayList<HashMap<String, Object>> list,
				ListView lilist) {
			super(list);
			this.arrayList = list;
			this.listView = lilist;
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// Rows are inflated once and reused with their ViewHolder in the tag; colours depend
			// on mainApp.isLight and are set only at inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.rf_notes_browse_list, null);

				holder.name = (TextView) convertView
						.findViewById(R.id.rf_notes_browse_list_wordstr);
				holder.exp = (TextView) convertView
						.findViewById(R.id.rf_notes_browse_list_wordexp);
				holder.time = (TextView) convertView
						.findViewById(R.id.rf_notes_browse_list_wordtime);
				holder.bar = (RatingBar) convertView
						.findViewById(R.id.rf_notes_browse_list_ratingbar);
				holder.play = (ImageButton) convertView
						.findViewById(R.id.rf_notes_browse_list_play_button);
				holder.im = (ImageView) convertView
						.findViewById(R.id.rf_notes_browse_list_image);
				holder.lin = (LinearLayout) convertView
						.findViewById(R.id.rf_notes_browse_list_ratingbar_lin);
				holder.name.setTextColor(getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
								: R.drawable.rf_listview_item_text_title_status_dark));
				holder.exp.setTextColor(getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
								: R.drawable.rf_listview_item_text_info_status_dark));
				holder.time.setTextColor(getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
								: R.drawable.rf_listview_item_text_info_status_dark));
				holder.exp.setTextColor(getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
								: R.drawable.rf_listview_item_text_info_status_dark));
				((TextView) convertView
						.findViewById(R.id.rf_notes_browse_list_ratingbar_text))
						.setTextColor(getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				holder.play
						.setImageResource(mainApp.isLight ? R.drawable.rf_presenter_pronsound_status
								: R.drawable.rf_presenter_pronsound_status_dark);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			final HashMap<String, Object> temp = (HashMap<String, Object>) getItem(position);

			if (temp != null) {

				holder.name.setText(temp.get("name") + "".trim());
				// The logo path is cachePath, /, did, name and .png, the same path changedList
				// writes, so images saved there show here.
				StringBuffer sb = new StringBuffer();
				sb.append(mainApp.cachePath);
				sb.append("/");
				sb.append("" + temp.get("did"));
				sb.append("" + temp.get("name"));
				sb.append(".png");
				holder.im.setTag(sb.toString());
				SoftReference<Drawable> softReference = aysnc.loadImage(
						sb.toString(), callBack);
				if (softReference != null && softReference.get() != null) {
					holder.im.setVisibility(View.VISIBLE);
					holder.im.setImageDrawable(softReference.get());
				} else {
					holder.im.setVisibility(View.GONE);
				}

				holder.play.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Row play buttons share the pool limit with the menu play, so taps beyond
						// limitpoolsize threads are dropped.
						if (mainApp.poollist.size() < mainApp.limitpoolsize) {
							Thread t = new Thread() {
								@Override
								public void run() {
									if (!mainApp.PlayWord(
											activity,
											temp.get("name") + "".trim(), ""
													+ temp.get("did"))) {

									}
									mainApp.poollist.remove(this);
								}
							};
							mainApp.poollist.add(t);
							mainApp.exepool.execute(t);
						}
					}
				});
				// desc is shown only when the field is present and not empty.
				if (temp.containsKey("desc")
						&& !"".equals(temp.get("desc") + "".trim())) {
					holder.exp.setText(temp.get("desc") + "".trim());
					holder.exp.setVisibility(View.VISIBLE);
				} else {
					holder.exp.setVisibility(View.GONE);
				}
				// a voice value of 0 means the note has no sound
				if (temp.get("voice") != null
						&& !("null").equals("" + temp.get("voice"))
						&& Integer.parseInt("" + temp.get("voice")) == 0) {
					holder.play.setVisibility(View.INVISIBLE);
					holder.name.setLayoutParams(lin1);
				} else {
					holder.play.setVisibility(View.VISIBLE);
					holder.name.setLayoutParams(lin2);
				}
				// A missing or null level counts as 0. The rating shows level / 2 rounded down, so
				// level 7 shows 3 stars.
				int tempint = 0;
				if (temp.get("level") == null
						|| ("null").equals("" + temp.get("level"))) {

				} else {
					tempint = Integer.parseInt("" + temp.get("level"));
				}
				holder.bar.setRating(tempint / 2);
				if (isReview) {
					holder.lin.setVisibility(View.VISIBLE);
					// When sorting by familiarity or by next-pass time (order ±3 or ±4), the time
					// line shows et under the reviewBestTime label; other orders show ct under the
					// addtiem label.
					if (order == -3 || order == 3 || order == -4 || order == 4) {
						holder.time.setText(getString(R.string.reviewBestTime)
								+ temp.get("et") + "".trim());
					} else {
						holder.time.setText(getString(R.string.addtiem)
								+ temp.get("ct") + "".trim());
					}
				} else {
					if (order == -3 || order == 3 || order == -4 || order == 4) {
						holder.lin.setVisibility(View.VISIBLE);
						holder.time.setText(getString(R.string.reviewBestTime)
								+ temp.get("et") + "".trim());
					} else {
						holder.lin.setVisibility(View.GONE);
						holder.time.setText(getString(R.string.addtiem)
								+ temp.get("ct") + "".trim());
					}

				}

				super.getView(position, convertView, parent);
			}

			return convertView;
		}

	}

	/**
	 * Caches the row views so that getView skips findViewById on reused rows.
	 */
	class ViewHolder {
		TextView name;
		TextView exp;
		ImageButton play;
		TextView time;
		RatingBar bar;
		ImageView im;
		LinearLayout lin;
	}

	/**
	 * Runs a NOTES_FILTER search for queryStr on the calling thread. onsc true asks for the next
	 * page, moving queryskip on by limit (for example 0 to 50), and appends. false clears the
	 * results, starts at 0 and sets a new adapter.
	 */
	private void QueryData(boolean onsc) {
		mainApp.mainLog(5, "QueryData", "start -" + onsc);
		if (onsc) {
			queryskip = queryskip + limit;
		} else {
			queryArrayList.clear();
			queryskip = 0;
		}
		queryListview.setVisibility(View.VISIBLE);
		noteshow.setVisibility(View.GONE);
		ArrayList<HashMap<String, Object>> tempList = (ArrayList<HashMap<String, Object>>) mainApp
				.getBNData(mainApp.NOTES_FILTER,
						new String[] { "key", "book_id" },
						new String[] { queryStr, mainApp.book_id },
						new String[] { "skip", "limit" },
						new int[] { queryskip, limit }).get("list");
		if (tempList != null && tempList.size() > 0) {
			queryArrayList.addAll(tempList);
		}

		if (!onsc) {
			queryAdapter = new NotesBrowseAdapter(queryArrayList, queryListview);
			queryListview.setAdapter(queryAdapter);
		}
		queryAdapter.notifyDataSetChanged();

		mainApp.mainLog(5, "QueryData", "end");
	}

	/**
	 * Sends OPENLOCALNOTE with open set to 1 or 0, then redraws both lists.
	 */
	public void OpenOfClosedReview(int i) {
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.OPENLOCALNOTE);
		msgobj.append("book_id", mainApp.book_id);
		msgobj.append("open", i);
		mainApp.sendMsg(BSON.encode(msgobj));
		ReviewSetting();
	}

	private void ReviewSetting() {
		setReviewCount();
		if (queryAdapter != null)
			queryAdapter.notifyDataSetChanged();
		if (browseAdapter != null)
			browseAdapter.notifyDataSetChanged();
	}

	/**
	 * Any non-empty id stores the current book as default_book, whatever the id's value; null or
	 * empty clears it.
	 */
	public void SetDefaultBookId(String id) {
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.SET_SYSTEM_SETTING);
		if (id != null && !"".equals(id)) {
			msgobj.append("default_book", mainApp.book_id);
		} else {
			msgobj.append("default_book", "");
		}
		mainApp.sendMsg(BSON.encode(msgobj));
	}

	/**
	 * Returns booktype from the book info, or -1 when info or booktype is missing.
	 */
	public int getBookType() {
		BasicBSONObject msgobj = new BasicBSONObject();
		msgobj.append("opt", mainApp.GET_BOOK_INFO);
		msgobj.append("book_id", mainApp.book_id);
		BasicBSONObject obj = mainApp.sendMsg(BSON.encode(msgobj));
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) obj.get("info");
		return (map != null && map.get("booktype") != null) ? Integer
				.parseInt("" + map.get("booktype")) : -1;
	}

	private void setReviewCount() {
	}

	/**
	 * Returns default_book, with null turned into an empty string.
	 */
	public String getDefaultBook() {
		BasicBSONObject object = mainApp.GetSystemSetting();
		return object.getString("default_book") == null ? "" : (("".equals(object
				.getString("default_book"))) ? "" : object
				.getString("default_book"));
	}

	/**
	 * Fetches the next page of limit notes from endskip in the current order and appends it; when
	 * iscleanlist is true, the list and endskip are cleared first. The wait dialog is shown before
	 * and hidden after through codes 2 and 3, and an empty page turns ismayscorll off. It runs on
	 * whichever thread calls it; handler code 1 and the sort popup call it from worker threads.
	 */
	private void getNotesList(final boolean iscleanlist,
			final boolean isrefreshmenu) {
		mainApp.mainLog(5, "getNotesList", "start");
		if (iscleanlist) {
			endskip = 0;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (iscleanlist) {
					browseList.clear();
				}
				browseAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(2);
				ReviewSetting();
			}
		});

		Log.e(mainApp.book_id + "", endskip + "---------" + limit + "---------"
				+ order);
		BasicBSONObject listitem = mainApp.getBNData(
				mainApp.PACKET_TYPE_LIST_NOTE_LIST,
				new String[] { "book_id" }, new String[] { mainApp.book_id },
				new String[] { "skip", "limit", "order" }, new int[] { endskip,
						limit, order });
		if (listitem != null && listitem.get("list") != null) {
			final ArrayList<HashMap<String, Object>> list = changedList((ArrayList<HashMap<String, Object>>) listitem
					.get("list"));
			int size = list.size();
			endskip += size;
			if (size > 0) {
				ismayscorll = true;
			} else {
				ismayscorll = false;
			}
			if (list != null) {
				// after the clear posted above, and with its notice, as the list's layout reads it
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						browseList.addAll(list);
						browseAdapter.notifyDataSetChanged();
					}
				});
			}
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mainApp.mainLog(5, "getNotesList", "end - runOnUiThread");
				browseAdapter.notifyDataSetChanged();
				if (isrefreshmenu) {
					invalidateOptionsMenu();
				}
				handler.sendEmptyMessage(3);
			}
		});
		mainApp.mainLog(5, "getNotesList", "end");
	}

	/**
	 * Fetches plimit notes from startskip, for a backward page or a bookmark jump, and adds them
	 * on the UI thread. With ismodityNum, Num becomes the page's last index.
	 */
	private synchronized void getNotesList(final boolean ismodityNum) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissDialog();
			}
		});
		BasicBSONObject listitem = mainApp.getBNData(
				mainApp.PACKET_TYPE_LIST_NOTE_LIST,
				new String[] { "book_id" }, new String[] { mainApp.book_id },
				new String[] { "skip", "limit", "order" }, new int[] {
						startskip, plimit, order });
		if (listitem != null && listitem.get("list") != null) {
			final ArrayList<HashMap<String, Object>> list = changedList((ArrayList<HashMap<String, Object>>) listitem
					.get("list"));
			int size = list.size();
			if (ismodityNum) {
				Num = size - 1;
			}

			if (size > 0) {
				ismayscorll = true;
			} else {
				ismayscorll = false;
			}
			// A non-empty window with skip at or below 0 takes the page at its end; every other
			// case puts it at the front.
			if (browseList.size() != 0 && skip <= 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						browseList.addAll(list);
						browseAdapter.notifyDataSetChanged();
					}
				});
			} else {
				// an earlier page goes in front of the loaded notes
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						browseList.addAll(0, list);
						browseAdapter.notifyDataSetChanged();
					}
				});
			}

		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dismissDialog();
			}
		});
	}

	/**
	 * Stores one numeric book setting, such as note_sort or reviewplay, through SET_NOTES_SETTING
	 * and logs the reply.
	 */
	private void Notesetting(String name, int i) {

		BasicBSONObject listitem = mainApp.getBNData(
				mainApp.SET_NOTES_SETTING, new String[] { "book_id" },
				new String[] { mainApp.book_id }, new String[] { name },
				new int[] { i });
		mainApp.mainLog(5, "setAi", listitem.toString());
	}

	// flag 1 is a user bookmark, flag 0 the last reading position kept at the head of the list
	private void addbookmarks(String bookmarkName, int flag) {
		if (mainApp.Marklist != null && mainApp.Marklist.size() > 0) {
			BasicBSONObject obj = (BasicBSONObject) mainApp.Marklist.get(0);
			if (flag == 1) {
				if (mainApp.Marklist.size() >= MarkNum - 1) {
					String str = getResources().getString(R.string.MarkNumlimit);
					str = str.replace("[0]", "" + (MarkNum - 1));
					mainApp.getToast(str).show();
				} else {
					if (dict_id != null && curitemid != null) {
						BasicBSONObject object = new BasicBSONObject();
						structOneMarks(object, bookmarkName, flag);
						if (obj.getInt("flag") == 1) {
							mainApp.Marklist.add(0, object);
						} else if (obj.getInt("flag") == 0) {
							mainApp.Marklist.add(1, object);
						}
						SaveReadPath(mainApp.Marklist);
						mainApp.getToast(
								mainApp.getString(R.string.success))
								.show();
					}
				}
			} else if (flag == 0) {
				if (dict_id != null && curitemid != null) {
					BasicBSONObject object = new BasicBSONObject();
					structOneMarks(object, bookmarkName, flag);
					if (obj.getInt("flag") == 0) {
						mainApp.Marklist.remove(0);
					}
					mainApp.Marklist.add(0, object);
					SaveReadPath(mainApp.Marklist);
				}

			}
		} else {
			if (dict_id != null && curitemid != null) {
				// An empty or missing list starts fresh with this one entry.
				mainApp.Marklist = new BasicBSONList();
				BasicBSONObject object = new BasicBSONObject();
				structOneMarks(object, bookmarkName, flag);
				mainApp.Marklist.add(0, object);
				SaveReadPath(mainApp.Marklist);
				if (flag == 1) {
					mainApp.getToast(
							mainApp.getString(R.string.success)).show();
				}
			}
		}
	}

	/**
	 * Fills a bookmark with the note ids, its name, desc, skip, order and voice, which are the
	 * values onActivityResult reads back to reopen the note at the same place, plus the current
	 * time and flag.
	 */
	private void structOneMarks(BasicBSONObject object, String bookmarkName,
			int flag) {
		object.append("dict_id", dict_id);
		object.append("item_id", curitemid);
		object.append("marks_name", bookmarkName);
		object.append("desc", itemdesc);
		object.append("skip", skip);
		object.append("order", order);
		object.append("voice", voice);
		String time = mainApp.getNowTime();
		object.append("time", time);
		object.append("flag", flag);
	}

	/**
	 * Resumes the inner WebView by method name through reflection, and reports the resume to
	 * MobclickAgent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		callHiddenWebViewMethod("onResume");
		MobclickAgent.onResume(this);
	}

	/**
	 * On the way out the wait dialog is dismissed, the current note is saved as the reading
	 * position through addbookmarks with flag 0, the web view and popups are released, and the
	 * default uncaught exception handler that was in place before onCreate is restored.
	 */
	@Override
	protected void onDestroy() {

		if(dialog1 != null){
			dialog1.dismiss();
		}

		super.onDestroy();
		mainApp.fileDictid = null;
		addbookmarks(curitemid, 0);
		dismissDialog();
		if (webview != null) {
			webview.destroy();
		}
		if (pWindow != null) {
			pWindow.dismiss();
		}
		if (bookmarkEditDialog != null)
			bookmarkEditDialog.dismiss();

		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		callHiddenWebViewMethod("onPause");
		MobclickAgent.onPause(this);
	}

	/**
	 * Calls a public no-argument WebView method of the given name on webview.webView through
	 * reflection; a missing method or a failed call is ignored.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (webview != null) {
			Method method;
			try {
				method = WebView.class.getMethod(name);
				method.invoke(webview.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Plays the current note. Without an mp3Url it runs PlayWord on the pool: during auto play
	 * with play_delay, play_count and play_switch and this screen as listener, so OnCompleted can
	 * move on; otherwise only when note_autoplay is 1, as a single play. With an mp3Url, the web
	 * view plays it only during auto play.
	 */
	private void automaticPlay() {
		if (TextUtils.isEmpty(mp3Url)) {
			if (mainApp.poollist.size() < mainApp.limitpoolsize) {
				Thread t = new Thread() {
					@Override
					public void run() {
						if (isPlay) {
							if (!mainApp.PlayWord(activity,
									curitemid.trim(), dict_id, 0, play_delay,
									play_count, play_switch, (OnPlayCompletedListener) NotesBrowse.this)) {

							}
						} else {

							if (autoPlay == 1) {
								if (!mainApp.PlayWord(activity,
										curitemid.trim(), dict_id)) {

								}
							}
						}

						mainApp.poollist.remove(this);
					}
				};
				mainApp.poollist.add(t);
				mainApp.exepool.execute(t);
			}
		} else {
			if (isPlay) {
				webview.play(mp3Url, true);
			}
		}
	}

	/**
	 * The step to the next note is posted to the UI thread and happens only while isPlay still
	 * holds.
	 */
	@Override
	public void OnCompleted() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isPlay) {
					GetNextPrevNote(1);
				}
			}
		});

	}

	/**
	 * Answers the player with isPlay, which turns false once auto play is stopped from the menu,
	 * by a manual step, in onStop, or at the end of the list.
	 */
	@Override
	public boolean OnInterrupt() {
		return isPlay;
	}

	/**
	 * Loads playback settings on a new thread, fetching the system settings into
	 * mainApp.DefaultSetting first when that is still null; note_autoplay defaults to 0.
	 */
	public void GetAutoPlay() {
		new Thread() {

			@Override
			public void run() {
				if (mainApp.DefaultSetting == null)
					mainApp.DefaultSetting = mainApp.GetSystemSetting();
				BasicBSONObject basicBSONObject = mainApp.DefaultSetting;
				play_count = basicBSONObject.getInt("play_count");
				play_delay = basicBSONObject.getInt("play_delay");
				play_switch = basicBSONObject.getInt("play_switch");
				if (basicBSONObject.containsField("note_autoplay")) {
					autoPlay = basicBSONObject.getInt("note_autoplay");
				} else {
					autoPlay = 0;
				}
			}
		}.start();

	}

	/**
	 * Each OnEnd callback runs automaticPlay, so a newly shown note is sounded when auto play or
	 * note_autoplay is on.
	 */
	@Override
	public void OnEnd() {
		automaticPlay();
	}

	@Override
	public void OnStart() {

	}

	/**
	 * Opens one note. The ids and voice are stored and the title is shown before the request, so
	 * the title updates even when the page fails. ok -7 offers the download with 404, which keeps
	 * cancel from stepping. Otherwise the content_url text is loaded unless it reads null, which
	 * is what the string join gives for a missing field; browsing outside search is also counted
	 * for MobclickAgent.
	 */
	private void setLink(String dict_id, String item_id, int voice1) {
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt",
				mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL);
		basicBSONObject.append("dict_id", dict_id);
		basicBSONObject.append("item_id", item_id);
		basicBSONObject.append("book_id", mainApp.book_id);
		basicBSONObject.append("review", 2);
		this.dict_id = dict_id;
		curitemid = item_id;
		voice = voice1;
		tilteText.setVisibility(View.VISIBLE);
		layout.setVisibility(View.GONE);
		setActionbarTilte(curitemid);
		setPlayEnabled();
		BasicBSONObject object5 = mainApp.sendMsg(BSON.encode(basicBSONObject));
		if (Integer.parseInt("" + object5.get("ok")) == -7) {
			DownloadDictItem(404);
		} else {
			url = "" + object5.get("content_url");
			if (url != null && !"null".equals(url)) {
				LoadUrl(url);
				ShowDetails();
				if (!isQuery) {
					MobclickAgent.onEvent(this, mainApp.umuserbrowsenotes);
				}
			}
		}
	}

	@Override
	public void notifyListView(Message message) {

	}

	@Override
	public void AddNotes() {

	}

	/**
	 * Closes the action mode and runs the request carried in the message through startThread.
	 */
	@Override
	public void delete(Message message) {
		if (mMode != null)
			mMode.finish();
		BasicBSONObject object = (BasicBSONObject) message.obj;
		startThread(object);

	}

	/**
	 * Reports success, then updates the lists through dealNoteOption.
	 */
	@Override
	public void dealDelete(Message message) {

		Toast(getResources().getString(R.string.success));

		dealNoteOption(message);
	}

	@Override
	public void share(Message message) {
		shareNote();
		if (mMode != null)
			mMode.finish();

	}

	@Override
	public void forget(Message message) {
		BasicBSONObject object = (BasicBSONObject) message.obj;
		startThread(object);
		if (mMode != null)
			mMode.finish();
	}

	/**
	 * Copies the book, dict and item ids, do_what and longClick into a new NoteThread with
	 * noteAction 308 that shares dHandler, and starts it.
	 */
	private void startThread(BasicBSONObject object) {
		nThread =  new NoteThread(mainApp, dHandler);
		nThread.noteAction = 308;
		nThread.data.append("book_id", object.getString("book_id"));
		nThread.data.append("dict_id", object.getString("dict_id"));
		nThread.data.append("item_id", object.getString("item_id"));
		nThread.data.append("do_what", object.getInt("do_what"));
		nThread.data.append("longClick", object.getBoolean("longClick"));
		nThread.start();
	}

	/**
	 * Writes the whole bookmark list as this book's readpos through SET_NOTES_SETTING and logs the
	 * reply.
	 */
	private void SaveReadPath(BasicBSONList list) {

		BasicBSONObject sendob = new BasicBSONObject();
		sendob.append("readpos", list);
		sendob.append("book_id", mainApp.book_id);
		sendob.append("opt", mainApp.SET_NOTES_SETTING);
		BasicBSONObject object3 = mainApp.sendMsg(BSON.encode(sendob));
		Log.e("object", "" + object3);

	}

	@Override
	public void getList(Message message) {

	}

	/**
	 * The title follows words opened inside the web view; OnRestoreTitle puts the note id back.
	 */
	@Override
	public void OnWordListener(String dict_id, String k, boolean isNet) {
		setActionbarTilte(k);
	}

	@Override
	public void OnGoBackListener(String k) {
		setActionbarTilte(k);
	}

	@Override
	public void OnRestoreTitle() {
		setActionbarTilte(curitemid);
	}

	/**
	 * For each row, turns the logo bytes into a PNG under cachePath named did + name + .png,
	 * written only when the file does not exist yet. It then recycles the bitmap and removes logo
	 * from the row. The list is changed in place and returned, and null comes back as null.
	 */
	public ArrayList<HashMap<String, Object>> changedList(
			ArrayList<HashMap<String, Object>> list) {
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> temp = list.get(i);
				byte[] binary = (byte[]) (byte[]) temp.get("logo");
				Bitmap bitmap = mainApp.getBitmapFromByte(binary);
				if (bitmap != null) {
					// cache the note's logo as a png named after dict id and note name
					StringBuffer sb = new StringBuffer();
					sb.append(mainApp.cachePath);
					sb.append("/");
					sb.append("" + temp.get("did"));
					sb.append("" + temp.get("name"));
					sb.append(".png");
					File file = new File(sb.toString());
					if (!file.exists()) {
						try {
							// The file is written only when its resolved path lies under
							// cachePath, since did and name come from list data.
							if (isInsideDir(new File("" + mainApp.cachePath),
									file)) {
								file.createNewFile();
								FileOutputStream fOut = new FileOutputStream(
										file);
								bitmap.compress(Bitmap.CompressFormat.PNG, 100,
										fOut);
								fOut.flush();
								fOut.close();
							}

						} catch (IOException e1) {
							e1.printStackTrace();
						}

					}
					bitmap.recycle();
					temp.remove("logo");
				}

			}
		}
		return list;
	}

	/**
	 * Compares canonical paths, so .. parts and links are resolved first. A trailing separator is
	 * added so that a sibling folder sharing the prefix does not match: dir /a/cache and file
	 * /a/cache2/x.png give the prefix /a/cache/, and no match.
	 */
	private boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Builds the modal sort popup, 170 dp wide, with the state adapter and popItemClickListener;
	 * OrderList sets the checked row again before each show.
	 */
	private void initPopuWindows() {
		stateAdapter = new EntryStateAdapter(this, entryStateList, mainApp);
		pWindow = new IcsListPopupWindow(this);

		stateAdapter.setSelected(order);
		pWindow.setContentWidth(mainApp.dip2px(this, 170));
		pWindow.setModal(true);
		pWindow.setAdapter(stateAdapter);
		pWindow.setOnItemClickListener(popItemClickListener);
	}

	// maps a note_sort value to its row in the sort popup
	private int getORderValue(int order) {
		// Unknown values fall back to row 0; for example, -3 gives row 3, the
		// familiarity-descending label.
		int v = 0;
		switch (order) {
		case -1:
			v = 1;
			break;
		case 1:
			v = 0;
			break;
		case -3:
			v = 3;
			break;
		case 3:
			v = 2;
			break;
		case -4:
			v = 5;
			break;
		case 4:
			v = 4;
			break;
		case 2:
			v = 6;
			break;
		case -2:
			v = 7;
			break;

		default:
			break;
		}

		return v;
	}

	/**
	 * Shared wait dialog behind showDialog and dismissDialog.
	 */
	private ProgressBarDialog dialog1;

	/**
	 * Creates the shared wait dialog on first use and shows it, unless this screen is finishing.
	 */
	private void showDialog() {

		if (NotesBrowse.this == null || isFinishing()) {

		} else {
			if (dialog1 == null)
				dialog1 = new ProgressBarDialog(this);
			dialog1.show();
		}

	}

	/**
	 * Hides the dialog rather than dismissing it, so the same dialog can be shown again; onDestroy
	 * dismisses it.
	 */
	private void dismissDialog() {
		if (this == null || isFinishing()) {
		} else {
			if (dialog1 != null && dialog1.isShowing())
				dialog1.hide();
		}
	}

	@Override
	public void move(Message message) {

	}

	/**
	 * Previous and next requests from the web view run on the UI thread and stop auto play, as the
	 * menu buttons do.
	 */
	@Override
	public void Prev() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				isPlay = false;
				GetNextPrevNote(-1);
			}
		});

	}

	@Override
	public void Next() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				isPlay = false;
				GetNextPrevNote(1);
			}
		});
	}

	/**
	 * Full screen hides the action bar; back also brings it back if CloseFs never came.
	 */
	@Override
	public void OpenFS() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getSupportActionBar().hide();
			}
		});

	}

	@Override
	public void CloseFs() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				getSupportActionBar().show();
			}
		});

	}

	/**
	 * After a move to another notebook, the note leaves the list it came from. The index is
	 * lowered so the next forward step lands on the note that followed, and the list page returns.
	 */
	@Override
	public void changStorageSuccess() {
		if (isQuery) {
			queryArrayList.remove(queryNun);
			queryNun--;
			queryAdapter.notifyDataSetChanged();
		} else {
			browseList.remove(Num);
			Num--;
			browseAdapter.notifyDataSetChanged();
		}
		ShowList();
		tilteText.setVisibility(View.GONE);
		layout.setVisibility(View.VISIBLE);
		setReviewCount();

	}

}
