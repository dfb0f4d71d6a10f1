/*
 * Runs the app's main screen, a three-page view pager whose pages are the lexicon, notes and tasks
 * fragments, with a tab indicator above it and an action bar menu that is rebuilt for each page.
 * The page-change listener stores the selected index in `current`, and the menu, the search key
 * and the shared add, search and refresh actions all branch on that index. While a page's fragment
 * reports its update as not complete, a spinning view replaces the refresh item. Tapping that
 * view, or pausing the screen, breaks the running download or note-sync threads. Startup restores
 * login after process recreation, may jump to the task page and may check for a new version on
 * background threads, and leaving the screen needs a second back press within two seconds.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.mobclick.android.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TabPageIndicator.OnTabCenterClickListener;
import com.viewpagerindicator.TabView;
import com.viewpagerindicator.TitleProvider;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.CData;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.AutoUpdate;
import com.altavel.mwdao.main.RemwordFragmentActivity;
import com.altavel.mwdao.main.SearchActivity;
import com.altavel.mwdao.tools.SelectFile;
import com.altavel.mwdao.tools.customWidget.DNPopupWindow;
import com.altavel.mwdao.tools.customWidget.DNPopupWindow.GroupCallBack;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.tools.thread.DownDictRecord;
import com.altavel.mwdao.tools.thread.DownDictThread;
import com.altavel.mwdao.tools.thread.DownPackRecord;
import com.altavel.mwdao.tools.thread.SynNotesThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ImportZdataDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;
import com.altavel.service.AutoUpdateService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Also receives tab-centre clicks, which open the group popup, and the group chosen in that popup
 * through GroupCallBack.
 */
public class MainInterface extends RemwordFragmentActivity implements
		OnTabCenterClickListener, GroupCallBack {
	/**
	 * Used as the log tag for every mainApp.mainLog call in this class.
	 */
	private static final String TAG = "MainInterface";

	/**
	 * The three page fragments are created once in onCreate and handed to the pager in lexicon,
	 * notes, tasks order, so pager positions 0, 1 and 2 map to these fields; the class also
	 * reaches into them directly for their handlers and updateComplete flags.
	 */
	private LexiconFragment lexicon;
	private NotesListFragment notes;
	private TaskListFragment tasks;
	/**
	 * The group chooser popup: tab-centre clicks toggle it, and the back key dismisses it before
	 * doing anything else.
	 */
	private DNPopupWindow pWindow;

	/**
	 * Written by the update worker thread and read by the runnable it posts to the UI thread.
	 */
	private String softupdateurl = "";
	private MainInterface activity = this;
	private ActionBar actionBar = null;
	/**
	 * Index of the selected page: 0 lexicon, 1 notes, 2 tasks; menus and key handling read it.
	 */
	public int current = 0;
	/**
	 * Rotating image put in place of the refresh menu item while a sync runs; a tap on it stops
	 * the sync.
	 */
	public ImageView animView = null;
	private LayoutInflater inflater = null;
	private LinearLayout animLinear = null;
	private Animation anim = null;

	/**
	 * Theme flag captured at the end of onCreate; onResume compares it with the app-wide flag and
	 * restarts the activity if the theme was switched elsewhere.
	 */
	private boolean isLight = false;
	public boolean darkflag = false;

	/**
	 * The refresh item (id 3) from the latest menu build; StartSynView attaches the spinner to it,
	 * and it is only looked up when the menu is built for page 0 or 1.
	 */
	private MenuItem mItem = null;

	private ProgressBarDialog barDialog = null;

	private ImageButton MainNoteButton = null;

	private ViewPager mPager;
	private TabPageIndicator mIndicator;

	private MainPagerAdapter mAdapter;
	private String[] CONTENT;

	/**
	 * Period for refreshing the lexicon list on page selection; see onPageSelected for how it
	 * combines with flingCount.
	 */
	private final int FLINGCOUNT = 3;

	private int flingCount = -1;
	private CheckBox nocheckbox;

	/**
	 * Back-press state: 1 means the next back press only arms the exit, and any other value means
	 * the next one exits.
	 */
	private int flag = 1;

	/**
	 * True while no reset timer is running, so repeated presses never start more than one timer
	 * thread.
	 */
	private boolean ismayexit = true;

	private TextView cautionText = null;
	private ButtonDialog cautiondialog;
	private LinearLayout cautionlinear;
	public RemwordApp mainApp;

	/**
	 * Kept so the pending-task check in onCreate can close an open menu before it switches pages.
	 */
	private Menu mainMenu;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;

	@Override
	protected void onResume() {
		super.onResume();
		// A theme change made in another screen only updates mainApp.isLight, so the activity is
		// rebuilt here to apply it.
		if (isLight != mainApp.isLight) {
			mainApp.ReBootActivity(activity);
		}
	}

	/**
	 * Menu ids are shared across pages: 1 is add (cloud dictionary list on page 0, new note on
	 * page 1), 2 search, 3 refresh, 7 theme switch, and the overflow holds 4, 11, 6, 5, 13 and 14.
	 * Page 2 gets only item 16. invalidateOptionsMenu on page change calls this again with the new
	 * `current`.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (current < 2) {
			if (current == 0) {
				menu.add(0, 1, 0,
						this.getResources().getString(R.string.adddict))
						.setIcon(
								mainApp.isLight ? R.drawable.rf_cloud_showlist
										: R.drawable.rf_cloud_showlist_dark)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else if (current == 1) {
				menu.add(0, 1, 0,
						this.getResources().getString(R.string.newnotes))
						.setIcon(
								mainApp.isLight ? R.drawable.rf_notes_list_addnotes
										: R.drawable.rf_notes_list_addnotes_dark)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			menu.add(
					0,
					2,
					0,
					this.getResources().getString(R.string.sea_button_text))
					.setIcon(
							mainApp.isLight ? R.drawable.rf_action_search
									: R.drawable.rf_action_search_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(
					0,
					3,
					0,
					this.getResources()
							.getString(R.string.detectupdatadict))
					.setIcon(
							mainApp.isLight ? R.drawable.rf_navigation_refresh
									: R.drawable.rf_navigation_refresh_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			menu.add(0, 7, 0,
					this.getResources().getString(R.string.switchmode))
					.setIcon(
							mainApp.isLight ? R.drawable.rf_darkmode
									: R.drawable.rf_lightmode)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			SubMenu sub = menu
					.addSubMenu(this.getResources().getString(R.string.more))
					.setIcon(
							mainApp.isLight ? R.drawable.rf_menu_light
									: R.drawable.rf_menu_dark);
			sub.add(0, 4, 0,
					this.getResources().getString(R.string.systemsetting));
			sub.add(0, 11, 0, "资料导入");
			sub.add(0, 6, 0, this.getResources()
					.getString(R.string.voice));
			sub.add(0, 5, 0,
					this.getResources().getString(R.string.checkversion));
			sub.add(0, 13,
					0,
					this.getResources().getString(
							R.string.remwordabout));
			sub.add(0, 14, 0,
					this.getResources().getString(R.string.CompleteExit));
			sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			// Must run after item 3 is added; StartSynView relies on it.
			mItem = menu.findItem(3);
		} else if (current == 2) {
			menu.add(0, 16, 0, mainApp.getString(R.string.learnplanmemo))
					.setIcon(
							mainApp.isLight ? R.drawable.rf_learn_setplan_light
									: R.drawable.rf_learn_setplan_dark)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// Stored for the pending-task runnable in onCreate.
		mainMenu = menu;
		return true;
	}

	/**
	 * Every branch falls through to the superclass call, so the return value is always the
	 * superclass's result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:

			// Both add destinations need the network; without it only a toast is shown.
			if (mainApp.isNetworkAvailable(activity)) {
				mainApp.isIntoBookIntroduction = false;
				if (current == 0) {
					Intent intent = new Intent();
					intent.setClass(activity, Clouddict.class);
					startActivity(intent);
				} else if (current == 1) {
					Intent intent = new Intent();
					intent.setClass(activity, LocalnoteCreate.class);
					startActivity(intent);
				}
			}
			else {
				DisplayToast(getResources().getString(R.string.intenetFalse));
			}

			mainApp.mainLog(5, TAG, "case 1--->>>>" + 5);
			break;
		case 17:
			Intent intentMain = new Intent();
			intentMain.putExtra("IsLight", mainApp.isLight);
			intentMain.setClass(activity, ReaderMainViewActivity.class);
			startActivity(intentMain);
			break;
		// The search screen gets different "logo"/"type" extras per page: 1/2 for the lexicon
		// page, and 2/1 plus "isnotes" for the notes page.
		case 2:
			Intent intent = new Intent();
			if (current == 0 ) {
				intent.putExtra("logo", 1);
				intent.putExtra("type", 2);
			} else if (current == 1) {
				intent.putExtra("logo", 2);
				intent.putExtra("type", 1);
				intent.putExtra("isnotes", true);
			}
			intent.setClass(activity, SearchActivity.class);
			startActivity(intent);
			break;
		// Starts the spinner first, then asks the page's fragment to refresh through message 13.
		// On the lexicon page the message is only sent when no dictionary download threads are
		// registered, so an ongoing download is not restarted, yet the spinner is still shown.
		case 3:
			if (mainApp.isNetworkAvailable(activity)) {
				StartSynView();
				if (current == 0) {
					mainApp.mainLog(5, TAG, "资料");
					if (DownDictRecord.threads.size() <= 0)
						lexicon.bookListHandler
								.sendEmptyMessage(13);
				} else if (current == 1) {
					mainApp.mainLog(5, TAG, "笔记");
					notes.handler.sendEmptyMessage(13);
				}
			} else {
				DisplayToast(getResources().getString(R.string.intenetFalse));
			}
			break;
		case 4:
			Intent intentSys = new Intent();
			// Registers this activity with the app object before the settings screen opens.
			mainApp.SetMainInterFace(this);
			mainApp.mainLog(5, TAG, "onOption case 4");
			intentSys.setClass(activity, SystemSetting.class);
			startActivity(intentSys);
			break;
		case 5:
			Autoupdate(true, true);
			break;
		// Request code 0x2 is handled in onActivityResult.
		case 16:
			Intent pIntent = new Intent();
			pIntent.setClass(activity, AddLearnPlan.class);
			startActivityForResult(pIntent, 0x2);
			break;
		case 6:
			Intent vintent = new Intent();
			vintent.setClass(activity, OfflineResources.class);
			startActivity(vintent);
			break;

		case 7:

			// Stores the opposite of the current theme: light now writes nightmode 1 and dark
			// writes 0. The preference is committed before the theme is refreshed and the activity
			// restarted.
			if (mainApp.isLight) {
				mainApp.editor.putInt("nightmode", 1);
			} else {
				mainApp.editor.putInt("nightmode", 0);
			}
			mainApp.editor.commit();
			mainApp.RefreshTheme();
			mainApp.ReBootActivity(this);
			break;
		// Request code 0x1 is handled in onActivityResult, where the chosen path is imported.
		case 11:
			Intent nIntent = new Intent();
			nIntent.setClass(activity, SelectFile.class);
			startActivityForResult(nIntent, 0x1);
			break;
		case 13:
			Intent intentAbout = new Intent();
			intentAbout.setClass(activity, AboutRemword.class);
			intentAbout.putExtra("IsAbout", true);
			startActivity(intentAbout);

			break;
		// Builds the exit confirmation dialog; its checkbox decides whether the user is also
		// logged out.
		case 14:
			cautionlinear = (LinearLayout) inflater.inflate(
					R.layout.rf_systemcaution, null);
			cautiondialog = new ButtonDialog(this);
			cautiondialog.setTitle(mainApp.getString(R.string.dialogtitle));
			cautiondialog.setView(cautionlinear);
			cautiondialog.setCancelable(false);
			cautionText = (TextView) cautionlinear
					.findViewById(R.id.rf_nocution_text);
			cautionText.setText(R.string.exitcaution);
			cautionText.setTextColor(getResources().getColor(
					mainApp.isLight ? R.color.TitleLight : R.color.TitleDark));
			nocheckbox = (CheckBox) cautionlinear
					.findViewById(R.id.rf_nocaution_check);
			nocheckbox.setTextColor(getResources().getColor(
					mainApp.isLight ? R.color.TitleLight : R.color.TitleDark));
			nocheckbox
					.setButtonDrawable(mainApp.isLight ? R.drawable.rf_sechbar_box_status
							: R.drawable.rf_sechbar_box_status_dark);
			nocheckbox.setText(R.string.logoutuser);

			cautiondialog.setConfirm(mainApp.getString(R.string.confirm),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							cautiondialog.dismiss();
							// Logging out stops all download threads, clears the saved password in
							// memory and in preferences, and sets the "IsShowFirstEx" preference
							// to true before exiting.
							if (nocheckbox.isChecked()) {
								MobclickAgent.onEvent(activity,
										mainApp.umuserlogout);
								mainApp.closeAllDownThread();
								mainApp.userpass = "";
								mainApp.editor.putString("userpass", "");
								mainApp.editor.putBoolean("IsShowFirstEx", true);
								mainApp.editor.commit();
							}
							// Both the confirm path and the second back press clear the inherited
							// StartService flag before closing through mainApp.
							StartService = false;
							activity.mainApp.fullyExit = true;
							activity.mainApp.close(activity);
						}
					});
			cautiondialog.setCancel(mainApp.getString(R.string.cancel),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							cautiondialog.dismiss();
						}
					});
			cautiondialog.show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The uncaught exception handler is installed before anything else so that failures during
	 * setup are caught too; onDestroy restores the previous one.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(
				this));
		mainApp = (RemwordApp) getApplication();
		mainApp.kill = true;
		// A non-null bundle means the activity is being recreated, so user data, the service and
		// login are restored here before use.
		if (arg0 != null) {
			if (TextUtils.isEmpty(mainApp.username)) {
				mainApp.IniUserDate();
				mainApp.IniService("ini");
			}
			if (!mainApp.islogin) {
				BasicBSONObject object = mainApp.UserLogin();
				mainApp.mainLog(5, "login", "maininterface:" + object);
				if (object.getInt("ok") > 0) {
					mainApp.islogin = true;
				}
			}
			// Passing null to super.onCreate keeps FragmentActivity from restoring the old
			// fragments, so the fresh instances created below are the only ones the pager uses.
			arg0 = null;
		}
		// The theme and window background must be set before super.onCreate and setContentView for
		// them to apply.
		setTheme(mainApp.THEME);
		this.getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		super.onCreate(arg0);

		// Loaded lazily; getGroupSubList later writes the last chosen group ids into this object.
		if (mainApp.DefaultSetting == null) {
			mainApp.DefaultSetting = mainApp.GetSystemSetting();
		}
		// Tab titles are indexed by pager position through getTitle, so this array must keep one
		// entry per fragment, in the same order.
		CONTENT = new String[] { mainApp.getString(R.string.maintitle1),
				mainApp.getString(R.string.maintitle2),
				mainApp.getString(R.string.maintitle3) };
		// Shown only for manual update checks, when Autoupdate is called with isshowprogress true.
		barDialog = new ProgressBarDialog(activity);
		barDialog.setMessage(this.getResources().getString(R.string.dialogmsg1));
		barDialog.setCancelable(true);

		darkflag = getIntent().getBooleanExtra("darkflag", false);
		actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(mainApp.isLight?R.drawable.abs__ab_actionbar_home_light:R.drawable.abs__ab_actionbar_home));

		setContentView(R.layout.rf_main_interface);

		lexicon = new LexiconFragment();
		notes = new NotesListFragment();
		tasks = new TaskListFragment();

		actionBar.setCustomView(R.layout.rf_main_interface_actionbar);
		actionBar.setDisplayShowCustomEnabled(true);
		mAdapter = new MainPagerAdapter(getSupportFragmentManager(),
				createFragments());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.Proportion = 4;
		// Page changes reach pagerChange through the indicator, which is bound to the pager on the
		// next line.
		mIndicator.setOnTabCenterClickListener(this);
		mIndicator.setOnPageChangeListener(pagerChange);
		mIndicator.setViewPager(mPager);
		MainNoteButton = (ImageButton) findViewById(R.id.rf_maincreatenote);
		MainNoteButton
				.setImageResource(mainApp.isLight ? R.drawable.rf_newnotes
						: R.drawable.rf_newnotes_dark);
		// The floating button opens the note editor directly, marked with "IsFromMain", from any
		// page.
		MainNoteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("IsFromMain", true);
				intent.setClass(MainInterface.this, CreateNewNotes.class);
				startActivity(intent);
			}
		});
		inflater = this.getLayoutInflater();
		initAnim();

		// Captured only after setup so that onResume can detect a later theme switch.
		isLight = mainApp.isLight;
		
		// The "notes" extra opens position 2, which is the tasks fragment.
		if (this.getIntent().getBooleanExtra("notes", false)) {
			mIndicator.setCurrentItem(2);
			mPager.setCurrentItem(2);
		}else{
			// switch to the task page when there are pending tasks
			new Thread() {
				public void run() {
					BasicBSONObject tempObject = mainApp.getBNData(
							mainApp.LISTTASKDATA, null, null,
							null, null);
					mainApp.mainLog(5, TAG, "opt=500:>>>>>>" + tempObject);
					if (tempObject != null
							&& tempObject.getInt("ok") > 0) {
						BasicBSONList templist = (BasicBSONList) tempObject
								.get("list");
						if (templist != null && !templist.isEmpty()) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(mainMenu != null)mainMenu.close();
									mIndicator.setCurrentItem(2);
									mPager.setCurrentItem(2);
								}
							});
						}
					}
				};
			}.start();
		}
		
		// The startup check is silent: no progress dialog and no "latest version" toast.
		if (mainApp.autoupdate) {
			Autoupdate(mainApp.autoupdate, false);
		}
		
		// Created last and given this activity as its GroupCallBack, so a chosen group comes back
		// through getGroupSubList.
		pWindow = new DNPopupWindow(activity, mainApp, activity);
	}

	/**
	 * Type 0 controls the indicator's first selection image and type 1 the second; value 1 shows
	 * it and any other value hides it. Nothing happens for other types or when the image is not
	 * yet created.
	 */
	public void controlSelectedIamge(int type, int value) {
		if (type == 0) {
			if (mIndicator.selectimage1 != null) {
				if (value == 1) {
					mIndicator.selectimage1.setVisibility(View.VISIBLE);
				} else
					mIndicator.selectimage1.setVisibility(View.GONE);
			}
		} else if (type == 1) {
			if (mIndicator.selectimage2 != null) {
				if (value == 1) {
					mIndicator.selectimage2.setVisibility(View.VISIBLE);
				} else
					mIndicator.selectimage2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Must run after `inflater` is set in onCreate. It builds the spinner view that StartSynView
	 * later places in the action bar.
	 */
	private void initAnim() {
		animLinear = (LinearLayout) inflater.inflate(R.layout.synchronization,
				null);
		animView = (ImageView) animLinear.findViewById(R.id.progressbar_default);
		animView
				.setImageResource(mainApp.isLight ? R.drawable.rf_update_progress_light
						: R.drawable.rf_update_progress_dark);
		anim = AnimationUtils.loadAnimation(activity, R.anim.synchronization);
		LinearInterpolator lir = new LinearInterpolator();
		// A linear interpolator keeps the animation at constant speed instead of easing at each
		// cycle.
		anim.setInterpolator(lir);
		anim.isInitialized();
		// tapping the spinning view stops the running synchronisation
		animView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// For the lexicon page, allBreak is set and the registered threads are copied into
				// a local list first, because the loop below removes entries from
				// DownDictRecord.threads and must not iterate that collection while changing it.
				if (current == 0) {
					DownDictRecord.allBreak = true;
					ArrayList<DownDictThread> thread_list = new ArrayList<DownDictThread>();
					Iterator<DownDictThread> i = DownDictRecord.threads
							.iterator();
					while (i.hasNext()) {
						DownDictThread thread = i.next();
						thread_list.add(thread);
					}

					i = thread_list.iterator();
					while (i.hasNext()) {
						DownDictThread thread = i.next();
						// Import threads (isimport 1) keep running. A thread at step 1 or later is
						// closed but stays registered with hava_save cleared. A thread still at
						// step 0 is stopped and removed from both the pool and the registry, and
						// is closed only if it has a socket.
						if (thread.data.isimport != 1) {
							if (thread.data.step >= 1) {
								thread.data.hava_save = false;
								thread.closeSync();
								lexicon.mAdapter.notifyDataSetChanged();
							} else {
								thread.flag = false;
								DownPackRecord.pool.remove(thread);
								DownDictRecord.threads.remove(thread);
								if (thread.socket != null) {
									thread.closeSync();
								}
							}
						}
					}

					// Message 29 stops the spinner, but only when the lexicon already reports its
					// update complete.
					if (lexicon.updateComplete) {
						handler.sendEmptyMessage(29);
					}
					lexicon.mAdapter.notifyDataSetChanged();
				} else {
					// On the notes page only the first sync thread is flagged to break, and the
					// spinner is stopped at once without waiting for it.
					if (mainApp.notethread.size() > 0) {
						SynNotesThread thread = mainApp.notethread.get(0);
						thread.ISbreakAll = true;
						thread.isbreak = true;
						handler.sendEmptyMessage(29);
					}
				}
			}
		});
	}

	/**
	 * List order defines pager positions and must match CONTENT and the indices used throughout.
	 */
	private List<Fragment> createFragments() {
		List<Fragment> list = new ArrayList<Fragment>();
		list.add(lexicon);
		list.add(notes);
		list.add(tasks);
		return list;
	}

	/**
	 * Hides the spinner and rebuilds the menu, then restarts the spinner if the indicator is on
	 * page 0 and the lexicon is still updating.
	 */
	public void reSetOptionMenu() {
		animView.setVisibility(View.GONE);
		animView.clearAnimation();
		invalidateOptionsMenu();
		if (!lexicon.updateComplete && mIndicator.getCurrentPosition() == 0)
			StartSynView();
	}

	/**
	 * Relies on mItem from the last menu build, which exists only when the menu was built for page
	 * 0 or 1.
	 */
	public void StartSynView() {
		animView.startAnimation(anim);
		animView.setVisibility(View.VISIBLE);
		if (mItem != null) {
			mItem.setActionView(animView);
		}
	}

	/**
	 * Created during construction on the UI thread, so messages from worker threads are handled
	 * there: 12 shows the no-network toast, and 29 stops the spinner and rebuilds the menu.
	 */
	public Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 12:
					DisplayToast(getResources().getString(
							R.string.intenetFalse));
					break;
				case 29:
					animView.setVisibility(View.GONE);
					if (animView != null)
						animView.clearAnimation();
					invalidateOptionsMenu();
					break;

				default:
					break;
				}
			}
		}

	};

	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

	/**
	 * The search key mirrors menu item 2 but does nothing on the tasks page. Every path returns
	 * false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			Intent intent = new Intent();
			if (current == 0) {
				intent.putExtra("logo", 1);
				intent.putExtra("type", 2);
			} else if (current == 1) {
				intent.putExtra("logo", 2);
				intent.putExtra("type", 1);
				intent.putExtra("isnotes", true);
			}
			if (current < 2) {
				intent.setClass(activity, SearchActivity.class);
				startActivity(intent);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// An open group popup takes the first back press, which only dismisses it.
			if (pWindow != null && pWindow.isShowing()) {
				pWindow.dismiss();
				return true;
			}
			// a second back press within two seconds exits
			if (flag == 1) {
				flag++;
				if (ismayexit) {
					new Thread() {
						public void run() {
							try {
								ismayexit = false;
								sleep(2000);
								flag = 1;
								ismayexit = true;
							} catch (Exception e) {
							}
						};
					}.start();
				}

				mainApp.getToast(mainApp.getString(R.string.againexit)).show();

			} else {
				StartService = false;
				mainApp.close(this);
			}
		}
		return false;
	}

	/**
	 * Request 0x1 wraps the returned "path" in a CData and starts an import check, whose result is
	 * reported to the lexicon's bookListHandler. Request 0x2 drops the cached mainApp.TaskObject
	 * when the plan screen reports "isSetsuccess".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK || intent != null) {
			if (requestCode == 0x1) {
				CData data = new CData();
				data.path = intent.getStringExtra("path");
				ImportZdataDialog importDialog = new ImportZdataDialog(activity,
						mainApp, data, lexicon.bookListHandler, 2);
				importDialog.importDictCheck();
			} else if (requestCode == 0x2) {
				boolean isSetsuccess = intent.getBooleanExtra("isSetsuccess",
						false);
				mainApp.mainLog(5, TAG, "isSetsuccess=" + isSetsuccess);
				if (isSetsuccess) {
					mainApp.TaskObject = null;
				}
			}
		}
	}

	/**
	 * Runs entirely on a worker thread and posts each UI change to the UI thread. When
	 * isshowprogress is true (the menu check), it shows and hides the progress dialog and confirms
	 * an up-to-date version with a toast. Any exception, including a missing response, is logged,
	 * and for the menu check the dialog is hidden and an error toast is shown.
	 */
	private void Autoupdate(boolean checked, final boolean isshowprogress) {
		new Thread() {
			public void run() {
				try {
					if (mainApp.isNetworkAvailable(activity)) {
						if (isshowprogress) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									barDialog.show();
								}
							});
						}
						// The installed versionCode is stored in mainApp.VERSIONNUM and sent as
						// "ver", together with the device IMEI, platform type and channel id.
						PackageInfo info = activity.getPackageManager()
								.getPackageInfo(activity.getPackageName(), 0);
						mainApp.VERSIONNUM = info.versionCode;
						BasicBSONObject temp = mainApp
								.getBNData(
										mainApp.SOFTUPDATE,
										new String[] { "imei", "type" },
										new String[] { mainApp.PhoneImei,
												"android" }, new String[] {
												"ver", "channel" },
										new int[] { mainApp.VERSIONNUM,
												mainApp.CHANELID });

						BasicBSONObject softupdate = (BasicBSONObject) temp
								.get("version");
						// No "version" object in the response means there is nothing to report, so
						// only the dialog is hidden.
						if (softupdate == null) {
							if (isshowprogress) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										barDialog.hide();
									}
								});
							}

						} else {
							// A missing description or version name becomes a single space so that
							// the update dialog always gets a string.
							String desc = softupdate.getString("desc") == null ? " "
									: softupdate.getString("desc");
							String vname = softupdate.getString("vname") == null ? " "
									: softupdate.getString("vname");
							if (isshowprogress) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										barDialog.hide();
									}
								});
							}
							// An update is offered only when "update" is positive and a "download"
							// URL is present.
							if (softupdate.getInt("update") > 0) {
								softupdateurl = softupdate.getString("download");
								if (softupdateurl != null) {
									mainApp.apkdownurl = softupdateurl;
									activity.startService(new Intent(activity, AutoUpdateService.class));
									final String s1 = desc;
									final String s2 = vname;
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											AutoUpdate update = new AutoUpdate(
													activity);
											update.showUpdateDialog(
													softupdateurl, s1, s2);
											StartService = false;
										}
									});
								}
							} else {
								if (isshowprogress) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mainApp.getToast(
													mainApp.getString(R.string.lastestversion))
													.show();
										}
									});
								}
								// When no update is due, the code looks for the companion package
								// named in isEngSpec and, if it is installed, offers to uninstall
								// it. The dialog is posted to the lexicon handler with a 2000 ms
								// delay because this code runs on the worker thread.
								if (isEngSpec()) {
									lexicon.bookListHandler.postDelayed(
											new Runnable() {
												@Override
												public void run() {
													final ButtonDialog dialog = new ButtonDialog(
															activity);
													dialog.setTitle(activity
															.getString(R.string.dialogtitle));
													dialog.setContent(activity
															.getString(R.string.unistallengspec));
													dialog.setConfirm(
															activity.getString(R.string.unstalleng),
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	dialog.dismiss();
																	unIstallEngSpec();
																}
															});
													dialog.show();
												}
											}, 2000);
								}
							}
						}

					} else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mainApp.getToast(
										mainApp.getString(R.string.intenetFalse))
										.show();
							}
						});
					}
				} catch (Exception e) {
					mainApp.mainLog(5, "updatefailed", "更新失败:" + e);
					if (isshowprogress) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								barDialog.hide();
								mainApp.getToast(
										mainApp.getString(R.string.intenetFalse))
										.show();
							}
						});
					}
				}
			};
		}.start();
	}

	/**
	 * Pages are a fixed fragment list. instantiateItem adds each fragment instance once, in its own
	 * transaction, and destroyItem removes a fragment only for positions at or past getCount,
	 * which the pager never asks for, so pages stay attached once added.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter implements
			TitleProvider {
		List<Fragment> fragments;

		public MainPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public String getTitle(int position) {
			return CONTENT[position];
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragments.get(arg0);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mainApp.mainLog(5, TAG,
					"destroyItem: position = " + position + ",  count = "
							+ getCount());
			// Without a superclass call, an in-range page is neither detached nor removed here.
			if (position >= getCount()) {
				FragmentManager manager = ((Fragment) object)
						.getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove((Fragment) object);
				trans.commit();
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			Fragment f = getItem(position);
			if (!f.isAdded()) {
				fragmentTransaction.add(container.getId(), f);
			}
			// A failed commit is logged and the fragment is still returned to the pager.
			try {
				fragmentTransaction.commit();
			} catch (Exception e) {
				mainApp.mainLog(5, TAG, "提交FRAGMENT 出错>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
				mainApp.mainLog(5, TAG, "提交：" + e);
			}
			return f;
		}
	}

	private OnPageChangeListener pagerChange = new OnPageChangeListener() {

		@Override
		public void onPageSelected(int arg0) {
			// flingCount starts at -1, and -1 % 3 is -1 in Java, so the first selection never
			// refreshes. Later, lexicon selections refresh the list when the count is 0, 3, 6 and
			// so on.
			if (flingCount % FLINGCOUNT == 0 && arg0 == 0) {
				if (lexicon.mAdapter != null) {
					lexicon.mAdapter.notifyDataSetChanged();
				}
			}
			flingCount++;
			// The spinner is always reset, then restarted below if the newly selected page is
			// still updating; the tasks page never shows it.
			animView.setVisibility(View.GONE);
			animView.clearAnimation();
			current = arg0;
			invalidateOptionsMenu();
			if (arg0 == 0) {
				if (!lexicon.updateComplete)
					StartSynView();
			} else if (arg0 == 1) {
				if (!notes.updateComplete)
					StartSynView();
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	protected void onPause() {
		mainApp.mainLog(5, TAG, "-------------onPause--------------");
		// Leaving the screen while either page is still updating breaks the update through a
		// DictThread with dictAction 68.
		if (!lexicon.updateComplete || !notes.updateComplete) {
			DictThread mThread = new DictThread(mainApp, null);
			mThread.dictAction = 68;
			mThread.breakUpdate();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed first so that its window does not outlive the activity.
		if (barDialog != null) {
			barDialog.dismiss();
		}
		super.onDestroy();
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}

	/**
	 * Only clicks with flag true act, and a second click closes an open popup. The popup type is
	 * position + 1, so 1 means lexicon groups and 2 means notes groups, matching getGroupSubList.
	 * The tasks tab sets the type and then returns without showing anything.
	 */
	@Override
	public void onTabCenterClick(TabView tabView, int position, boolean flag) {
		if (flag) {
			if (pWindow.isShowing()) {
				pWindow.dismiss();
			} else {
				TextView textView = (TextView) tabView
						.findViewById(android.R.id.text1);
				pWindow.setType(position + 1);
				String cutGroupid = null;
				if (position == 0) {
					cutGroupid = lexicon.groupid;
				} else if (position == 1) {
					cutGroupid = notes.Groupid;
				} else {
					return;
				}
				pWindow.setCurrentGroupid(cutGroupid);
				pWindow.show(textView, mIndicator);
			}
		}
	}

	/**
	 * Type 1 sets the lexicon group and records it under "dictlastid". Any other type sets the
	 * notes group under "booklastid". In both cases message 1 then makes that fragment reload its
	 * list.
	 */
	@Override
	public void getGroupSubList(String groupid, int type) {
		if (type == 1) {
			lexicon.groupid = groupid;
			mainApp.DefaultSetting.append("dictlastid", groupid);
			lexicon.bookListHandler.sendEmptyMessage(1);
		} else {
			notes.Groupid = groupid;
			mainApp.DefaultSetting.append("booklastid", groupid);
			notes.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * A linear scan of installed packages with a case-insensitive name match; it returns false
	 * when the package is absent.
	 */
	public boolean isEngSpec() {
		boolean flag = false;
		PackageManager manager = getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo pI = pkgList.get(i);
			if (pI.packageName.equalsIgnoreCase("com.altavel.mwdao.engspec")) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * ACTION_DELETE with a "package:" URI opens the system uninstall prompt, so the user still has
	 * to confirm.
	 */
	private void unIstallEngSpec() {
		Uri packageURI = Uri.parse("package:com.altavel.mwdao.engspec");
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
	}
}
