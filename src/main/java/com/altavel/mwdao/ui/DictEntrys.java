/*
 * Shows one dictionary's entries, either as a directory tree or as a paged entry list in
 * sequential, reverse or random order, with a read-state filter, a local text search, a settings
 * view and an update download panel. Background work runs in DictThread, DictChaosLearnThread and
 * download threads, which post numbered Messages to the single handler; the handler changes the
 * shared view state on the main thread. The shared state is the directory stack, sortFlag
 * (directory mode or entry mode), currentState (read filter), dict.order and the two row lists.
 * onCreate must read the launch extras before it builds any widget, because the adapters, the root
 * stack node and the settings view all read dict.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.bean.Dict;
import com.altavel.mwdao.bean.Entrys;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.main.SearchActivity;
import com.altavel.mwdao.main.SearchView;
import com.altavel.mwdao.tools.adapter.EntryStateAdapter;
import com.altavel.mwdao.tools.adapter.LocalEntryAdapter;
import com.altavel.mwdao.tools.thread.DictChaosLearnThread;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.tools.thread.DownDictRecord;
import com.altavel.mwdao.tools.thread.DownDictThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Implements the DictSetting callback so that the settings view can report the review range it
 * picked through callBack2getsort.
 */
public class DictEntrys extends RemwordActionbarActivity implements DictSetting.dictSettingCallBack
{
	/**
	 * A self-reference that the inner listeners and the handler use as a Context and to check
	 * isFinishing().
	 */
	protected DictEntrys context = this;
	public final String TAG = DictEntrys.class.getSimpleName();
	/**
	 * Saved in onCreate before the process-wide default handler is replaced, and restored in
	 * onDestroy.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	private View rootView;
	private LocalEntryAdapter sortAdapter = null;
	private ListView sortListView = null;
	private RemwordApp mainApp = null;
	private DictThread entryThread = null;
	/**
	 * Holds the directory node rows shown in sortListView. Only clear() and addAll() change it, so
	 * sortAdapter keeps seeing the same list instance.
	 */
	private ArrayList<BasicBSONObject> sortList = null;
	/**
	 * This is the launching intent. The search menu item and the search key reuse it by changing
	 * its target class.
	 */
	private Intent intent = null;
	/**
	 * Starts as the "dict_info" extras. EntryItemClick later writes the detail-screen arguments
	 * into this same bundle, so those keys also reach onSaveInstanceState and the bookmarks
	 * screen.
	 */
	private Bundle bundle = null;
	private DictSetting dictSetting;
	/**
	 * Page size for entry requests. notifyListView allows the next page only when a reply holds at
	 * least this many rows.
	 */
	private final int limit = 20;
	private int rememberMode = 0;
	private int reviewCount = 0;
	private int oldReviewCount = 0;
	/**
	 * Counts the mode messages (case 22). Only the first one picks the initial view.
	 */
	private int FIRSTLOADENTRY = 0;
	/**
	 * redirect_id, when present, replaces "-1" as the root node id. tree_id is the directory whose
	 * entries are listed; getData sends it only when it is neither null nor "-1".
	 */
	private String redirect_id = null, tree_id = null;
	private Dict dict = null;
	private Entrys entry;
	private RelativeLayout entryContent = null;
	private ListView queryListView = null;
	private LinearLayout entryTab = null, entrySort = null;
	private TextView dict_entry_noinfo = null;
	/**
	 * True while directory nodes are shown and false while entries are shown. It decides what an
	 * item click does and whether the read-state menu item exists.
	 */
	private boolean sortFlag = true;
	private String parent = null;
	private Message message = null;
	/**
	 * True while the settings view is the content view. The settings menu item, the home button,
	 * the back key and case 9 read or reset it.
	 */
	private boolean issetshow = false;
	private ButtonDialog buttondialog = null;
	private ProgressBarDialog mDialog = null;
	private boolean flag = false;
	private SearchView text = null;
	private View actionBarView = null;
	private String queryStr = null;
	/**
	 * Reset to 0 for every new search and passed to the detail screen as "skip".
	 */
	private int queryskip = 0;
	private ArrayList<BasicBSONObject> queryList = new ArrayList<BasicBSONObject>();
	private LocalEntryAdapter querAdapter = null;
	// actionbar
	private ActionBar actionBar = null;
	private RelativeLayout filterLayout = null;// 筛选界面
	private LinearLayout actionbarTitleLayout = null;// title的相对布局
	private TextView title = null;// 标题
	private RelativeLayout ImageView = null;

	// 显示筛选界面
	private ImageButton showFilterLayout = null;
	private LayoutInflater inflate = null;
	/**
	 * Read filter. Its values 0, 1 and 2 match the entryStateList1 indexes, and 2 lists every
	 * entry. It is also sent as "state" in every entry request.
	 */
	private int currentState = 2;
	/**
	 * The directory path. The bottom is the root node built by initStack and the top is the
	 * current node. Each node holds name, desc, id and position, where position is the row of the
	 * child that was opened, so the row can be restored on return.
	 */
	private Stack<BasicBSONObject> stack = null;
	private Animation anim = null;
	private ImageView animView = null;
	private MenuItem menuItem;
	/**
	 * 0 while the entry content is shown and 1 while search results are shown, so that
	 * SettingShow(0) can restore the right one after the settings view closes.
	 */
	private int visible_flag = 0;
	private RelativeLayout updateLayout = null;
	private Button cancelUpdate = null;
	private ProgressBar dictUpdateBar = null;
	private TextView dict_update_state = null, update_progress_current = null, dictEntryDesc = null, sortEntryDesc = null;
	/**
	 * True while an update check or download is pending. refreshOptionsMenu then puts the spinning
	 * animView in place of the refresh item.
	 */
	private boolean lsEntryUpdate = false;
	private IcsListPopupWindow pWindow = null;
	/**
	 * Indexes 0 to 3 of this list map to dict.order 1, 2, 3 and 0 in popItemClickListener.
	 */
	private String[] entryStateList = { "顺序浏览", "逆序浏览", "乱序浏览", "目录浏览" };// pop弹出框显示
	ArrayList<BasicBSONObject> entryViewList = new ArrayList<BasicBSONObject>();
	private EntryStateAdapter stateAdapter = null;
	private LinearLayout entry_state_layout = null;
	/**
	 * The index of each item equals the currentState value it selects.
	 */
	private String[] entryStateList1 = { "未读词条", "已读词条", "全部词条" };
	private EntryStateAdapter stateAdapter1 = null;
	private IcsListPopupWindow pWindow1 = null;
	private ImageView actionbarStateImage = null;
	private View importView = null;
	private ProgressBar import_progressbar = null;
	private TextView import_progressbar_text = null;
	/**
	 * Set from the mode data or by case 19 once the random index exists. While it is 0, choosing
	 * random order asks to build the index first.
	 */
	private int randnum = 0;
	private int study_tmpl = 0;
	/**
	 * Created while the activity is constructed on the main thread, so every worker thread's
	 * message is handled on the UI thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
				// A reply where arg2 == 1 reports success and closes the screen. Any other reply
				// only dismisses the progress dialog and reports failure.
				case 7:
					if (msg.arg2 == 1)
					{
						DisplayToast("操作成功");
						finish();
					} else
					{
						mDialog.dismiss();
						DisplayToast("操作失败");
					}
					break;
				// Posted once per data type that still has bytes to fetch (see case 63). It stops
				// the refresh spinner and hands the data to DownDictRecord with this handler as
				// the receiver.
				case 16:
					lsEntryUpdate = false;
					refreshOptionsMenu();
					CData data1 = (CData) msg.obj;
					startDown(data1);
					break;
				// Posted by the refresh menu item after it has checked that no download thread is
				// running. It starts a DictThread with action 63 for this dictionary.
				case 14:
					DictThread mThread = new DictThread(mainApp, handler);
					mThread.data.append("dict_id", msg.obj);
					mThread.dictAction = 63;
					mThread.start();
					break;
				// Queued by initDict. getLocalEntryMode calls getBNData synchronously, so it runs
				// on its own thread and posts case 22 when it finishes.
				case 21:
					if (context != null && !context.isFinishing())
					{
						mDialog.show();
						new Thread()
						{
							@Override
							public void run()
							{
								getLocalEntryMode(dict.id);
							}
						}.start();
					}
					break;
				// Progress of DictChaosLearnThread. A reply with ok == 1 and opt == 88 means the
				// random index is finished. The screen then switches to order 3, selects popup
				// item 2, resets the stack to the root with filter 2, and reloads. Any other reply
				// only advances the import progress bar.
				case 19:
					BasicBSONObject learnobj = (BasicBSONObject) msg.obj;
					if (learnobj.containsField("ok") && learnobj.getInt("ok") == 1
							&& learnobj.getInt("opt") == 88)
					{
						if (buttondialog.isShowing())
						{
							buttondialog.hide();
						}
						dict.order = 3;
						stateAdapter.setSelected(2);
						randnum = 1;
						stack.removeAll(stack);
						initStack();
						currentState = 2;
						getEntryList(dict.order);
					} else
					{
						if (learnobj.containsField("total"))
						{
							import_progressbar.setMax(learnobj.getInt("total"));
						}
						if (learnobj.containsField("current"))
						{
							import_progressbar.setProgress(learnobj.getInt("current"));
						}
						import_progressbar_text.setText(learnobj.getString("current") + "/"
								+ learnobj.getString("total"));
					}
					break;
				// Applies the stored mode object: remember mode, randnum, review count, study
				// template and order. It also passes the object to the settings view.
				case 22:
					if (msg.obj != null)
					{
						BasicBSONObject obj = (BasicBSONObject) msg.obj;
						rememberMode = obj.getInt("remember_mode");
						randnum = obj.getInt("randnum");
						reviewCount = obj.getInt("reviewcount");
						study_tmpl = obj.getInt("study_tmpl");
						dict.order = obj.getInt("order");
						dictSetting.setDataObject(obj);
						// Only the first mode message picks the view. Order 0 opens the directory
						// through case 3. Orders 1 to 3 load the first entry page and select popup
						// index order - 1, so order 2 selects index 1.
						if (FIRSTLOADENTRY == 0)
						{
							if (dict.order == 0)
							{
								handler.sendEmptyMessage(3);
								stateAdapter.setSelected(3);
								dict_entry_noinfo.setText("暂无目录信息");
							} else
							{
								sortFlag = false;
								entry.state = currentState;
								stateAdapter.setSelected(dict.order - 1);
								getData(entry.state, -1, null);
							}
							refreshOptionsMenu();
						}
						FIRSTLOADENTRY++;
					}

					break;
				// Error reply codes. A positive arg2 is ignored. Codes -12 and -1 show a message
				// and close the screen, -2 and -200 only show a message, -8 is silent, and any
				// other code shows the no-update text.
				case 12:
					if (flag)
					{
						flag = false;
					}
					if (msg.arg2 > 0)
					{
					} else
					{
						if (msg.arg2 == -12)
						{
							DisplayToast("资料已经删除,请更新本地词库列表");
							context.finish();
						} else if (msg.arg2 == -2)
						{
							DisplayToast(getResources().getString(R.string.intenetFalse));
						} else if (msg.arg2 == -1)
						{
							DisplayToast("打开资料失败");
							context.finish();
						} else if (msg.arg2 == -200)
						{
							DisplayToast("资料已下架");
						} else if (msg.arg2 != -8)
						{
							DisplayToast(getResources().getString(R.string.noupdatainfo));
						}
					}
					break;
				case 57:
					if (msg != null)
					{
						if (msg.arg2 > 0)
						{
							DisplayToast(getResources().getString(R.string.success));
						} else
						{
							DisplayToast(getResources().getString(R.string.operateFalse));
						}
					} else
					{
						DisplayToast(getResources().getString(R.string.operateFalse));
					}
					mDialog.hide();
					break;
				// The spinner is cleared only when no DownDictThread for this dictionary is left
				// in DownDictRecord.threads.
				case 0:
					ArrayList<DownDictThread> arraythread = mainApp.traversingThreadList(dict.id, 0,
							DownDictRecord.threads);
					if (arraythread.size() <= 0)
					{
						lsEntryUpdate = false;
						refreshOptionsMenu();
					}
					break;
				// Once the last download thread for this dictionary is gone, the update panel is
				// hidden and the entries are reloaded in the current order.
				case 1:
					if (context != null && !context.isFinishing())
					{
						ArrayList<DownDictThread> thread_list = mainApp.traversingThreadList(dict.id, 0,
								DownDictRecord.threads);
						if (thread_list.size() <= 0)
						{
							updateLayout.setVisibility(View.GONE);
							lsEntryUpdate = false;
							getEntryList(dict.order);
						}
					}
					break;
				// Posted by EntryItemClick for a directory node with no children. It switches to
				// entry mode and requests the first page under the tree_id that was just set.
				case 2:
					mDialog.show();
					sortFlag = false;
					refreshOptionsMenu();
					getData(2, -1, null);
					break;
				// Lists the children of the node on top of the stack. An empty or missing stack is
				// rebuilt with only the root first. tree_id follows the node, and the node id is
				// sent as "parent" with action 14.
				case 3:
					if (context != null && !context.isFinishing())
					{
						if (!mDialog.isShowing())
						{
							mDialog.show();
						}
						sortFlag = true;
						refreshOptionsMenu();
						if (stack == null || stack.isEmpty())
						{
							stack = new Stack<BasicBSONObject>();
							initStack();
							mainApp.mainLog(5, TAG, "the stack is empty");
						}
						BasicBSONObject object = stack.peek();
						tree_id = object.getString("id");
						entryThread = new DictThread(mainApp, handler);
						entryThread.dictAction = 14;
						entryThread.data.append("dict_id", dict.id);
						entryThread.data.append("parent", object.getString("id"));
						entryThread.start();
					}
					break;
				case 9:
					issetshow = false;
					SettingShow(0);
					mDialog.hide();
					break;
				// Handles a page of entries. notifyListView appends it, and the title and
				// description come from the current top node.
				case 10:
					if (context != null && !context.isFinishing())
					{
						if (mDialog.isShowing())
						{
							mDialog.hide();
						}
						if ((stack != null && !stack.isEmpty()))
						{
							sortFlag = false;
							refreshOptionsMenu();
							notifyListView((ArrayList<BasicBSONObject>) msg.obj);
							BasicBSONObject stack_obj = stack.peek();
							String tempName = stack_obj.getString("name");
							String stackdesc = stack_obj.getString("desc");
							setEntryTitleAndDesc(tempName.trim(), stackdesc);
							// When neither list has rows, the directory panel is shown instead of
							// the entry tab. Otherwise the entry tab is shown and visible_flag
							// goes back to 0.
							if (sortList.size() < 1 && entry.list.size() < 1)
							{
								entryContent.setVisibility(View.VISIBLE);
								entrySort.setVisibility(View.VISIBLE);
								entryTab.setVisibility(View.GONE);
								queryListView.setVisibility(View.GONE);
							} else
							{
								entryContent.setVisibility(View.VISIBLE);
								entrySort.setVisibility(View.GONE);
								entryTab.setVisibility(View.VISIBLE);
								queryListView.setVisibility(View.GONE);
								visible_flag = 0;
							}
						}
					}
					break;
				// Asks before building the random index. Confirming posts case 18 through listener
				// 5. Listener 6 has no action, so cancelling only hides the dialog.
				case 17:
					buttondialog.setTitle("系统提示");
					buttondialog.goneButton();
					buttondialog.setContent(mainApp.getString(R.string.chaos_learnmode));
					buttondialog.setCancelable(true);
					buttondialog.setConfirm("确定", new SettingOnClickListener(5));
					buttondialog.setCancel("取消", new SettingOnClickListener(6));
					buttondialog.show();
					break;
				// Starts building the index and shows importView in a dialog that cannot be
				// dismissed by touch. The thread is stored with setData so that listener 4 can
				// clear its flag when the user cancels.
				case 18:
					DictChaosLearnThread learnThread = new DictChaosLearnThread(handler, mainApp, dict.id);
					learnThread.start();
					buttondialog.setTitle("建立乱序索引");
					buttondialog.goneButton();
					buttondialog.setView(importView);
					buttondialog.setCancel("取消", new SettingOnClickListener(4));
					buttondialog.setCancelable(false);
					buttondialog.setData(learnThread);
					buttondialog.show();
					break;
				case 11:
					CData dictUI = (CData) msg.obj;
					refreshUI(dictUI);
					break;
				// Nothing happens while a download thread for this dictionary still runs. arg1 ==
				// 1 only clears the spinner. Otherwise each list item of type 1 or 2 with bytes
				// left is queued as case 16. For example, datalength 5000 with dataoffset 1200
				// leaves 3800 bytes and is queued, while dataoffset 5000 leaves 0 and is skipped.
				case 63:
					ArrayList<DownDictThread> dict_thread = mainApp.traversingThreadList(dict.id, 0,
							DownDictRecord.threads);
					if (dict_thread.size() <= 0)
					{
						if (msg.arg1 == 1)
						{
							lsEntryUpdate = false;
							refreshOptionsMenu();
						} else
						{
							BasicBSONObject msgobj = (BasicBSONObject) msg.obj;
							Object listob = msgobj.get("list");
							if (listob != null)
							{
								@SuppressWarnings("unchecked")
								BasicBSONList list = (BasicBSONList) listob;
								if (list != null && !list.isEmpty())
								{
									int isdown = 0;
									for (int i = 0; i < list.size(); i++)
									{
										BasicBSONObject type_obj = (BasicBSONObject) list.get(i);
										if (type_obj.getInt("type") == 1
												|| type_obj.getInt("type") == 2)
										{
											CData data = new CData();
											data.id = msgobj.getString("id");
											data.type = type_obj.getInt("type");
											data.isimport = 2;
											if ((type_obj.getLong("datalength") - type_obj.getLong("dataoffset")) > 0)
											{
												isdown++;
												Message msg_data = handler.obtainMessage();
												msg_data.what = 16;
												msg_data.obj = data;
												msg_data.sendToTarget();
											}
										}
									}
									// No item needed a download, so the update ends here.
									if (isdown == 0)
									{
										lsEntryUpdate = false;
										refreshOptionsMenu();
									}
								} else
								{
									lsEntryUpdate = false;
									refreshOptionsMenu();
								}
							}
						}
					}
					break;
				// Handles directory nodes. It replaces sortList with the processed node list,
				// shows the directory panel, sets the title from the top node and scrolls to that
				// node's saved position. That position is -1 for a newly pushed node and the
				// child's row when returning from a child.
				case 8:
					if (context != null && !context.isFinishing())
					{
						mDialog.hide();
						sortFlag = true;
						refreshOptionsMenu();
						if ((stack == null || stack.isEmpty()) || sortList == null || msg.obj == null)
						{
						} else
						{
							sortList.removeAll(sortList);
							sortList.addAll(mainApp.changedList((ArrayList<BasicBSONObject>) msg.obj));
							if (sortList.size() > 0)
							{
								dict_entry_noinfo.setVisibility(View.GONE);
							} else
							{
								dict_entry_noinfo.setVisibility(View.VISIBLE);
							}

							entryContent.setVisibility(View.VISIBLE);
							visible_flag = 0;
							entrySort.setVisibility(View.VISIBLE);
							entryTab.setVisibility(View.GONE);
							queryListView.setVisibility(View.GONE);
							sortAdapter.setDisplay(false);
							sortAdapter.notifyDataSetChanged();
							BasicBSONObject tempObject = ((BasicBSONObject) stack.peek());
							// Appending "" turns a missing desc into the text "null", which
							// setEntryTitleAndDesc treats as no description.
							String desc = tempObject.getString("desc") + "";
							setEntryTitleAndDesc(tempObject.getString("name").trim(), desc);
							sortListView.setSelection(tempObject.getInt("position"));
						}
					}
					break;
				default:
					break;
				}
			}
		}
	};
	/**
	 * Runs a synchronous local filter query on the main thread for queryStr within this
	 * dictionary, capped at 50 rows. It replaces queryList, builds a new adapter, shows the result
	 * list in place of the entry content and sets visible_flag to 1.
	 */
	private void QueryData(boolean isSc)
	{
		queryListView.setVisibility(View.VISIBLE);
		visible_flag = 1;
		entryContent.setVisibility(View.GONE);
		BasicBSONObject object = mainApp.getBNData(mainApp.DICT_FILTER, new String[] { "key",
				"dict_id" }, new String[] { queryStr, dict.id }, new String[] { "limit" },
				new int[] { 50 });
		queryList.clear();
		// When the reply has no "list", queryList stays empty and the empty result list is still
		// shown.
		if (((ArrayList<BasicBSONObject>) object.get("list")) != null)
			queryList.addAll((ArrayList<BasicBSONObject>) object.get("list"));
		querAdapter = new LocalEntryAdapter(queryList, context, queryListView, mainApp, dict.id);
		querAdapter.setDisplay(true);
		querAdapter.setVoice(dict.voice);
		querAdapter.setPressedItem(-1);
		queryListView.setAdapter(querAdapter);
		querAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies the current bundle, including any detail arguments written into it, into the saved
	 * state.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.bundle != null)
		{
			outState.putAll(this.bundle);
		}
	}

	/**
	 * The order of calls matters. initDict fills dict before DictSetting, getWidegt's adapters,
	 * initStack and initChaosLearn read it. The window background is set before super.onCreate.
	 * resetHandler runs last so that running downloads report to this instance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		mainApp = (RemwordApp) getApplication();
		if (savedInstanceState != null)
		{
			this.bundle = savedInstanceState;
		}
		initDict();
		inflate = getLayoutInflater();
		dictSetting = new DictSetting(context, mainApp, dict, context, inflate);
		getWindow().setBackgroundDrawableResource(mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(savedInstanceState);
		rootView = (View) inflate.inflate(R.layout.rf_dict_entrys, null);
		setContentView(rootView);
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Every thread's uncaught exceptions go to the app's handler while this screen exists.
		// onDestroy puts the previous handler back.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
		actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.rf_dict_title_bg);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		mainApp.mainLog(5, TAG, ">>>>>>>>>创建oncreate");
		initActionBarView();
		initStack();
		getWidegt();
		initAnim();
		initPopuWindows();
		initChaosLearn();
		resetHandler();
	}
	/**
	 * Item ids: 1 is search, 13 is the read-state popup, 12 is refresh, 11 is bookmarks, and the
	 * overflow holds 3 (settings), 6 (read log) and 2 (extension). Item 13 is added only in entry
	 * mode, so refreshOptionsMenu must invalidate the menu whenever sortFlag changes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, 1, 0, "搜索")
				.setIcon(mainApp.isLight ? R.drawable.rf_action_search : R.drawable.rf_action_search_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (!sortFlag)
		{
			ImageView view = new ImageView(this);
			// The read-state view opens pWindow1 anchored under itself and does nothing if the
			// popup is already showing.
			view.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					pWindow1.setAnchorView(v);
					pWindow1.setVerticalOffset(1);
					if (!pWindow1.isShowing())
					{
						pWindow1.show();
					}
				}
			});
			view.setImageResource(mainApp.isLight ? R.drawable.rf_entry_read_state
					: R.drawable.rf_entry_read_state_dark);
			menu.add(0, 13, 0, "词条状态").setActionView(view)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		menu.add(0, 12, 0, R.string.dictContentUpdate)
				.setIcon(
						mainApp.isLight ? R.drawable.rf_navigation_refresh
								: R.drawable.rf_navigation_refresh_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 11, 0, "书签")
				.setIcon(
						mainApp.isLight ? R.drawable.rf_dict_bookmarks_logo : R.drawable.rf_dict_bookmarks_logo_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		SubMenu sub = menu.addSubMenu("更多").setIcon(
				mainApp.isLight ? R.drawable.rf_menu_light : R.drawable.rf_menu_dark);
		sub.add(0, 3, 0, "设置");
		sub.add(0, 6, 0, R.string.readlogcontent);
		if (dict.count == 1)
		{
			sub.add(0, 2, 0, R.string.dictExtention);
		} else
		{
			sub.add(0, 2, 0, R.string.dictExtention);
		}
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Kept so that refreshOptionsMenu and the refresh action can replace the item's view with
		// the spinner.
		menuItem = menu.findItem(12);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * pWindow chooses the browse order and pWindow1 chooses the read filter. Both are 140dp wide,
	 * and the filter starts on index 2.
	 */
	private void initPopuWindows()
	{
		stateAdapter = new EntryStateAdapter(context, entryStateList, mainApp);
		pWindow = new IcsListPopupWindow(context);
		pWindow.setContentWidth(mainApp.dip2px(this, 140));
		pWindow.setModal(true);
		pWindow.setAdapter(stateAdapter);
		pWindow.setOnItemClickListener(popItemClickListener);
		stateAdapter1 = new EntryStateAdapter(context, entryStateList1, mainApp);
		pWindow1 = new IcsListPopupWindow(context);
		stateAdapter1.setSelected(2);
		pWindow1.setContentWidth(mainApp.dip2px(this, 140));
		pWindow1.setModal(true);
		pWindow1.setAdapter(stateAdapter1);
		pWindow1.setOnItemClickListener(popItemClickListener1);

	}
	/**
	 * Builds the progress view shown inside buttondialog while the random index is built. Case 19
	 * updates import_progressbar and import_progressbar_text; the status line is hidden.
	 */
	private void initChaosLearn()
	{
		importView = (View) inflate.inflate(R.layout.rf_download_progress, null);
		import_progressbar = (ProgressBar) importView.findViewById(R.id.rf_dict_import_progressbar);
		TextView import_local_dict_name = (TextView) importView.findViewById(R.id.rf_import_local_offline_name);
		TextView import_progressbar_status = (TextView) importView.findViewById(R.id.rf_import_progressbar_status);
		import_progressbar_status.setVisibility(View.GONE);
		import_progressbar_text = (TextView) importView.findViewById(R.id.rf_import_progressbar_text);

		import_local_dict_name.setTextColor(context.getResources().getColorStateList(
				mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
						: R.drawable.rf_listview_item_text_title_status_dark));
		import_local_dict_name.setText(dict.name);
	}
	/**
	 * The spinning image that stands in for the refresh item during updates. The linear
	 * interpolator keeps the rotation speed constant.
	 */
	private void initAnim()
	{
		LinearLayout animlayout = (LinearLayout) inflate.inflate(R.layout.synchronization, null);
		animView = (ImageView) animlayout.findViewById(R.id.progressbar_default);
		animView.setImageResource(mainApp.isLight ? R.drawable.rf_update_progress_light
				: R.drawable.rf_update_progress_dark);
		anim = AnimationUtils.loadAnimation(this, R.anim.synchronization);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		anim.isInitialized();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean back = true;
		switch (item.getItemId())
		{
		// Toggles settings by swapping the whole content view between the settings root and
		// rootView. SettingShow fixes the action bar and the content visibility.
		case 3:
			if (!issetshow)
			{
				issetshow = true;
				View view = dictSetting.getRootView();
				view.clearFocus();
				view.requestFocusFromTouch();
				setContentView(view);
				SettingShow(1);
			} else
			{
				issetshow = false;
				rootView.clearFocus();
				rootView.requestFocusFromTouch();
				setContentView(rootView);
				SettingShow(0);
			}
			break;
		// Reuses the launching intent with a new target class, so its extras go with it.
		case 1:
			this.intent.setClass(context, SearchActivity.class);
			context.startActivity(intent);
			break;
		// Started for result with request code 2, which onActivityResult uses to reload the
		// entries.
		case 2:
			Bundle bundle = new Bundle();
			bundle.putString("id", dict.id);
			bundle.putString("name", dict.name);
			intent.putExtra("info", bundle);
			intent.putExtra("privates", dict.privates);
			intent.setClass(context, DownLoadActivity.class);
			context.startActivityForResult(intent, 2);
			break;
		// Items 4 and 6 only ask for confirmation. SettingOnClickListener flags 0 and 3 then start
		// DictThread actions 17 and 16.
		case 4:
			SettingListener(getResources().getString(R.string.setReadAsUnread), 0);
			break;
		case 6:
			SettingListener(getResources().getString(R.string.synreadlog), 3);
			break;
		case 11:
			Intent intent = new Intent();
			intent.setClass(context, ListMark.class);
			intent.putExtra("dict_id", dict.id);
			intent.putExtra("ISNote", false);
			intent.putExtra("add_flag", false);
			intent.putExtra("dict_info", this.bundle);
			startActivity(intent);
			break;
		// A refresh needs the network and starts only when no download thread exists for this
		// dictionary. It shows the spinner right away and posts case 14.
		case 12:
			if (!mainApp.isNetworkAvailable(context))
			{
				DisplayToast(getResources().getString(R.string.intenetFalse));
			} else
			{
				ArrayList<DownDictThread> dict_thread = mainApp.traversingThreadList(dict.id, 0,
						DownDictRecord.threads);
				if (dict_thread.size() <= 0)
				{
					lsEntryUpdate = true;
					animView.startAnimation(anim);
					animView.setVisibility(View.VISIBLE);
					menuItem.setActionView(animView);
					Message msg = handler.obtainMessage();
					msg.what = 14;
					msg.obj = dict.id;
					msg.sendToTarget();
				}
			}
			break;
		// Home closes, in this order, the settings view, then the search results, and only then
		// the screen. The first two return without calling super.
		case android.R.id.home:
			if (issetshow)
			{
				issetshow = false;
				SettingShow(0);
				return back;
			}
			if (queryListView.getVisibility() == View.VISIBLE)
			{
				queryListView.setVisibility(View.GONE);
				entryContent.setVisibility(View.VISIBLE);
				visible_flag = 0;
				return back;
			}
			context.finish();
			break;
		default:
			break;
		}
		back = super.onOptionsItemSelected(item);
		return back;
	}

	/**
	 * pop窗口的点击事件
	 */
	AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			mainApp.mainLog(5, TAG, "popuSelect : " + entryStateList[arg2]);
			if (arg2 == 2 && randnum == 0)
			{
				handler.sendEmptyMessage(17);
			} else
			{
				stateAdapter.setSelected(arg2);
				int i1 = arg2 == 3 ? 0 : arg2 + 1;
				if (dict.order != i1)
				{
					currentState = 2;
					stack.removeAll(stack);
					initStack();
				}
				getEntryView(i1);
			}
			pWindow.dismiss();
		}
	};
	/**
	 * Choosing the order that is already set does not reload.
	 */
	private void getEntryView(int entryorder)
	{
		if (dict.order != entryorder)
		{
			getEntryList(entryorder);
		}
	}
	/**
	 * Switches to the given order and clears tree_id, both row lists and their views. Order 0
	 * opens the directory through case 3, which sets sortFlag back to true. Any other order
	 * requests the first entry page.
	 */
	private void getEntryList(int entryorder)
	{
		mainApp.mainLog(5, TAG, "order = " + entryorder);
		sortFlag = false;
		dict.order = entryorder;
		entry.state = currentState;
		tree_id = null;
		sortFlag = false;
		sortList.removeAll(sortList);
		entry.list.removeAll(entry.list);
		sortAdapter.notifyDataSetChanged();
		entry.adapter.notifyDataSetChanged();
		refreshOptionsMenu();
		if (entryorder == 0)
		{
			dict_entry_noinfo.setText("暂无目录信息");
			handler.sendEmptyMessage(3);
		} else
		{
			getData(entry.state, -1, null);
		}
	}
	/**
	 * Reloads the entry list with the current filter, keeping the order and tree_id.
	 */
	private void getEntry()
	{
		entry.state = currentState;
		entry.list.removeAll(entry.list);
		entry.adapter.notifyDataSetChanged();
		refreshOptionsMenu();
		getData(currentState, -1, null);
	}
	/**
	 * Reads the dictionary and the screen state from the "dict_info" extras. Without those extras
	 * dict keeps its defaults and no mode load is queued.
	 */
	private void initDict()
	{
		this.dict = new Dict();
		this.intent = this.getIntent();
		this.bundle = this.intent.getBundleExtra("dict_info");
		if (this.bundle != null)
		{
			this.dict.id = this.bundle.getString("dict_id");
			this.dict.name = this.bundle.getString("dict_name");
			this.dict.desc = this.bundle.getString("desc");
			this.dict.voice = bundle.getInt("voice", 0);
			this.dict.count = this.bundle.getInt("count");
			this.dict.privates = this.bundle.getInt("private");
			this.dict.total_count = this.bundle.getInt("total_count");
			this.dict.expire = this.bundle.getString("expire");
			this.dict.order = this.bundle.getInt("order");
			this.redirect_id = this.bundle.getString("redirect_id");
			rememberMode = bundle.getInt("remember_mode");
			currentState = bundle.getInt("currentState");
			if (this.dict.expire == null)
			{
				this.dict.expire = "";
			}
			// The message is handled only after onCreate returns, because the handler shares this
			// thread's looper. By then mDialog and the adapters exist.
			handler.sendEmptyMessage(21);
		}
	}
	/**
	 * On return from another screen, the adapters are redrawn and the unread filter (state 0) is
	 * reloaded. If mainApp.stack_map is set, it is consumed once: the directory stack is rebuilt
	 * from it, then the order from mainApp.marksObject is applied, or the directory is shown when
	 * there is no marks object.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		entry.adapter.notifyDataSetChanged();
		sortAdapter.notifyDataSetChanged();
		querAdapter.notifyDataSetChanged();
		if (currentState == 0)
		{
			getEntry();
		}
		if (mainApp.stack_map != null)
		{
			stack.removeAll(stack);
			ArrayList<HashMap<String, Object>> stack_map = mainApp.stack_map;
			mainApp.stack_map = null;
			for (HashMap<String, Object> map : stack_map)
			{
				BasicBSONObject object = new BasicBSONObject();
				object.append("name", map.get("name") + "");
				if (map.containsKey("desc"))
				{
					object.append("desc", map.get("desc") + "");
				}
				object.append("id", map.get("id") + "");
				object.append("position", map.get("position"));
				stack.push(object);
			}
			sortList.removeAll(sortList);
			entry.list.removeAll(entry.list);
			if (mainApp.marksObject != null)
			{
				dict.order = mainApp.marksObject.getInt("order");
				if (dict.order == 0)
				{
					stateAdapter.setSelected(3);
				} else
				{
					stateAdapter.setSelected(dict.order - 1);
				}
				getEntryList(dict.order);
			} else
			{
				handler.sendEmptyMessage(3);
			}
		}
	}
	/**
	 * Publishes the open dictionary id while this screen is in front. onDestroy clears it.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		mainApp.fileDictid = dict.id;
	}
	/**
	 * Builds the custom action bar. It holds the title with the read-state tap area that opens the
	 * order popup, a button that reveals the search field, and the search field itself.
	 */
	private void initActionBarView()
	{
		actionBarView = (View) inflate.inflate(R.layout.rf_entry_browse_action, null);
		filterLayout = (RelativeLayout) actionBarView.findViewById(R.id.rf_notes_browse_action_rl);
		filterLayout.setVisibility(View.GONE);
		showFilterLayout = (ImageButton) actionBarView.findViewById(R.id.rf_actionbar_filter_show);
		showFilterLayout.setImageResource(mainApp.isLight ? R.drawable.rf_filter : R.drawable.rf_filter_dark);
		showFilterLayout.setOnClickListener(onclickListener);
		actionbarTitleLayout = (LinearLayout) actionBarView.findViewById(R.id.rf_actionbar_layout_title);
		entry_state_layout = (LinearLayout) actionBarView.findViewById(R.id.rf_entry_state_layout);

		title = (TextView) actionBarView.findViewById(R.id.rf_actionbar_title);
		actionbarStateImage = (ImageView) actionBarView.findViewById(R.id.rf_entry_state_subscript);
		entry_state_layout.setOnClickListener(onclickListener);
		title.setTextColor(getResources().getColor(mainApp.isLight ? R.color.TitleLight : R.color.TitleDark));
		ImageView entryStateSubscript = (ImageView) actionBarView.findViewById(R.id.rf_entry_state_subscript);
		entryStateSubscript.setBackgroundDrawable(getResources().getDrawable(
				mainApp.isLight ? R.drawable.rf_entry_state_subscript : R.drawable.rf_entry_state_subscript_dark));
		text = (SearchView) actionBarView.findViewById(R.id.rf_notes_browse_edittext);
		text.setDecoratedHint(getResources().getString(R.string.searchmisplaced));
		text.setDisplayPop(false);
		text.setOnTextChanged(new SearchView.onTextChangedListener()
		{

			@Override
			public void onTextChanged(CharSequence s, boolean isEmpty)
			{
				// Empty or blank text returns to the entry content. Any other text runs a new
				// local query from skip 0.
				if (isEmpty)
				{
					queryListView.setVisibility(View.GONE);
					entryContent.setVisibility(View.VISIBLE);
					visible_flag = 0;
				} else
				{
					queryStr = s.toString().trim();
					if (queryStr == null || queryStr.equals(""))
					{
						queryListView.setVisibility(View.GONE);
						entryContent.setVisibility(View.VISIBLE);
						visible_flag = 0;
					} else
					{
						queryskip = 0;
						QueryData(false);
					}
				}
			}

			@Override
			public void onDropdown(ArrayList<String> arrayList)
			{
			}

			@Override
			public void OnClickListener()
			{
			}
		});
		text.DisplayVoiceButton(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(actionBarView);
	}
	/**
	 * Builds the dialogs, the entry list and the directory list, each with a description header,
	 * and the search result list. Because of the headers, item positions in the first two lists
	 * start at 1, while the result list has no header and uses positions as they are.
	 */
	private void getWidegt()
	{
		mDialog = new ProgressBarDialog(this);
		mDialog.setMessage(getResources().getString(R.string.pull_to_refresh_refreshing_label));
		mDialog.setCancelable(true);
		buttondialog = new ButtonDialog(context);
		LinearLayout entryHeadView = (LinearLayout) (inflate.inflate(R.layout.rf_dictentry_desc_headview, null));
		dictEntryDesc = (TextView) entryHeadView.findViewById(R.id.rf_dictentry_desc);
		dictEntryDesc.setOnClickListener(onclickListener);
		entry = new Entrys();
		entry.listView = (ListView) findViewById(R.id.rf_all);
		entry.state = 2;
		entry.bar = (ProgressBar) findViewById(R.id.rf_cloud_dict_progressbar);
		entry.flag = false;
		entry.listView.setOnItemClickListener(new EntryItemClick(2));
		entry.listView.setOnScrollListener(new EntyScrollListener());
		entry.list = new ArrayList<BasicBSONObject>();
		entry.adapter = new LocalEntryAdapter(entry.list, context, entry.listView, mainApp, dict.id);
		entry.adapter.setVoice(dict.voice);
		entry.adapter.setPressedItem(-1);
		entry.listView.addHeaderView(entryHeadView);
		entryHeadView.setOnClickListener(null);
		entry.listView.setAdapter(entry.adapter);
		sortList = new ArrayList<BasicBSONObject>();
		sortListView = (ListView) findViewById(R.id.rf_dict_entry_sort);
		sortAdapter = new LocalEntryAdapter(sortList, context, sortListView, mainApp, dict.id);
		sortAdapter.setVoice(dict.voice);
		sortAdapter.setPressedItem(-1);
		LinearLayout sortHeadView = (LinearLayout) (inflate.inflate(R.layout.rf_dictentry_desc_headview, null));
		sortEntryDesc = (TextView) sortHeadView.findViewById(R.id.rf_dictentry_desc);
		sortEntryDesc.setOnClickListener(onclickListener);
		sortListView.addHeaderView(sortHeadView);
		sortHeadView.setOnClickListener(null);
		sortListView.setAdapter(sortAdapter);
		sortListView.setOnItemClickListener(new EntryItemClick(0));
		entryContent = (RelativeLayout) findViewById(R.id.rf_entry_content);
		dict_entry_noinfo = (TextView) findViewById(R.id.rf_dict_entry_noinfo);
		entryTab = (LinearLayout) findViewById(R.id.rf_entry_tab);
		queryListView = (ListView) findViewById(R.id.rf_entry_filter);
		queryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Opens the detail screen for a search hit with the query context, order 0 and
				// entry_filter true. The full result list is shared through mainApp.entryList.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				HashMap<String, Object> tempMap = queryList.get(position);
				bundle.putString("dict_id", dict.id);
				bundle.putString("dict_name", dict.name);
				bundle.putString("name", tempMap.get("name") + "");
				bundle.putString("desc", tempMap.get("desc") + "");
				bundle.putString("content_url", tempMap.get("content_url") + "");
				bundle.putInt("total_count", dict.total_count);
				bundle.putBoolean("query", true);
				bundle.putBoolean("entry_filter", true);
				bundle.putInt("skip", queryskip);
				bundle.putInt("limit", limit);
				bundle.putInt("num", position);
				bundle.putInt("order", 0);
				bundle.putString("queryStr", queryStr);
				bundle.putInt("voice", dict.voice);
				bundle.putInt("study_tmpl", study_tmpl);
				mainApp.entryList = queryList;
				intent.putExtra("bookItemInfo", bundle);
				intent.setClass(context, BookItemDetail.class);
				context.startActivity(intent);
			}
		});
		// An adapter exists before any search so that onRestart can notify it.
		querAdapter = new LocalEntryAdapter(queryList, context, queryListView, mainApp, dict.id);
		entryTab = (LinearLayout) findViewById(R.id.rf_entry_tab);
		entrySort = (LinearLayout) findViewById(R.id.rf_entry_sort_layout);
		message = handler.obtainMessage();
		initUpdateLayout();
	}
	/**
	 * A single listener serves the filter button, the update cancel button, the read-state area
	 * and both description headers, and tells them apart by view identity.
	 */
	private View.OnClickListener onclickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			if (v.equals(showFilterLayout))
			{
				actionbarTitleLayout.setVisibility(View.GONE);
				filterLayout.setVisibility(View.VISIBLE);
				showFilterLayout.setVisibility(View.GONE);
			} else if (v.equals(cancelUpdate))
			{
				// Cancelling stops every download thread of this dictionary. A thread with step 1
				// or more is closed and marked unsaved. An earlier one is stopped, removed from
				// the shared thread list, and closed only if it has a socket.
				ArrayList<DownDictThread> dict_thread = mainApp.traversingThreadList(dict.id, 0,
						DownDictRecord.threads);
				if (dict_thread.size() > 0)
				{
					for (DownDictThread thread : dict_thread)
					{
						if (thread.data.step >= 1)
						{
							thread.data.hava_save = false;
							closeDownThread(thread);
						} else
						{
							thread.flag = false;
							DownDictRecord.threads.remove(thread);
							if (thread.socket != null)
							{
								closeDownThread(thread);
							}
						}
					}
				}
				updateLayout.setVisibility(View.GONE);
			} else if (v.equals(entry_state_layout))
			{
				pWindow.setAnchorView(entry_state_layout);
				pWindow.show();
				mainApp.mainLog(5, TAG, ">>>>>>>>>>>>>>>>>>>>actionbarStateLayout");
			} else if (v.equals(dictEntryDesc) || v.equals(sortEntryDesc))
			{
				((TextView) v).setMaxLines(1000);
				((TextView) v).setEllipsize(null);
			}
		}
	};
	/**
	 * Adds a suffix for the order (directory, sequential, reverse, random) to the title, so order
	 * 2 turns "Unit 1" into "Unit 1(逆序)". The description is shown in both headers only when it is
	 * non-blank and not the text "null".
	 */
	private void setEntryTitleAndDesc(String titleText, String desc)
	{
		switch (dict.order)
		{
		case 0:
			titleText += "(目录)";
			break;
		case 1:
			titleText += "(顺序)";
			break;
		case 2:
			titleText += "(逆序)";
			break;
		case 3:
			titleText += "(乱序)";
			break;

		default:
			break;
		}
		title.setText(titleText);
		if (desc != null && desc.trim().length() > 0 && !"null".equals(desc))
		{
			dictEntryDesc.setMaxLines(3);
			dictEntryDesc.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			dictEntryDesc.setText(desc);
			dictEntryDesc.setVisibility(View.VISIBLE);
			sortEntryDesc.setMaxLines(3);
			sortEntryDesc.setEllipsize(TextUtils.TruncateAt.valueOf("END"));
			sortEntryDesc.setText(desc);
			sortEntryDesc.setVisibility(View.VISIBLE);
		} else
		{
			dictEntryDesc.setVisibility(View.GONE);
			sortEntryDesc.setVisibility(View.GONE);
		}
	}
	private void initUpdateLayout()
	{
		updateLayout = (RelativeLayout) findViewById(R.id.rf_dict_update_layout);
		cancelUpdate = (Button) findViewById(R.id.rf_dict_cancel_update);
		dict_update_state = (TextView) findViewById(R.id.rf_dict_update_state);
		update_progress_current = (TextView) findViewById(R.id.rf_dict_update_current);
		dictUpdateBar = (ProgressBar) findViewById(R.id.rf_dict_update_progress);
		cancelUpdate.setOnClickListener(onclickListener);
	}
	/**
	 * Shows the update panel with the bar and texts taken from the download's CData.
	 */
	private void refreshUI(CData data)
	{
		updateLayout.setVisibility(View.VISIBLE);
		dictUpdateBar.setMax(data.total);
		dictUpdateBar.setProgress(data.current);
		mainApp.mainLog(5, TAG, "statue : "+data.text_status + ",   current : "+data.down_progress_text);
		dict_update_state.setText(data.text_status);
		update_progress_current.setText(data.down_progress_text);
	}
	/**
	 * Loads further pages. When scrolling stops with the last row visible and entry.flag is set,
	 * the flag is cleared first so that one page is requested only once. The next page is keyed on
	 * the last row's pos and name. For example, 20 rows plus the header give getCount 21, so the
	 * request fires when the last visible position is 20.
	 */
	public class EntyScrollListener implements AbsListView.OnScrollListener
	{

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount)
		{
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			mainApp.mainLog(5, TAG, "onScroll >>>entry.flag = " + entry.flag + ",  entry_skip = "
					+ entry.skip);
			if (entry.flag && view.getLastVisiblePosition() == view.getCount() - 1)
			{
				mainApp.mainLog(5, TAG, "开始获取词条");
				entry.flag = false;
				if (entry.list.size() > 0)
					getData(entry.state,
							entry.list.get(entry.list.size() - 1).getInt("pos"),
							entry.list.get(entry.list.size() - 1).getString("name") + "");
			}
		}
	}
	/**
	 * Always makes a new stack holding only the root node, with position -1 and id redirect_id or
	 * "-1".
	 */
	private void initStack()
	{
		stack = new Stack<BasicBSONObject>();
		BasicBSONObject obj = new BasicBSONObject();
		obj.append("name", dict.name);
		obj.append("desc", dict.desc);
		if (redirect_id == null)
		{
			obj.append("id", "-1");
		} else
		{
			obj.append("id", redirect_id);
		}
		obj.append("position", -1);
		stack.push(obj);
	}
	/**
	 * In directory mode, opens a node; in entry mode, opens the detail screen. The constructor
	 * argument is stored but the mode comes from sortFlag.
	 */
	class EntryItemClick implements AdapterView.OnItemClickListener
	{
		int position = 0;
		int mState = -2;
		ArrayList<BasicBSONObject> list = null;
		public EntryItemClick(int position)
		{
			this.position = position;
		}
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
		{
			// the list views carry a header view, so item positions start at 1
			int i = arg2 - 1;
			if ((stack == null || stack.isEmpty()) || stack.size() == 0 || i < 0)
			{
			} else
			{
				// Only rows of type 1 react. A node with count > 0 has children: the current row
				// is saved on the parent, the node is pushed and its children are listed.
				// Otherwise the node becomes tree_id and its entries are listed through case 2.
				if (sortFlag)
				{
					currentState = 2;
					if (sortList.get(i).getInt("type") == 1)
					{
						sortAdapter.setPressedItem(-1);
						sortAdapter.notifyDataSetInvalidated();
						if (sortList.get(i).getInt("count") > 0)
						{
							dict_entry_noinfo.setText("暂无目录信息");
							parent = sortList.get(i).get("id").toString();
							BasicBSONObject b = stack.peek();
							b.append("position", i);
							BasicBSONObject object = new BasicBSONObject();
							object.append("name", sortList.get(i).get("name") + "");
							object.append("desc", sortList.get(i).getString("desc") + "");
							object.append("id", parent);
							object.append("position", -1);
							stack.push(object);
							handler.sendEmptyMessage(3);
						} else
						{
							dict_entry_noinfo.setText("暂无内容");
							tree_id = sortList.get(i).get("id").toString();
							BasicBSONObject b = stack.peek();
							b.append("position", i);
							BasicBSONObject object = new BasicBSONObject();
							object.append("name", sortList.get(i).get("name") + "");
							object.append("desc", sortList.get(i).getString("desc") + "");
							object.append("id", tree_id);
							object.append("position", -1);
							stack.push(object);
							sortList.removeAll(sortList);
							sortAdapter.notifyDataSetChanged();
							message = handler.obtainMessage();
							message.what = 2;
							message.arg1 = 1;
							message.arg2 = 2;
							message.sendToTarget();
						}
					}
				} else
				{
					list = entry.list;
					mState = entry.state;
					if (list != null && list.size() >= 1)
					{
						mainApp.entryList = list;
						bundle.putString("dict_id", dict.id);
						bundle.putInt("voice", dict.voice);
						bundle.putInt("total_count", dict.total_count);
						bundle.putInt("state", mState);
						bundle.putInt("limit", limit);
						bundle.putInt("pos", list.get(i).getInt("pos"));
						bundle.putInt("reviewcount", reviewCount);
						bundle.putInt("remember_mode", rememberMode);
						bundle.putInt("order", dict.order);
						bundle.putInt("study_tmpl", study_tmpl);
						if (list.get(i).containsField("mp3url"))
						{
							bundle.putString("mp3Url", list.get(i).getString("mp3url"));
						}
						bundle.putBoolean("entry_filter", false);
						if (list.get(i).containsField("content_url"))
						{
							bundle.putBoolean("query", true);
							bundle.putString("content_url", list.get(i).get("content_url") + "");
						} else
						{
							bundle.putBoolean("query", false);
						}
						bundle.putString("name", list.get(i).get("name") + "");
						bundle.putString("desc", list.get(i).get("desc") + "");
						if (tree_id != null)
						{
							bundle.putString("tree_id", tree_id);
						}
						bundle.putInt("num", i);
						ArrayList<HashMap<String, Object>> stack_map = new ArrayList<HashMap<String, Object>>();
						for (BasicBSONObject obj : stack)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("name", obj.getString("name"));
							map.put("id", obj.getString("id"));
							map.put("position", obj.getInt("position"));
							map.put("desc", obj.getString("desc"));
							stack_map.add(map);
						}
						Intent intent = new Intent();
						intent.putExtra("stack", stack_map);
						intent.putExtra("bookItemInfo", bundle);
						intent.setClass(context, BookItemDetail.class);
						startActivity(intent);
					}
				}
			}
		}
	}
	/**
	 * Starts a DictThread with action 13 for one page. A first page passes pos -1 and no name;
	 * later pages pass the last row's pos and name. "order" is sent only for orders above 0, and
	 * "tree_id" only for a real directory.
	 */
	private synchronized void getData(int mstate, int pos, String name)
	{
		dict_entry_noinfo.setText("暂无内容");
		mainApp.mainLog(5, TAG, "getData");
		entry.bar.setVisibility(ProgressBar.VISIBLE);
		DictThread entryThread = new DictThread(mainApp, handler);
		entryThread.dictAction = 13;
		entryThread.data.append("dict_id", dict.id);
		entryThread.data.append("state", mstate);
		if (dict.order > 0)
			entryThread.data.append("order", dict.order);
		if (tree_id != null && !"-1".equals(tree_id))
		{
			entryThread.data.append("tree_id", tree_id);
		}
		mainApp.mainLog(5, TAG, "dict.order = " + dict.order + ", mState=" + mstate + ", tree_id : "
				+ tree_id);
		entryThread.data.append("skip", 1);
		entryThread.data.append("pos", pos);
		if (name != null)
		{
			entryThread.data.append("name", name);
		}
		entryThread.data.append("limit", limit);
		entryThread.start();
	}
	/**
	 * Appends the page and hides the loading bar. A page shorter than limit, for example 7 of 20,
	 * ends paging. The no-info text shows only while the list is empty.
	 */
	private synchronized void notifyListView(ArrayList<BasicBSONObject> list)
	{
		int size = list.size();
		entry.bar.setVisibility(View.GONE);
		mainApp.changedList(list);
		if (size < limit)
		{
			entry.flag = false;
		} else
		{
			entry.flag = true;
		}
		entry.list.addAll(list);
		if (entry.list.size() > 0)
		{
			dict_entry_noinfo.setVisibility(View.GONE);
		} else
		{
			dict_entry_noinfo.setVisibility(View.VISIBLE);
		}
		entry.adapter.setDisplay(true);
		entry.adapter.notifyDataSetChanged();
	}
	private void DisplayToast(String str)
	{
		mainApp.getToast(str).show();
	}
	/**
	 * The back key unwinds one layer at a time: the search field, then settings, then the search
	 * results, then one directory level. It closes the screen at the root.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean back = true;
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			this.intent.setClass(context, SearchActivity.class);
			context.startActivity(intent);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (actionbarTitleLayout.getVisibility() == View.GONE)
			{
				actionbarTitleLayout.setVisibility(View.VISIBLE);
				showFilterLayout.setVisibility(View.VISIBLE);
				filterLayout.setVisibility(View.GONE);
				return back;
			}

			if (issetshow)
			{
				issetshow = false;
				rootView.clearFocus();
				rootView.requestFocus();
				setContentView(rootView);
				SettingShow(0);
				return back;
			}

			if (queryListView.getVisibility() == View.VISIBLE)
			{
				queryListView.setVisibility(View.GONE);
				entryContent.setVisibility(View.VISIBLE);
				visible_flag = 0;
				return back;
			}

			mainApp.mainLog(5, TAG, "可以硬件返回");
			// A stack that holds only the root means the top level, so the screen closes.
			if (stack == null || stack.empty() || stack.size() <= 1)
			{
				this.finish();
			}
			else
			{
				// In entry mode the entries are cleared before the parent directory is shown
				// again.
				if (!sortFlag)
				{
					entry.list.removeAll(entry.list);
					entry.adapter.notifyDataSetChanged();
				}
				if (handler == null)
					return back;
				// After the pop, the parent's saved position highlights the child the user came
				// from, and case 3 reloads the parent's children.
				stack.pop();
				BasicBSONObject object = stack.peek();
				sortAdapter.setPressedItem(object.getInt("position"));
				sortAdapter.notifyDataSetInvalidated();
				sortFlag = true;
				currentState = 2;
				refreshOptionsMenu();
				handler.sendEmptyMessage(3);

			}
		}
		return false;
	}
	/**
	 * 0 leaves the settings view and restores the custom action bar and whichever view
	 * visible_flag names. 1 hides both lists and shows the settings title.
	 */
	private void SettingShow(int flag)
	{
		if (flag == 0)
		{
			actionBar.setDisplayShowCustomEnabled(true);
			if (visible_flag == 0)
			{
				entryContent.setVisibility(View.VISIBLE);
			} else
				queryListView.setVisibility(View.VISIBLE);
		} else if (flag == 1)
		{
			actionBar.setTitle(getResources().getString(R.string.dict_setting_title));
			actionBar.setDisplayShowCustomEnabled(false);
			entryContent.setVisibility(View.GONE);
			queryListView.setVisibility(View.GONE);
		}
	}
	/**
	 * Shows a confirm dialog whose confirm button runs SettingOnClickListener with the given flag.
	 * Cancel only hides the dialog.
	 */
	private void SettingListener(String message, int flag)
	{
		buttondialog.setContent(message);
		buttondialog.goneButton();
		buttondialog.setCancelable(true);
		buttondialog.setTitle(getResources().getString(R.string.dialogtitle));
		buttondialog.setConfirm(getResources().getString(R.string.confirm), new SettingOnClickListener(flag));
		buttondialog.setCancel(getResources().getString(R.string.cancel), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttondialog.hide();
			}
		});
		buttondialog.show();
	}
	/**
	 * Flags 0 and 3 start DictThread actions 17 and 16 behind the progress dialog. Flag 4 stops
	 * the random-index thread and flag 5 posts case 18. The dialog is always hidden afterwards;
	 * because case 18 runs only after this returns, it can show the dialog again.
	 */
	class SettingOnClickListener implements View.OnClickListener
	{
		private int flag = 0;
		public SettingOnClickListener(int flag)
		{
			this.flag = flag;
		}
		@Override
		public void onClick(View v)
		{
			switch (flag)
			{
			case 0:
				mDialog.show();
				entryThread = new DictThread(mainApp, handler);
				entryThread.data.append("dict_id", dict.id);
				entryThread.dictAction = 17;
				entryThread.start();
				break;
			case 4:
				DictChaosLearnThread data = (DictChaosLearnThread) buttondialog.getData();
				data.flag = false;
				break;
			case 5:
				handler.sendEmptyMessage(18);
				break;
			case 3:
				mDialog.show();
				entryThread = new DictThread(mainApp, handler);
				entryThread.data.append("dict_id", dict.id);
				entryThread.dictAction = 16;
				entryThread.start();
				break;
			default:
				break;
			}
			buttondialog.hide();
		}
	}
	/**
	 * Runs on a background thread (case 21). The mode object is posted as case 22 only when "ok"
	 * is 1; otherwise nothing is posted.
	 */
	public void getLocalEntryMode(String dict_id)
	{
		BasicBSONObject object = mainApp.getBNData(411, new String[] { "dict_id" }, new String[] { dict_id },
				null, null);
		mainApp.mainLog(5, TAG, "object : " + object);
		if (object.getInt("ok") == 1)
		{
			message = handler.obtainMessage();
			message.what = 22;
			message.obj = object;
			message.sendToTarget();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result from the download screen (request 2) reloads the entries when it is OK or
		// carries data.
		if (resultCode == RESULT_OK || data != null)
		{
			if (requestCode == 2)
			{
				getEntryList(dict.order);
			}
		}
	}

	/**
	 * The picked index is the new currentState. A reload happens only when the filter changes, but
	 * the selection is always updated.
	 */
	private AdapterView.OnItemClickListener popItemClickListener1 =new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			pWindow1.dismiss();
			switch (arg2) {
			case 0:
				if (currentState!=0) {
					currentState=0;
					getEntry();
				}
				break;
			case 1:
				if (currentState!=1) {
					currentState=1;
					getEntry();
				}
				break;
			case 2:
				if (currentState!=2) {
					currentState=2;
					getEntry();
				}
				break;
			default:
				break;
			}
			stateAdapter1.setSelected(arg2);
		}
	};

	/**
	 * Points the download threads already running for this dictionary at this handler, except
	 * those with actionFlag 3.
	 */
	private void resetHandler()
	{
		ArrayList<DownDictThread> dict_thread = mainApp
				.traversingThreadList(dict.id, 0,
						DownDictRecord.threads);
		for (DownDictThread thread : dict_thread)
		{
			if (thread.actionFlag!=3)
			{
				thread.SetHandler(handler);
			}
		}
	}
	private void startDown(CData data)
	{ 
		DownDictRecord.downdata(data, handler, mainApp);
	}
	
	/**
	 * Stops the spinner and rebuilds the menu, which adds or drops the read-state item according
	 * to sortFlag. It then syncs the filter popup and restarts the spinner if an update is still
	 * pending.
	 */
	public void refreshOptionsMenu()
	{
		animView.setVisibility(View.GONE);
		animView.clearAnimation();
		invalidateOptionsMenu();
		stateAdapter1.setSelected(currentState);
		if (lsEntryUpdate)
		{
			animView.startAnimation(anim);
			animView.setVisibility(View.VISIBLE);
			menuItem.setActionView(animView);
		}
	}
	
	/**
	 * Closes the thread's connection and marks its data as unsaved and unsuccessful.
	 */
	private void closeDownThread(DownDictThread thread)
	{
		thread.closeSync();
		thread.data.hava_save = false;
		thread.data.success = 0;
	}

	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Clears the app-wide image cache under its own lock, clears the published dictionary id,
	 * restores the exception handler and dismisses every dialog and popup before super.onDestroy.
	 */
	@Override
	protected void onDestroy()
	{
		synchronized (mainApp.imgCache)
		{
			mainApp.imgCache.clear();
		}
		mainApp.fileDictid = null;
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
		if (buttondialog != null)
		{
			buttondialog.dismiss();
		}
		if (pWindow != null)
		{
			pWindow.dismiss();
		}
		if (pWindow1 != null)
		{
			pWindow1.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Type 1 takes the review count as given. Type 2 spreads the whole dictionary over the number
	 * of whole days between two times in seconds and rounds up. For example, 1000 entries over
	 * 604800 seconds (7 days) gives 142.86, which becomes 143. A range of 10.5 days counts as 10
	 * days.
	 */
	@Override
	public void callBack2getsort(int reviewtype, int reviewcount, int reviewbegin,
			int reviewend) {
		mainApp.mainLog(5, TAG, "callback : reviewType="+reviewtype+", reviewcount="+reviewcount+", reviewbegin="+reviewbegin+", reviewend="+reviewend);
		if (reviewtype==1) {
			reviewCount = reviewcount;
		}else if (reviewtype==2) {
			double count = (double)dict.total_count/((reviewend-reviewbegin)/(24*60*60));
			if (count%1.0>0.0) {
				count += 1.0;
			}
			reviewCount = (int) count;
			mainApp.mainLog(5, TAG, "天数:"+(reviewend-reviewbegin)/(24*60*60)+", reviewCount = "+reviewCount);
		}
		mainApp.TaskObject = null;
	}
}
