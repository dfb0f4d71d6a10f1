/*
 * Shows one dictionary entry at a time in an HTML5WebView and lets the user page back and forth
 * through a list of entries shared with the application object (mainApp.entryList). When the list
 * runs out in either direction, getData starts a DictThread, and the handler splices the returned
 * batch onto the front or back of the list before GetNextDictEntryItem moves on. Pronunciation
 * runs either through the web view for an mp3 URL or through mainApp.PlayWord on the app's thread
 * pool, and auto-play advances to the next entry when playback completes. onDestroy saves a
 * reading-position record, uploads per-entry study times for task lists (type 4) and stores review
 * progress back into the app object.
 */
package com.altavel.mwdao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.sns.UMSnsService;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.AddNote;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.main.SearchActivity;
import com.altavel.mwdao.reminterface.OnLoadingCompletedListener;
import com.altavel.mwdao.reminterface.OnPlayCompletedListener;
import com.altavel.mwdao.reminterface.OnWebListener;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.tools.thread.SaveEntryMarks;
import com.altavel.mwdao.ui.dialog.ButtonDialog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

/**
 * Registered with its own HTML5WebView as the playback, loading, word-lookup and browse callback
 * target, so page gestures such as Prev/Next and full screen come back through the methods at the
 * end of this class.
 */
public class BookItemDetail extends RemwordActionbarActivity implements
		OnPlayCompletedListener, OnLoadingCompletedListener, OnWebListener,
		HTML5WebView.OnBrowseInterface {
	private RemwordApp mainApp;
	// 记录当前变量
	private String dict_id, item_id, uri, desc, task_id, tree_id = "",
			mp3Url;
	/**
	 * state defaults to 2 and is sent with every list query. num is the index of the shown entry
	 * in QueryList. limit is the page size asked of the server.
	 */
	private int state = 2, order, total_count, num, rememberMode, voice, type,
			reviewCount = 0, today_learn_count = 0, pos, limit, study_tmpl = 1;
	/**
	 * Built in initWidget and shown once by GetNextDictEntryItem when the day's review target is
	 * reached.
	 */
	private ButtonDialog studyCompletedDialog = null;// 调用结束提示对话框
	private boolean isPlay = false, isQuery, onend_flag = true;// isPlay 仅控制暂停/播放按钮 这个标志，调用端无法获知其他，inQuery为标志是否为查询来源
	/**
	 * Set when an entry starts showing. GetNextDictEntryItem and setTaskhadLook turn the elapsed
	 * time into whole seconds for the "time" field of task entries.
	 */
	private long STARTTIME;

	private TextView learnCountToday;// 今日答题统计信息显示
	private TextView TotalEntryCount;// 顶部总条目数显示
	private ImageButton search, play;
	private BookItemDetail context = this;
	private View searchBarView;

	private HTML5WebView bookItemDetailContent;
	private LinearLayout layout;
	private RelativeLayout todayLearnLayout;// 今日统计提示条
	private RelativeLayout bookItemFrame;
	private TextView frameItemName;

	/**
	 * The same list object as mainApp.entryList, set in onCreate, so entries appended here are
	 * visible through the app object until onDestroy clears that reference.
	 */
	private ArrayList<BasicBSONObject> QueryList;// 查询被点击词条时，从另一画面传递过来的列表

	private Intent intent;
	private Bundle bundle;

	private AddNote addNote;

	private ArrayList<BasicBSONObject> cacheList = null;
	/**
	 * tempNum holds the direction of the pending fetch (1 forward, -1 backward) so the handler
	 * knows where to splice the batch. The play_* and autoPlay values are filled in by the
	 * settings thread started in onCreate.
	 */
	private int tempNum, play_count, play_delay, play_switch, autoPlay;
	/**
	 * isCanDownload and isCanUpload say whether more entries may exist after the last and before
	 * the first list item. isDownEntry is true while a list fetch is running, and
	 * GetNextDictEntryItem does nothing until it clears.
	 */
	private boolean isCanDownload = true, isCanUpload = true, isDownEntry = false;
	final private String TAG = BookItemDetail.class.getSimpleName();
	/**
	 * Saved before installing the app's crash handler so onDestroy can put it back.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	/**
	 * Passed in through the intent and stored unchanged in every bookmark record built by
	 * initCurrentMarks.
	 */
	ArrayList<HashMap<String, Object>> stack_map = null;

	Handler handler = new Handler() {// 处理后台线程返回的数据
		public void handleMessage(Message msg) {
			// Messages are dropped if the thread handling them has been interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// A what=0 reply tagged arg1 10 also clears the fetch flag. Without this,
					// isDownEntry would stay true and every later navigation call would be
					// ignored.
					if (msg.arg1 == 10) {
						isDownEntry = false;
					}
					break;
				case 1:// 加载当前词条
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoadingItemURL();
						}
					});
					break;
				// No break follows, so after queuing the load this case runs the case 4 code on
				// the same message.
				case 3:
					runOnUiThread(new Runnable() {
						public void run() {
							loadurl(uri);
						}
					});
					// 继续更新答题统计
				case 4: // 获取当天答题统计信息
					if (msg.obj != null) {
						learnCountToday.setText(mainApp.getResources()
								.getString(R.string.toadystudynum) + msg.obj);
						// The count is parsed only when a value arrived.
						today_learn_count = Integer.parseInt(msg.obj + "");
					}
					break;
				case 10:// 获取词条列表完成
					// Cleared first so that the GetNextDictEntryItem call at the end of this case
					// is not ignored.
					isDownEntry = false;
					cacheList = (ArrayList<BasicBSONObject>) msg.obj;
					// A full page (size >= limit) means more entries may follow in that direction.
					// For example, with limit 20 and 12 items returned, the flag is false, so that
					// end is never fetched again.
					boolean tempflag = cacheList.size() < limit ? false : true;
					// For a backward batch [a,b,c], the list becomes [c,b,a,old...] and num
					// becomes 3. GetNextDictEntryItem(-1) then decrements num to 2 and shows a,
					// the first item returned.
					if (tempNum == -1) {
						isCanUpload = tempflag;
						ArrayList<BasicBSONObject> tempList = new ArrayList<BasicBSONObject>();
						for (BasicBSONObject map : cacheList)
							tempList.add(0, map);
						QueryList.addAll(0, tempList);
						num = cacheList.size();
					} else {
						isCanDownload = tempflag;
						// For a forward batch, num points at the old last index, so the following
						// GetNextDictEntryItem(1) increments it onto the first new item. On an
						// empty list, num becomes -1 and then 0.
						num = QueryList.size() - 1;
						QueryList.addAll(cacheList);
					}
					GetNextDictEntryItem(tempNum);
					break;
				}
			}
		}
	};

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the cancel button finishes the activity. Either button hides the dialog.
			if (view.getId() != studyCompletedDialog.confirm.getId()
					&& view.getId() == studyCompletedDialog.cancel.getId()) {
				context.finish();
			}
			studyCompletedDialog.hide();
		}
	};

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.equals(search)) {
				Intent intent = new Intent();
				intent.putExtra("key", item_id);
				intent.setClass(context, SearchActivity.class);
				startActivity(intent);
			} else if (v.equals(bookItemFrame)) {
				// Clicking the cover frame hides it and shows the page beneath. The blank name
				// still passes the null check in setFrameVisibility.
				setFrameVisibility(" ", false);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 添加笔记
		menu.add(Menu.NONE, Menu.FIRST, 0, "添加笔记")
				.setIcon(
						mainApp.isLight ? R.drawable.rf_entry_addnotes
								: R.drawable.rf_entry_addnotes_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// 上一条
		menu.add(Menu.NONE, Menu.FIRST + 1, 0, "上一条")
				.setIcon(
						mainApp.isLight ? R.drawable.rf_navigation_previous_tem
								: R.drawable.rf_navigation_previous_tem_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// The pronunciation item appears only if there is an mp3 URL or a voice setting above
		// zero. It reads mp3Url and voice from initBundle, so it reflects the entry that was
		// opened, not later ones.
		if (!TextUtils.isEmpty(mp3Url) || voice > 0) {
			// 发音按钮
			menu.add(Menu.NONE, Menu.FIRST + 6, 0, "voice")
					.setIcon(
							mainApp.isLight ? R.drawable.rf_presenter_pronsound_status1
									: R.drawable.rf_presenter_pronsound_status1_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// 下一条
		menu.add(Menu.NONE, Menu.FIRST + 2, 0, "下一条")
				.setIcon(
						mainApp.isLight ? R.drawable.rf_navigation_next_item
								: R.drawable.rf_navigation_next_item_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		SubMenu sub = menu.addSubMenu("更多").setIcon(
				mainApp.isLight ? R.drawable.rf_menu_light
						: R.drawable.rf_menu_dark);
		// 纠错
		sub.add(Menu.NONE, Menu.FIRST + 3, 0, "纠错");
		// 分享
		sub.add(Menu.NONE, Menu.FIRST + 4, 0, "分享");
		// 评论
		sub.add(Menu.NONE, Menu.FIRST + 5, 0, "评论");
		// 书签管理
		sub.add(Menu.NONE, Menu.FIRST + 9, 0, "书签管理");
		// 添加书签
		sub.add(Menu.NONE, Menu.FIRST + 7, 0, "加入书签");
		// Pins the overflow submenu's own action-bar item so it is always shown.
		sub.getItem()
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and window background are chosen before super.onCreate, while no views exist
		// yet.
		mainApp = (RemwordApp) BookItemDetail.this.getApplication();
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		// The app's crash handler replaces the process-wide default for as long as this activity
		// lives.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread
				.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(
						this));
		// Reads the playback settings off the UI thread. A missing auto_play key counts as 0,
		// meaning no automatic single playback in automaticPlay.
		new Thread() {
			public void run() {
				BasicBSONObject temp = mainApp.GetSystemSetting();
				play_count = temp.getInt("play_count");
				play_delay = temp.getInt("play_delay");
				play_switch = temp.getInt("play_switch");
				if (!temp.containsField("auto_play"))
					autoPlay = 0;
				else
					autoPlay = temp.getInt("auto_play");
			};
		}.start();
		setContentView(R.layout.rf_book_item_detail);
		BookItemDetail.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);// 控制音频输出
		// Must run before the code below, which reads bundle, dict_id, item_id and the display
		// flags it sets.
		initBundle();
		if (mainApp.entryList == null)
			mainApp.entryList = new ArrayList<BasicBSONObject>();
		QueryList = mainApp.entryList;
		desc = bundle.getString("desc");
		initWidget();
		// AddNote works on the web view, so it is built after initWidget creates that view. When a
		// note is finished, the Over callback moves to the next entry.
		addNote = new AddNote(this, bookItemDetailContent, dict_id);
		addNote.setOnAddOverListener(new AddNote.onAddListener() {

			@Override
			public void Over() {
				GetNextDictEntryItem(1); // 下一条
			}

			@Override
			public void Confirm() {
			}

			@Override
			public void Cancel() {
			}

			@Override
			public void Back() {
			}
		});
		MobclickAgent.onEvent(context, mainApp.umuserlbrowsedicts);
		// With no starting entry, the first page is fetched forward from pos -1 with no name. The
		// handler's case 10 then shows the first item.
		if (item_id == null || "".equals(item_id)) {// 未传入词条时，从第一条开始获取
			tempNum = 1;
			getData(1, -1, null);
		} else {// 已传入词条时直接加载
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isQuery)
						loadurl(uri);
					else
						LoadingItemURL();
				}
			});
			// Only query-sourced entries fetch the daily count here. LoadingItemURL fetches it
			// itself for the other path.
			if (isQuery)
				getTodayLearn();// 获取今天答题数量
		}
		STARTTIME = System.currentTimeMillis();
	}

	@SuppressWarnings("unchecked")
	private void initBundle() {
		intent = getIntent();
		bundle = intent.getBundleExtra("bookItemInfo");
		// Missing int keys read as 0 except where a default is given: state 2, pos -1, and num,
		// voice, type and remember_mode 0.
		study_tmpl = bundle.getInt("study_tmpl");
		state = bundle.getInt("state", 2);// 记录传入近来的state 值
		isQuery = bundle.getBoolean("query"); // 记录是否为查询来源
		rememberMode = bundle.getInt("remember_mode", 0);
		dict_id = bundle.getString("dict_id");// 获取传入的参数
		item_id = bundle.getString("name");
		task_id = bundle.getString("task_id");
		voice = bundle.getInt("voice", 0);
		type = bundle.getInt("type", 0);
		// Type 4 lists (study tasks) never fetch more entries in either direction, so navigation
		// stays inside the list passed in.
		if (type == 4) {
			isCanDownload = false;// 判断是否可以下载
			isCanUpload = false;// 判断是否可以上传
		}
		mainApp.mainLog(Log.WARN, TAG, "type = "+type);
		total_count = bundle.getInt("total_count");// 获取总生词量
		reviewCount = bundle.getInt("reviewcount");
		order = bundle.getInt("order");
		pos = bundle.getInt("pos", -1);
		tree_id = bundle.getString("tree_id");
		uri = bundle.getString("content_url");
		mp3Url = bundle.getString("mp3Url");
		num = bundle.getInt("num", 0);
		mainApp.mainLog(Log.WARN, TAG, "onCreate num: " + num
				+ "  content_url : " + uri);
		limit = bundle.getInt("limit");
		stack_map = (ArrayList<HashMap<String, Object>>) intent
				.getSerializableExtra("stack");
	}

	@Override
	protected void onStop() {
		isPlay = false;
		super.onStop();
	}

	public void LoadingItemURL() {
		// Captures the entry that was current when the request started, so the UI callback can
		// compare it against item_id.
		final String id = item_id;
		new Thread() {
			public void run() {
				// The server reply supplies the content URL, which replaces the uri that was
				// passed in for this entry.
				final BasicBSONObject object = mainApp.getBNData(
						mainApp.PACKET_TYPE_GET_DICT_ITEM_CONTENT_URL,
						new String[] { "dict_id", "item_id" }, new String[] { dict_id,
								id }, null, null); // 连接服务器获取词条信息
				mainApp.mainLog(Log.WARN, TAG, "object : " + object);
				getTodayLearn();// after the read is logged, so the count includes this entry
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A reply for an entry that was left meanwhile is not shown.
						if (!TextUtils.equals(id, item_id))
							return;
						uri = object.get("content_url") + "";
						loadurl(uri);
					}
				});
			}
		}.start();
	}

	public void initWidget() {
		mainApp.mainLog(Log.WARN, TAG, "111111111初使化组建");
		// 设置顶部返回
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		// Turns on the custom action-bar view so the search/play bar set below is displayed.
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		// 顶部动作按钮
		searchBarView = getLayoutInflater().inflate(
				R.layout.rf_dict_comment_btn, null);
		search = (ImageButton) searchBarView
				.findViewById(R.id.rf_user_send_commentview);
		search.setImageResource(mainApp.isLight ? R.drawable.rf_action_search
				: R.drawable.rf_action_search_dark);
		play = (ImageButton) searchBarView
				.findViewById(R.id.rf_user_send_commentplay);
		play.setImageResource(mainApp.isLight ? R.drawable.rf_play
				: R.drawable.rf_play_dark);
		play.setVisibility(View.VISIBLE);
		// The button toggles isPlay and its icon. Starting playback runs automaticPlay, and
		// stopping only clears the flag, which OnCompleted and OnInterrupt consult.
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isPlay) {
					play.setImageResource(mainApp.isLight ? R.drawable.rf_play
							: R.drawable.rf_play_dark);
					isPlay = false;
				} else {
					play
							.setImageResource(mainApp.isLight ? R.drawable.rf_pause
									: R.drawable.rf_pause_dark);
					isPlay = true;
					automaticPlay();
				}
			}
		});
		mainApp.mainLog(Log.WARN, TAG, "222222222222初使化组建");
		getSupportActionBar().setTitle(item_id);
		search.setOnClickListener(click);
		studyCompletedDialog = new ButtonDialog(context);
		studyCompletedDialog.setTitle(mainApp.getResources().getString(
				R.string.dialogtitle));
		studyCompletedDialog.setContent("今天学习任务已经完成，是否需要继续学习？");
		studyCompletedDialog.setConfirm(mainApp
				.getString(R.string.comeonlearn), onClick);
		studyCompletedDialog
				.setCancel(mainApp.getString(R.string.back), onClick);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);

		// & binds tighter than |, so the horizontal gravity bits are cleared and then RIGHT is
		// set, keeping any vertical gravity.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK
				| Gravity.RIGHT;
		getSupportActionBar().setCustomView(searchBarView, lp);
		mainApp.mainLog(Log.WARN, TAG, "333333333333333初使化组建");
		// 获取今日统计layout
		todayLearnLayout = (RelativeLayout) findViewById(R.id.rf_status_bar_layout);
		if (mainApp.isLight) {// 设置背景颜色及字体颜色
			todayLearnLayout
					.setBackgroundDrawable(context.getResources().getDrawable(
							R.color.descfontcolor));
		} else {
			todayLearnLayout.setBackgroundDrawable(context.getResources()
					.getDrawable(R.color.todaylearn_color));
		}
		// 显示今日答题数量
		learnCountToday = (TextView) findViewById(R.id.rf_learn_count_today);

		// 显示词典总词条数
		TotalEntryCount = (TextView) findViewById(R.id.rf_total_entry_count);
		TotalEntryCount.setText(mainApp.getResources().getString(
				R.string.dictstotalnum)
				+ total_count);
		// 设置字体颜色
		TotalEntryCount
				.setTextColor(mainApp.isLight ? getResources().getColor(
						R.color.titlecolor) : getResources().getColor(
						R.color.noinfo_textcolor));
		// 设置字体颜色
		learnCountToday
				.setTextColor(mainApp.isLight ? getResources().getColor(
						R.color.titlecolor) : getResources().getColor(
						R.color.noinfo_textcolor));
		layout = (LinearLayout) findViewById(R.id.rf_book_item_detail_content);
		// The web view is created in code and added to the content layout, with this activity
		// registered for browse, playback and loading callbacks.
		bookItemDetailContent = new HTML5WebView(context);
		bookItemDetailContent.setOnBrowseInterface(this);
		bookItemDetailContent.setPlayOnPlayCompletedListener(this);
		bookItemDetailContent.setOnWebListener(this);
		mainApp.mainLog(Log.WARN, TAG, "44444444444444初使化组建");
		layout.addView(bookItemDetailContent, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		bookItemFrame = (RelativeLayout) findViewById(R.id.rf_item_detail_frame_layout);
		frameItemName = (TextView) findViewById(R.id.frame_item_name);
		bookItemFrame.setOnClickListener(click);
		mainApp.mainLog(Log.WARN, TAG, "55555555555555初使化组建");
		// Applies the cover-frame rules for the starting entry, using rememberMode and study_tmpl
		// from initBundle.
		setFrameVisibility(item_id, true);
		mainApp.mainLog(Log.WARN, TAG, "666666666初使化组建");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Any menu action first stops auto-play, resetting the button icon and the flag.
		if (isPlay) {
			play.setImageResource(mainApp.isLight ? R.drawable.rf_play
					: R.drawable.rf_play_dark);
			isPlay = false;
		}
		switch (item.getItemId()) {
		case Menu.FIRST:
			addNote.AddNote(dict_id, item_id, desc);
			break;
		case Menu.FIRST + 1:// 上一个
			GetNextDictEntryItem(-1);
			break;
		case Menu.FIRST + 2:// 下一个
			GetNextDictEntryItem(1);
			break;
		case Menu.FIRST + 5:// 评论
			Intent intentcomment = new Intent();
			// Writes the ids into the activity's shared bundle before handing it on, so later
			// reads of that bundle see them too.
			bundle.putString("dict_id", dict_id);
			bundle.putString("item_id", item_id);
			intentcomment.putExtra("EntryInfo", bundle);
			intentcomment.setClass(context, UserEntryComment.class);
			startActivity(intentcomment);
			break;
		case Menu.FIRST + 3:// 错漏反馈
			bookItemDetailCorrection(dict_id, item_id);
			break;
		case Menu.FIRST + 6:// 单词发音
			mainApp
					.mainLog(Log.WARN, TAG, "case " + (Menu.FIRST + 6)
							+ "----->>>>>" + "name = " + item_id.trim()
							+ "  ,voice = " + voice + ",   size = "
							+ mainApp.poollist.size() + ",   limitpoolsize = "
							+ mainApp.limitpoolsize);
			// Empties the shared pool list, so the size check below passes whenever limitpoolsize
			// is positive.
			mainApp.poollist.removeAll(mainApp.poollist);
			if (TextUtils.isEmpty(mp3Url)) {
				if (mainApp.poollist.size() < (mainApp.limitpoolsize)) {
					Thread t = new Thread() {
						public void run() {
							mainApp.mainLog(Log.WARN, TAG, "点击发音name = "
									+ item_id.trim() + "  ,voice = " + voice
									+ ", dict_id: " + dict_id);
							if (!mainApp.PlayWord(context, item_id.trim(),
									dict_id, voice)) {
							}
							// The task removes itself from the pool list once playback returns,
							// freeing a slot.
							mainApp.poollist.remove(this);
						};
					};
					mainApp.poollist.add(t);
					mainApp.exepool.execute(t);
				}
			} else {
				bookItemDetailContent.play(mp3Url);
			}
			break;
		case Menu.FIRST + 4:
			new Thread() {
				public void run() {
					BasicBSONObject objcet = mainApp.getBNData(
							mainApp.CREATESHARE, new String[] { "dict_id",
									"item_id" },
							new String[] { dict_id, item_id }, null, null);
					// Shares only when the server reports ok > 0 and returns a text field. A
					// missing desc or name becomes an empty string.
					if (objcet.getInt("ok") > 0) {
						final String desc, name;
						if (objcet.getString("desc") == null) {
							desc = "";
						} else {
							desc = objcet.getString("desc");
						}
						if (objcet.getString("name") == null) {
							name = "";
						} else {
							name = objcet.getString("name");
						}
						if (objcet.getString("text") != null) {
							String message = name + "\n" + "内容摘要:" + desc;
							// Messages longer than 100 characters are cut to 100 and then
							// suffixed, so for example a 150-character message becomes 100
							// characters plus the suffix.
							if (message.length() > 100) {
								message = message.substring(0, 100) + "..." + "详情:";
							}
							final String shareText = message;
							runOnUiThread(new Runnable() {
								public void run() {
									UMSnsService.share(BookItemDetail.this, shareText, null);
									MobclickAgent.onEvent(context, mainApp.umuserdictshare);
								}
							});
						}
					}
				}
			}.start();
			break;
		case Menu.FIRST + 7:
			// Bookmarking and bookmark management are disabled when the bundle carries
			// entry_filter = true.
			if (!bundle.getBoolean("entry_filter", false)) {
				saveEntryRecord(1);
			}
			break;
		case Menu.FIRST + 9:
			if (!bundle.getBoolean("entry_filter", false)) {
				// Refreshes mainApp.marksObject with the current position before ListMark opens,
				// so that screen can add it.
				initCurrentMarks(1);
				final Intent intent = new Intent();
				intent
						.setClass(
								context,
								ListMark.class);
				intent.putExtra("dict_id", dict_id);
				intent.putExtra("ISNote", false);
				intent.putExtra("add_flag", true);
				intent.putExtra("dict_info", bundle);
				startActivity(intent);
			}
			break;
		case android.R.id.home:
			context.finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * arg is the direction, -1 for previous and 1 for next. Other values only record the time or
	 * show the dialog, set tempNum and update the title.
	 */
	public void GetNextDictEntryItem(final int arg) {
		if (!isDownEntry) {
			mainApp.poollist.removeAll(mainApp.poollist);
			mainApp.mainLog(Log.WARN, TAG, "reviewCount = " + reviewCount
					+ ",  today_learn_count = " + today_learn_count);
			// For task lists, the seconds spent on the entry being left are stored in its "time"
			// field. The timer restarts only when a later entry exists.
			if (type == 4) {
				QueryList.get(num).append("time",
						(System.currentTimeMillis() - STARTTIME) / 1000L);
				if (num < QueryList.size() - 1){
					 STARTTIME = System.currentTimeMillis();
				 }
			} else {
				// The completion dialog shows once per activity, when today's count equals the
				// review target or is one below it. For example, with a target of 30, a count of
				// 29 or 30 triggers it.
				if (reviewCount > 0
						&& (reviewCount == today_learn_count || reviewCount == today_learn_count + 1)
						&& isgoon) {
					isgoon = false;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isPlay = false;
							studyCompletedDialog.show(); // 显示学习结束提示
						}
					});
				}
			}
			tempNum = arg;
			// Stops OnEnd from restoring the bookmarked scroll position on pages reached by
			// navigation.
			onend_flag = false;
			if (arg == -1) {
				// An empty list is refilled from the original pos and item_id instead of stepping
				// num.
				if (QueryList.size() == 0 && isCanUpload) {
					getData(arg, pos, item_id);// 从数据库中获取数据
					return;
				}
				num--;
				if (num >= 0) {
					getEntry(num);
				} else {
					// Undoes the step past the start. Then either the "first entry" toast shows,
					// or the page before the current first item is fetched using its pos and name.
					num++;
					if (!isCanUpload) {
						runOnUiThread(new Runnable() {
							public void run() {
								mainApp
										.getToast(
												mainApp.getResources()
														.getString(
																R.string.NumberOne))
										.show();
							};
						});
						return;
					}
					getData(-1, QueryList.get(0).getInt("pos"), QueryList.get(
							0).getString("name"));
				}
			} else if (arg == 1) { // 下一条
				if (QueryList.size() == 0 && isCanDownload) {
					getData(arg, pos, item_id);// 从数据库中获取数据
					return;
				}
				num++;
				if (num < QueryList.size()) {// 小于list最大长度，则显示数据
					getEntry(num);

				} else {
					// Undoes the step past the end. Then either the "last entry" toast shows, or
					// the page after the current last item is fetched using its pos and name.
					num--;
					if (!isCanDownload) {// 最后一个
						runOnUiThread(new Runnable() {
							public void run() {
								mainApp
										.getToast(
												mainApp.getResources()
														.getString(
																R.string.NumberLast))
										.show();
							};
						});
						return;
					}
					getData(1, QueryList.get(QueryList.size() - 1).getInt(
							"pos"), QueryList.get(QueryList.size() - 1)
							.getString("name"));
				}
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					getSupportActionBar().setTitle(item_id);
				}
			});
		}

	}

	/**
	 * Makes the daily-target dialog appear only on the first qualifying navigation.
	 */
	private boolean isgoon = true;

	/**
	 * Copies the entry's fields into the current-entry state, then loads it. Query entries load
	 * their stored URL directly, while others ask the server for the URL first. An index outside
	 * the list leaves everything unchanged.
	 */
	public void getEntry(int index) {
		try {
			BasicBSONObject tempMap = QueryList.get(index);
			mainApp.mainLog(Log.WARN, TAG, tempMap.toString());
			item_id = tempMap.get("name") + "";
			uri = tempMap.get("content_url") + "";
			desc = tempMap.get("desc") + "";
			// Throws if the entry has no pos, so every list item is expected to carry one.
			pos = tempMap.getInt("pos") + 0;
			mp3Url = tempMap.getString("mp3url");
			// 判断frame是否被开启，做出相应到处理和初使化
			setFrameVisibility(item_id, true);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isQuery) {
						loadurl(uri);
					} else {
						LoadingItemURL();
					}
				}
			});
			if (isQuery)
				getTodayLearn();
		} catch (IndexOutOfBoundsException e) {
		}
	}

	public void ConfirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(mainApp.getResources().getString(R.string.systemexit));
		ad.setMessage(mainApp.getResources().getString(R.string.IsExit));
		ad.setPositiveButton(mainApp.getResources().getString(R.string.YES),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						BookItemDetail.this.finish();
					}
				});
		ad.setNegativeButton(mainApp.getResources().getString(R.string.NO),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						return;
					}
				});
		ad.show();
	}

	public void bookItemDetailCorrection(String bookID, String bookIteamID) {

		// Opens the correction screen only when both ids are non-empty. A null id throws here.
		if (bookID.length() > 0 && bookIteamID.length() > 0) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("dict_id", bookID);
			bundle.putString("item_id", bookIteamID);
			intent.setClass(this, CorrectionActivty.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	public void loadurl(String url) {
		// Registers for the loading callback on every load, because onKeyDown removes it when
		// leaving.
		bookItemDetailContent.setOnLoadingCompletedListener(this);
		bookItemDetailContent.loadUrl(url, mp3Url, dict_id, "", item_id, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent();
			intent.putExtra("key", item_id);
			intent.setClass(context, SearchActivity.class);
			startActivity(intent);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps through the web view's history first. Only with no history does it stop
			// sound and loading, detach the loading listener and finish.
			if (bookItemDetailContent.canGoBack()) {
				bookItemDetailContent.goBack();
			} else {
				mainApp.poollist.removeAll(mainApp.poollist);
				bookItemDetailContent.playePause();
				bookItemDetailContent.stopLoading();
				bookItemDetailContent.setOnLoadingCompletedListener(null);
				isPlay = false;
				context.finish();
			}
		}
		// Always reports the key as unhandled.
		return false;
	}

	private void callHiddenWebViewMethod(String name) {
		// 反射调用webView对象指定的名称的方法
		if (bookItemDetailContent != null) {
			try {
				// Looks up a public no-argument WebView method by name and calls it on the inner
				// webView. If the method is missing or the call fails, nothing happens.
				Method method = WebView.class.getMethod(name);
				method.invoke(bookItemDetailContent.webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	private void setFrameVisibility(final String item_id, final boolean flag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The cover frame, which shows only the entry name, applies only in remember mode
				// 1.
				if (rememberMode == 1 && item_id != null) {
					// Text size shrinks with name length: under 20 chars 27dip, 20-39 25dip, 40-59
					// 23dip, 60-79 20dip, 80-119 17dip, and 12dip otherwise. For example, a
					// 45-character name gets 23dip.
					if (item_id.length() < 20) {
						frameItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(context, 27));
					} else if (19 < item_id.length()
							&& item_id.length() < 40) {
						frameItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(context, 25));
					} else if (39 < item_id.length()
							&& item_id.length() < 60) {
						frameItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(context, 23));
					} else if (59 < item_id.length()
							&& item_id.length() < 80) {
						frameItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(context, 20));
					} else if (79 < item_id.length()
							&& item_id.length() < 120) {
						frameItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(context, 17));
					} else {
						frameItemName.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.dip2px(context, 12));
					}
					frameItemName.setText(item_id);
					// Template 1 always shows the content. Other templates show the cover when
					// flag is true and the content when it is false.
					if (study_tmpl == 1) {
						bookItemFrame.setVisibility(View.GONE);
						layout.setVisibility(View.VISIBLE);
					} else {
						if (flag) {
							// 若flag为true,则直接显示下一个分屏
							bookItemFrame.setVisibility(View.VISIBLE);
							layout.setVisibility(View.GONE);
						} else {
							// flag为false,隐藏角标
							bookItemFrame.setVisibility(View.GONE);
							layout.setVisibility(View.VISIBLE);
						}
					}
				} else {
					bookItemFrame.setVisibility(View.GONE);
					layout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		mainApp.syncData(0, dict_id);
		// When finishing, the page is blanked and the content view replaced before the web view is
		// destroyed below.
		if (this.isFinishing()) {
			bookItemDetailContent.loadUrl("about:blank", "", "", "", "", 0);
			setContentView(new FrameLayout(this)); // 避免窗口内存泄露
		}
		// A position record with addmarks 0 is saved on exit unless entry filtering is on.
		if (!bundle.getBoolean("entry_filter", false))
			saveEntryRecord(0);
		// Runs while QueryList still holds the entries, since it reads the "time" fields stamped
		// during navigation.
		if (type == 4)
			setTaskhadLook();
		// Drops the shared list from the app object, so the next detail screen starts from a fresh
		// list.
		mainApp.entryList = null;
		cacheList = null;
		bookItemDetailContent.destroy();
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		if (studyCompletedDialog != null) {
			studyCompletedDialog.dismiss();
		}
		// Review progress is written back only while the app's cached task is younger than
		// GETNEXTTIME. A task without a list is discarded.
		if (reviewCount > 0 && mainApp.TaskObject != null
				&& System.currentTimeMillis() - mainApp.CACHTIMESTART < mainApp.GETNEXTTIME) { // 缓存未超时则保存当前任务进度
			ArrayList<BasicBSONObject> templist = (ArrayList<BasicBSONObject>) mainApp.TaskObject
					.get("list");
			mainApp.TaskID = dict_id;
			mainApp.taskCount = reviewCount;
			mainApp.TodayLearn = today_learn_count;
			if (templist == null)
				mainApp.TaskObject = null;
			else
				mainApp.TaskObject.append("list", mainApp.travelList(templist));
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void automaticPlay() {
		// Without an mp3 URL, playback goes through mainApp.PlayWord on the thread pool, limited
		// by limitpoolsize. With a URL, the web view plays it, but only during auto-play.
		if (TextUtils.isEmpty(mp3Url)) {
			if (mainApp.poollist.size() < (mainApp.limitpoolsize)) {
				Thread t = new Thread() {
					public void run() {
						// During auto-play, the settings-driven call is passed this activity as
						// the listener so OnCompleted can advance. Otherwise the word is spoken
						// once only when auto_play and voice are both 1.
						if (isPlay) {
							mainApp.PlayWord(context, item_id.trim(), dict_id,
									voice, play_delay, play_count, play_switch,
									BookItemDetail.this);
						} else {
							if (autoPlay == 1 && voice == 1)
								mainApp.PlayWord(context, item_id.trim(),
										dict_id);
						}
						mainApp.poollist.remove(this);
					}

				};
				mainApp.poollist.add(t);
				mainApp.exepool.execute(t);
			}
		} else if (isPlay) {
			bookItemDetailContent.play(mp3Url, true);
		}
	}

	@Override
	public void OnCompleted() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Advances only if auto-play is still on, so the chain of play, next and load
				// stops when the user pauses.
				if (isPlay)
					GetNextDictEntryItem(1);
			}
		});
	}

	@Override
	public boolean OnInterrupt() {
		// Reports the current auto-play flag to the player.
		return isPlay;
	}

	private void getTodayLearn() {
		// Action 20 asks for the daily count for this dictionary. The activity's handler is passed
		// along, and its case 4 displays that count.
		DictThread entryThread = new DictThread(mainApp, handler);
		entryThread.dictAction = 20;
		entryThread.data.append("dict_id", dict_id);
		entryThread.start();
	}

	/**
	 * Builds a list query of up to limit entries in direction skip, anchored at pos and name.
	 * order is added only if above zero, tree_id unless null or "-1", pos only if above -1, and
	 * name only if non-null.
	 */
	private synchronized void getData(int skip, int pos, String name) {
		// Set before the thread starts, so navigation is ignored until the handler receives the
		// reply.
		isDownEntry = true;
		DictThread entryThread = new DictThread(mainApp, handler);
		entryThread.dictAction = 13;
		entryThread.data.append("dict_id", dict_id);
		entryThread.data.append("state", state);
		if (order > 0) {
			entryThread.data.append("order", order);
		}
		if (tree_id != null && !tree_id.equals("-1")) {
			entryThread.data.append("tree_id", tree_id);
		}
		entryThread.data.append("skip", skip);
		if (pos > -1) {
			entryThread.data.append("pos", pos);
		}
		if (name != null) {
			entryThread.data.append("name", name);
		}
		entryThread.data.append("limit", limit);
		entryThread.start();
	}

	@Override
	public void OnEnd() {
		Log.e("voices", voice + "");

		// Each page-load end triggers automaticPlay, which speaks the new entry during auto-play
		// or when automatic single playback is on.
		automaticPlay();
		// Only the first page load after opening restores the saved WebScrollY from the bundle,
		// because onend_flag starts true and is then cleared.
		if (bookItemDetailContent != null && !context.isFinishing()
				&& onend_flag) {
			mainApp.mainLog(Log.WARN, TAG, "Bundle WebScrollY = "
					+ bundle.getInt("WebScrollY", 0) + "  onend_flag = "
					+ onend_flag);
			bookItemDetailContent.setScrollY(bundle.getInt("WebScrollY", 0));
			onend_flag = false;
		}
	}

	@Override
	public void OnStart() {

	}

	public void saveEntryRecord(int addmarks) {
		// Refreshes mainApp.marksObject before SaveEntryMarks is created with the same addmarks
		// value (1 from the menu, 0 from onDestroy).
		initCurrentMarks(addmarks);
		new SaveEntryMarks(dict_id, mainApp, this, addmarks);
	}

	private void initCurrentMarks(int addmarks) {
		// Replaces any previous record, so each call describes only the entry currently shown.
		mainApp.marksObject = null;
		mainApp.marksObject = new BasicBSONObject();
		mainApp.marksObject.append("state", state);
		mainApp.marksObject.append("query", false);
		mainApp.marksObject.append("name", item_id);
		mainApp.marksObject.append("marks_name", item_id);
		mainApp.marksObject.append("tree_id", tree_id);
		mainApp.marksObject.append("content_url", uri);
		mainApp.marksObject.append("mp3Url", mp3Url);
		mainApp.marksObject.append("limit", limit);
		mainApp.marksObject.append("WebScrollY", bookItemDetailContent
				.getWebScrollY());
		mainApp.marksObject.append("pos", pos);
		mainApp.marksObject.append("desc", desc);
		mainApp.marksObject.append("time", mainApp.getNowTime());
		mainApp.marksObject.append("order", order);
		mainApp.marksObject.append("addmarks", addmarks);
		mainApp.marksObject.append("stack", stack_map);
	}

	@Override
	public void OnWordListener(String dict_id, String k, boolean isNet) {
		getSupportActionBar().setTitle(k);
	}

	@Override
	public void OnGoBackListener(String k) {
		getSupportActionBar().setTitle(k);
	}

	@Override
	public void OnRestoreTitle() {
		// Puts back the entry's name after in-page lookups have changed the title.
		getSupportActionBar().setTitle(item_id);
	}

	@Override
	public void Prev() {
		// Page gestures can arrive off the UI thread, so navigation is posted to it.
		runOnUiThread(new Runnable() {
			public void run() {
				GetNextDictEntryItem(-1);
			}
		});
	}

	@Override
	public void Next() {
		runOnUiThread(new Runnable() {
			public void run() {
				GetNextDictEntryItem(1);
			}
		});
	}

	@Override
	public void OpenFS() {
		runOnUiThread(new Runnable() {
			public void run() {
				getSupportActionBar().hide();
			}
		});
	}

	@Override
	public void CloseFs() {
		runOnUiThread(new Runnable() {
			public void run() {
				getSupportActionBar().show();
			}
		});
	}

	@Override
	public void AddNotes() {
		runOnUiThread(new Runnable() {
			public void run() {
				addNote.AddNote(dict_id, item_id, desc);
			}
		});
	}

	// 上传任务中已学习词条的学习时间
	private void setTaskhadLook() {
		// Stamps the entry being left. Then only entries carrying a "time" field, meaning ones
		// actually viewed, are collected and sent with action 1051 for this task_id.
		QueryList.get(num).append("time",
				(System.currentTimeMillis() - STARTTIME) / 1000L);
		// 筛选出已记录学习时间的词条
		ArrayList<BasicBSONObject> hadLookList = new ArrayList<BasicBSONObject>();
		for (BasicBSONObject object : QueryList) {
			if (object.containsField("time"))
				hadLookList.add(object);
		}
		DictThread thread = new DictThread(mainApp, handler);
		thread.data.append("type", 2); // 必要
		thread.data.append("task_id", task_id);// 必要 学习任务id
		thread.data.append("content", hadLookList); // 必要
		thread.dictAction = 1051;
		thread.start();

		mainApp.mainLog(Log.WARN, TAG, "queryList = " + hadLookList);
	}
}
