/*
 * Hosts three tabbed pages of offline resources (dictionaries, voices, images) in a ViewPager with
 * a tab indicator, and routes menu actions to a remote download list or a file picker according to
 * the current tab. Curpos holds the selected tab; it drives which menu items appear, which extras
 * are sent and how activity results are dispatched. Results from the file picker are passed to
 * import dialogs that report back through each fragment's handler. A download request left in the
 * application object is started on resume and then cleared, and leaving the screen asks for
 * confirmation while pool downloads are running.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TabView;
import com.viewpagerindicator.TitleProvider;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.VoiceData;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordFragmentActivity;
import com.altavel.mwdao.tools.SelectFile;
import com.altavel.mwdao.tools.thread.DownOfflineThread;
import com.altavel.mwdao.tools.thread.OfflineDownThreadPool;
import com.altavel.mwdao.tools.thread.OfflineResourceThread;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ImportVoiceDialog;
import com.altavel.mwdao.ui.dialog.ImportdictsDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bson.BasicBSONObject;

public class OfflineResources extends RemwordFragmentActivity implements
		TabPageIndicator.OnTabCenterClickListener {
	/**
	 * Tab titles, in the same order as the fragments from createFragments, so getTitle(position)
	 * lines up with getItem(position).
	 */
	private String[] CONTENT;
	LocalOfflineDicts DictsFragment;
	LocalOfflineVoices VicesFragment;
	LocalOfflineImages ImagesFragment;

	private OfflineResources activity = this;
	private ProgressBarDialog barDialog = null;
	RemwordApp mainApp = null;
	private ActionBar actionBar = null;

	MainPagerAdapter mAdapter = null;
	ViewPager mPager = null;
	TabPageIndicator mIndicator = null;
	/**
	 * Index of the selected tab: 0 dictionaries, 1 voices, 2 images. It picks the menu items, the
	 * extras put in outgoing intents and the import path in onActivityResult.
	 */
	int Curpos = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and window background are set before super.onCreate and setContentView so the
		// inflated layout uses them.
		mainApp = (RemwordApp) getApplication();
		this.setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(
				mainApp.isLight ? R.color.Light : R.color.Dark);
		// On re-creation the user data and service are set up again if the username is empty, and
		// a login is attempted when not logged in; a result with "ok" greater than 0 marks the app
		// logged in.
		if (savedInstanceState != null) {
			if (TextUtils.isEmpty(mainApp.username)) {
				mainApp.IniUserDate();
				mainApp.IniService("ini");
			}
			if (!mainApp.islogin) {
				{
					BasicBSONObject object = mainApp.UserLogin();
					mainApp.mainLog(5, "login", "maininterface:" + object);
					if (object.getInt("ok") > 0) {
						mainApp.islogin = true;
					}
				}
			}
			// The bundle is dropped so super.onCreate does not restore the old fragments; the
			// three fragments are always created fresh below.
			savedInstanceState = null;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.rf_offlinemain);
		CONTENT = new String[] { mainApp.getString(R.string.offlinedicts),
				mainApp.getString(R.string.offlinevoices),
				mainApp.getString(R.string.offlineimages) };
		barDialog = new ProgressBarDialog(activity);
		barDialog.setCancelable(true);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				mainApp.isLight ? R.drawable.abs__ab_actionbar_home_light
						: R.drawable.abs__ab_actionbar_home));
		DictsFragment = new LocalOfflineDicts();
		VicesFragment = new LocalOfflineVoices();
		ImagesFragment = new LocalOfflineImages();

		actionBar.setCustomView(R.layout.rf_offlinetop);
		actionBar.setDisplayShowCustomEnabled(true);

		mAdapter = new MainPagerAdapter(getSupportFragmentManager(),

		createFragments());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		mIndicator.Proportion = 3;
		mIndicator.setOnTabCenterClickListener(this);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				Curpos = mIndicator.getCurrentPosition();
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// Item 3 (download all) replaces item 1 only on the dictionaries tab while that fragment
		// is in its single state. Item 2 (import files) is always added. A value of 1 for
		// setShowAsAction shows the item in the action bar when there is room.
		if (Curpos == 0 && DictsFragment.IsSigleState)
			menu.add(
					0,
					3,
					0,
					getResources().getString(
							R.string.alldownload)).setShowAsAction(1);
		else
			menu.add(
					0, 1, 0,
					getResources().getString(R.string.yddownload)).setShowAsAction(1);
		menu.add(0, 2, 0, getResources().getString(R.string.inputfiles)).setShowAsAction(1);
		return super.onCreatePanelMenu(featureId, menu);
	}

	/**
	 * The body is empty and super is not called, so no instance state is written to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Curpos is refreshed here so the choice below uses the tab shown now.
		Curpos = mIndicator.getCurrentPosition();
		switch (item.getItemId()) {
		case 1:
			Intent intent = new Intent();
			intent.putExtra("offlineType", Curpos);
			switch (Curpos) {
			case 0: {
				intent.putExtra("listids", DictsFragment.listids);
				break;
			}
			case 1: {
				intent.putExtra("listids", VicesFragment.listids);
				break;
			}
			case 2: {
				intent.putExtra("listids", ImagesFragment.listids);
				break;
			}

			default:
				break;
			}
			intent.putExtra("curpos", Curpos);
			intent.setClass(activity, OfflinRemoteListActivity.class);
			// The request code is the tab index plus 2, e.g. voices (1) gives 3. onActivityResult
			// acts on request code 1 only, so results of this screen are not processed.
			startActivityForResult(intent, Curpos + 2);
			break;
		case 2: {
			Intent nIntent = new Intent();
			switch (Curpos) {
			case 0: {
				// The file type sent to the picker: 5 for dictionaries in list state, 4 in single
				// state, 2 for voices, 6 for images.
				if (!DictsFragment.IsSigleState)
					nIntent.putExtra("type", 5);
				else
					nIntent.putExtra("type", 4);
				break;
			}
			case 1: {
				nIntent.putExtra("type", 2);
				break;
			}
			case 2: {
				nIntent.putExtra("type", 6);
				break;
			}
			default:
				break;
			}
			nIntent.setClass(activity, SelectFile.class);
			startActivityForResult(nIntent, 1);
			break;
		}
		case 3:
			DictsFragment.AllDown();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private List<Fragment> createFragments() {
		List<Fragment> list = new ArrayList<Fragment>();
		list.add(DictsFragment);
		list.add(VicesFragment);
		list.add(ImagesFragment);
		return list;
	}

	@Override
	public void onTabCenterClick(TabView tab, int position, boolean isSelected) {
	}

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
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		/**
		 * Removes the fragment only when the position is beyond the page count; for the three
		 * fixed pages nothing is removed, so every fragment stays attached while its page is off
		 * screen.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {

			if (position >= getCount()) {
				FragmentManager manager = ((Fragment) object)
						.getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove((Fragment) object);
				trans.commit();
			}
		}

		/**
		 * Each fragment not yet added is added with its own transaction and committed at once. Exceptions from
		 * commit, such as after state loss, are swallowed and the fragment is still returned.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			Fragment f = getItem(position);
			if (!f.isAdded())
				fragmentTransaction.add(container.getId(), f);
			try {
				fragmentTransaction.commit();
			} catch (Exception e) {
			}
			return f;
		}

	}

	/**
	 * A non-negative downloadFlag means a pending download request; it is started before
	 * super.onResume.
	 */
	protected void onResume() {
		if (mainApp.downloadFlag >= 0)
			DownLoadResource();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (barDialog != null) {
			barDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("onActivityResult", "onActivityResult>>>>>>>>>>>");
		if (data != null) {
			switch (requestCode) {
			case 1:
				// Picks the importer by the tab that was current when the picker started. In
				// single state the selected voice id is added and action flag 3 is used; otherwise
				// flag 2.
				switch (Curpos) {
				case 0: {
					VoiceData cdata = new VoiceData();
					cdata.path = data.getStringExtra("path");
					if (!DictsFragment.IsSigleState) {
						cdata.DictActionFlag = 2;
					} else {
						cdata.DictActionFlag = 3;
						cdata.voiceid = DictsFragment.selectvinfo.voiceid;
					}
					ImportdictsDialog importDialog = new ImportdictsDialog(
							activity, mainApp, cdata, DictsFragment.handler,
							cdata.DictActionFlag);

					importDialog.importDictCheck();
					break;
				}
				case 1: {
					VoiceData vdata = new VoiceData();
					vdata.path = data.getStringExtra("path");
					ImportVoiceDialog importVoice = new ImportVoiceDialog(
							activity, mainApp, vdata, VicesFragment.handler, 4);
					importVoice.importVoiceCheck();
					break;
				}
				case 2: {
					VoiceData pdata = new VoiceData();
					pdata.path = data.getStringExtra("path");
					ImportVoiceDialog importpic = new ImportVoiceDialog(
							activity, mainApp, pdata, ImagesFragment.handler, 5);
					importpic.importVoiceCheck();
					break;
				}
				default:
					break;
				}

				break;

			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		if (Curpos == 0) {
			if (DictsFragment.IsSigleState) {
				DictsFragment.IsSigleState = false;
				DictsFragment.handler.sendEmptyMessage(0);
				invalidateOptionsMenu();
			} else
				finishapp();
		} else {
			finishapp();
		}
		return false;
	}

	/**
	 * Takes the pending resource id and flag from the application object and starts a download
	 * only when traversingThread finds no thread for that id. Flag 0 starts a dictionary thread
	 * with action 7; flags 1 and 2 use the pool with modes 1 and 2. Both values are then reset so
	 * one request starts at most once.
	 */
	public void DownLoadResource() {
		if (mainApp.download_Resourceid != null) {
			DownOfflineThread thread = mainApp
					.traversingThread(mainApp.download_Resourceid);
			switch (mainApp.downloadFlag) {
			case 0:
				if (null == thread) {
					DictsFragment.isneedask = false;
					OfflineResourceThread OfflineThread = new OfflineResourceThread(
							DictsFragment.handler, mainApp, 0);
					OfflineThread.data.append("dict_id",
							mainApp.download_Resourceid);
					OfflineThread.voiceAction = 7;
					OfflineThread.start();
				}
				break;
			case 1:
				if (null == thread) {
					VoiceData vdata = new VoiceData();
					vdata.voiceid = mainApp.download_Resourceid;
					vdata.importVoice = 2;
					OfflineDownThreadPool.downdata(vdata,
							VicesFragment.handler, mainApp, 1);
				}
				break;
			case 2:
				if (null == thread) {
					VoiceData vdata = new VoiceData();
					vdata.voiceid = mainApp.download_Resourceid;
					vdata.importVoice = 2;
					OfflineDownThreadPool.downdata(vdata,
							VicesFragment.handler, mainApp, 2);
				}
				break;
			default:
				break;
			}
			mainApp.download_Resourceid = null;
			mainApp.downloadFlag = -1;
		}
	}

	/**
	 * With downloads in the pool, a dialog asks to confirm. On confirm each thread is stopped: one
	 * past step 0 is broken off; otherwise its flag is cleared and it is broken off only if it has
	 * a socket. It is removed from the pool, the thread list is emptied, and the activity
	 * finishes.
	 */
	public void finishapp() {
		int size = OfflineDownThreadPool.threads.size();
		if (size > 0) {
			final ButtonDialog dialog = new ButtonDialog(this);
			dialog.setTitle(mainApp.getString(R.string.dialogtitle));
			dialog.setContent(mainApp.getString(R.string.isofflineclose));
			dialog.setCancel(mainApp.getString(R.string.cancel),
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					});
			dialog.setConfirm(mainApp.getString(R.string.confirm),
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
							Iterator<DownOfflineThread> voiceIterator = OfflineDownThreadPool.threads
									.iterator();
							while (voiceIterator.hasNext()) {
								DownOfflineThread thread = voiceIterator
										.next();
								if (thread.data.step >= 1)
									thread.breakDownLoad();
								else {
									thread.flag = false;
									if (thread.socket != null)
										thread.breakDownLoad();
								}
								OfflineDownThreadPool.pool.remove(thread);
							}
							OfflineDownThreadPool.threads
									.removeAll(OfflineDownThreadPool.threads);
							finish();
						}
					});
			dialog.show();

		} else
			finish();
	}
}
