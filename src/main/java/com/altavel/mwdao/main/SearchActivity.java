/*
 * Runs a dictionary search screen in which a search box in the action bar feeds a suggestion list,
 * and pressing Enter or tapping a suggestion calls StartSearch. StartSearch normalizes the key
 * and, for a new key, has LocalQuery rebuild three SearchFragment pages (types 1, 2 and 3) inside
 * a ViewPager. A background thread then waits for the second page's view before selecting page 0
 * and building its list. Within this class, menu items appear only after loadFuzzyList sets
 * isShowMenuItem, and the menu actions use the shared fragment and childInfo fields that
 * GetNextPrevNote, loadFuzzyList and onBackPressed update.
 */
package com.altavel.mwdao.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.mobclick.android.MobclickAgent;
import com.umeng.api.sns.UMSnsService;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitleProvider;
import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.ChildInfo;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.CorrectionActivty;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

public class SearchActivity extends RemwordFragmentActivity {

	String TAG = getClass().getCanonicalName();

	RemwordApp mainApp;
	SearchFragment fragment;

	TabPageIndicator mPageIndicator;
	ViewPager mPager;

	ArrayList<SearchFragment> mList = new ArrayList<SearchFragment>();
	
	
	/**
	 * Read in onCreate from the app's SystemSetting key "querybox", with 1 as the default.
	 */
	int querybox;
	public SearchView searchView;

	SearchAdapter mAdapter;
	com.altavel.mwdao.tools.adapter.SearchAdapter adapter;
	ListView dropdown;
	
	SearchActivity activity = this;
	
	LinearLayout mLayout;

	/**
	 * When false, onCreateOptionsMenu adds no items at all; StartSearch clears it for each new key
	 * and loadFuzzyList sets it once an entry has loaded.
	 */
	boolean isShowMenuItem = false;	

	/**
	 * Position of the current entry in the current page's list; GetNextPrevNote moves it one step
	 * at a time.
	 */
	int num,type;

	String SearchKey = "";
	/**
	 * A query runs only when the normalized key differs from this value, so submitting the same
	 * text again does not rebuild the pages.
	 */
	String LastSearchKey = "";

	AddNote addNote;

	boolean firstQuery;
	boolean isQueryData;
	boolean fuzzy;
	
	ChildInfo childInfo;
	
	/**
	 * Written from the background thread started in onCreate, and set to 0 when the settings lack
	 * "auto_play".
	 */
	public int autoPlay;
	public String mp3url;
	
	int Skip = 0;
	int Limit = 0;
	int goon = 0;
	
	String time = "";
	
	/**
	 * Set true by LocalQuery; while it is true, StartSearch starts no new query.
	 */
	boolean isRunQuery = false;
	
	ArrayList<HashMap<String,Object>> listData = new ArrayList<HashMap<String,Object>>();
	
	ArrayList<String> dropdownArray = new ArrayList<String>();
	
	ProgressBar bar;
	int SearchNum = 0;

	TextView searchInfo;
	
	/**
	 * When true, StartSearch passes the box text through mainApp.ConverStr. A suggestion click
	 * clears it so the chosen text is used as it stands, and StartSearch sets it back to true on
	 * every call, so the exception lasts for one search only.
	 */
	boolean isTrim = true;
	
	protected void onCreate(Bundle savedInstanceState) {		
		mainApp = (RemwordApp) this.getApplication();
		// Theme and window background follow the app's light or dark setting and are applied
		// before super.onCreate and setContentView, so the layout is inflated with that theme.
		setTheme(mainApp.THEME);		
		getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		
		super.onCreate(savedInstanceState);
		
		querybox = mainApp.SystemSetting.getInt("querybox",1);		
		
		setContentView(R.layout.rf_search_activity);
		
		Intent intent = getIntent();		
		if(intent != null){
			// A "logo" extra of 1 (the default) selects the dictionary title logo; any other value
			// selects the notes logo.
			int logo = intent.getIntExtra("logo", 1);
			if(logo == 1){
				getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);	
			}else{
				getSupportActionBar().setLogo(R.drawable.rf_notes_list_logo);
			}			
			
			type = intent.getIntExtra("type", 0);
		}	
		
		InitView();
		
		// A non-empty "key" extra fills the box; if "isQuery" is also true, the keyboard is hidden
		// and the search runs at once.
		String temp = intent.getStringExtra("key");
		
		if(temp != null && !"".equals(temp)){
			searchView.setText(temp);
			
			boolean isQuery = intent.getBooleanExtra("isQuery", false);
			if(isQuery){
			    
			       //屏幕显示的状态是隐藏的
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				StartSearch();
			}
		}

		// Settings are read off the UI thread, so autoPlay may still be unset for a short time
		// after onCreate returns.
		new Thread(){
			@Override
			public void run() {		
				BasicBSONObject basicBSONObject = mainApp.GetSystemSetting();		
				mainApp.mainLog(5, TAG, basicBSONObject.toString());
				if(!basicBSONObject.containsField("auto_play")){
					autoPlay = 0;
				}else{
		    		autoPlay = basicBSONObject.getInt("auto_play");
		    	}
			}
		}.start();	
	}
	/**
	 * With an empty box the suggestion list is hidden and the result pager shown; with text in the
	 * box the suggestions replace the pager, but only if they are not already visible.
	 */
	public void DropdownShow(boolean isEmpty){
		
		if(isEmpty){
			dropdown.setVisibility(View.GONE);
			mLayout.setVisibility(View.VISIBLE);
		}else{		
			if(dropdown.getVisibility() == View.GONE){
				dropdown.setVisibility(View.VISIBLE);
			    mLayout.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Looks up the views, installs the SearchView as the action bar's custom view, and wires its
	 * listeners; it must run after setContentView because it uses findViewById.
	 */
	private void InitView(){
		
		searchInfo = (TextView) findViewById(R.id.rf_search_info);
		searchInfo.setTextColor(getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
		
		bar = (ProgressBar) findViewById(R.id.rf_cloud_dict_progressbar);
		bar.setVisibility(View.GONE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		searchView = new SearchView(this);

		searchView.setDecoratedHint(getResources().getString(R.string.searchcontent));
		searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchView.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				  // The search starts on key-up of Enter only; returning false lets the view still
				  // handle the key itself.
				  if(event.getAction() == KeyEvent.ACTION_UP){
					  if (keyCode == KeyEvent.KEYCODE_ENTER) {
						  StartSearch();
					  }
					 
				  }
				return false;
			}
		});
		
		searchView.setOnTextChanged(new SearchView.onTextChangedListener() {
			
			public void onTextChanged(CharSequence s, final boolean isEmpty) {
				
				// The visibility change is posted with runOnUiThread, so it runs on the UI thread
				// whichever thread the callback arrives on.
				activity.runOnUiThread(new Runnable() {
					
					public void run() {
						DropdownShow(isEmpty);						
					}
				});
				
			}
			
			public void onDropdown(final ArrayList<String> arrayList) {
				if(activity != null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
						
						public void run() {
							// The suggestions are copied into dropdownArray, which the item-click
							// listener indexes by row position, so the displayed rows and the
							// clicks share one list.
							dropdownArray.clear();
							dropdownArray.addAll(arrayList);
							ArrayAdapter<String> adapter = new  ArrayAdapter<String>(activity,android.R.layout.simple_dropdown_item_1line,dropdownArray);
						    dropdown.setAdapter(adapter);
						}
					});
				}
			}
			
			public void OnClickListener() {
				activity.runOnUiThread(new Runnable() {
					
					public void run() {
					}
				});
				
			}
		});

		getSupportActionBar().setCustomView(searchView);
		
		mLayout = (LinearLayout) findViewById(R.id.rf_search_title_lin);
		mPageIndicator = (TabPageIndicator) findViewById(R.id.rf_search_indicator);
		mPager = (ViewPager) findViewById(R.id.rf_search_pager);
		
		addNote = new AddNote(this);
		
		dropdown = (ListView) findViewById(R.id.rf_searh_dropdown);
		
		dropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				
				String str = dropdownArray.get(arg2);
				searchView.setText(str);
				isTrim = false;
				StartSearch();
				
				
			}
		});
		
		mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int arg0) {
				// Each page's list is built when that page is selected, not when the page is
				// created.
				mList.get(arg0).CreateList();
			}
			
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			public void onPageScrollStateChanged(int arg0) {}
		});
	}

	/**
	 * Pages are the fragments in mList, and titles come from R.array.search by position, so that
	 * array needs at least as many entries as mList holds (three after LocalQuery).
	 */
	class SearchAdapter extends FragmentPagerAdapter implements TitleProvider{

		String[] Title = getResources().getStringArray(R.array.search);

		public SearchAdapter() {
			super(getSupportFragmentManager());			
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			  // A fragment is removed only when its position lies beyond the current count, that
			  // is, after mList has shrunk; otherwise destroyed pages stay attached.
			  if(position >= getCount()){
				  FragmentManager manager = ((Fragment)object).getFragmentManager();
				  FragmentTransaction trans = manager.beginTransaction();
				  trans.remove((Fragment)object);
				  trans.commit();
			  }
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each call adds the mList fragment to the container in its own committed transaction
			// and returns it as the page object.
			FragmentManager manager = SearchActivity.this.getSupportFragmentManager();			
			FragmentTransaction fragmentTransaction = manager.beginTransaction();
			Fragment f = getItem(position);
			fragmentTransaction.add(container.getId(), f);			
			fragmentTransaction.commit();
			return f;
		}
		public String getTitle(int position) {
			return Title[position];
		}
		
		public Fragment getItem(int arg0) {		
			return mList.get(arg0);
		}
		
		public int getCount() {
			return mList.size();
		}
	}
	public void GetNextPrevNote(int arg){
		int index = mPager.getCurrentItem();
		fragment = mList.get(index);
		
		// An arg of -1 steps back; any other value steps forward. Going back accepts 0 to count-1,
		// while going forward accepts 1 to count-1. When out of range, num is restored and a toast
		// is shown: with 5 rows and num at 4, a forward step gives 5, which fails 5 < 5, so num
		// returns to 4 and "NumberLast" is shown.
		if(arg == -1){
			num--;
			if(num >= 0 && num < fragment.mAdapter.getCount()){
				
				loadFuzzyList(num);
			
			}else{
				num++;
				Toast(getResources().getString(R.string.NumberOne));
			}
		}else{
			
			num++;					
			if(num < fragment.mAdapter.getCount() && num > 0){
				
				loadFuzzyList(num);
				
			}else{
				num--;
				Toast(getResources().getString(R.string.NumberLast));
			}
			
		}
	}
	private void loadAccurateList(int index){
		
	}
	private void loadFuzzyList(int num){
		fragment.mListView.setSelection(num);
		
		// The row view is obtained from the adapter, and only a row tagged with a ChildInfo is
		// loaded; an untagged row changes nothing.
		View view = fragment.mAdapter.getView(num, fragment.mListView.getChildAt(num), null);				    				
		
		if(view.getTag() != null){
		
			ChildInfo childInfo = (ChildInfo) view.getTag();
			this.childInfo = childInfo;
			
			// These fragment fields are what the menu actions (add note, play, correction) read
			// later.
			fragment.dict_id = childInfo.dict_id;
			fragment.dict_name = childInfo.name;
			fragment.online = childInfo.online;
			fragment.desc = "" + childInfo.desc.getText();
			fragment.voice = childInfo.voice;
			fragment.mp3url = childInfo.mp3url;
			
			fragment.LoadUrl(childInfo.url,childInfo.mp3url,childInfo.dict_id,childInfo.id,childInfo.name);
			
			isShowMenuItem = true;
			// The menu is rebuilt so that onCreateOptionsMenu now adds the entry actions.
			invalidateOptionsMenu();
		}
	}
	private void Toast(String str){
		mainApp.getToast(str).show();
	}
	public void StartSearch(){
		// Any search hides the suggestions and brings the result pager back.
		dropdown.setVisibility(View.GONE);
		mLayout.setVisibility(View.VISIBLE);
		
        if(isTrim){
        	SearchKey = mainApp.ConverStr(searchView.getText().toString());	
        }else{
        	SearchKey = searchView.getText().toString();	
        }
		
		isTrim = true;
		
		if(SearchKey.length() != 0 && !"".equals(SearchKey)){			
			// A key that is not new, or a query already running, skips the rebuild, but the
			// keyboard is still hidden below.
			if(!SearchKey.equals(LastSearchKey)&& !isRunQuery){				
				                
				SearchNum++;
				
				LocalQuery();
				
				isShowMenuItem = false;
				invalidateOptionsMenu();
				
				LastSearchKey = SearchKey;		
				
				firstQuery = true;	

			}			
			// getCurrentFocus can return null, and the catch covers that case.
			try{
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}catch (Exception e) {}
			
		}
	}
	public synchronized void LocalQuery(){
		
		mainApp.mainLog(5, TAG, "进入本地搜索");
		isRunQuery = true;
		// Every query discards the previous pages and creates three new fragments plus a new
		// adapter; an offscreen limit of 3 keeps all three pages alive.
		mList.clear();			
		
		SearchFragment dictFragment = new SearchFragment(1);
		final SearchFragment noteFragment = new SearchFragment(2);
		SearchFragment infoFragment = new SearchFragment(3);
		
		mList.add(dictFragment);
		mList.add(noteFragment);
		mList.add(infoFragment);
		
		mAdapter = new SearchAdapter();
		mPager.setAdapter(mAdapter);
		mPager.setOffscreenPageLimit(3);
		mPageIndicator.setViewPager(mPager);
		
		// Waiting on a separate thread keeps the UI thread free to create the fragments' views
		// that the loop is waiting for.
		new Thread(){
			public void run() {
				
				// Polls every 200 ms until the second page has created its view or the activity
				// finishes, then selects page
				// 0 on the UI thread and builds its list.
				synchronized (this) {					
					// poll until the note page has created its view
					while(!noteFragment.isCreateView && !isFinishing()){
						
						try {
							wait(200);
						} catch (Exception e) {}

					}										
					// If the activity is finishing, the thread stops without touching any views.
					if(isFinishing()){
						return;
					}
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							// CreateList is called directly because calling setCurrentItem for the
							// page already shown does not report a page selection, so
							// onPageSelected would not build the list.
							mPageIndicator.setCurrentItem(0);
							mPager.setCurrentItem(0);
							mList.get(0).CreateList();
							
						}
					});
				}				
			}
		}.start();	
	}
		
	public boolean onOptionsItemSelected(MenuItem item){		
		// Ids match those added in onCreateOptionsMenu: 1 add note, 2 previous, 3 play, 4 next, 5
		// forget, 7 share, 8 correction, 9 email, plus the home button, which finishes the
		// activity.
		switch(item.getItemId()){
		case 1:
		    addNote.AddNote(fragment.dict_id,fragment.dict_name,fragment.desc,fragment.online,fragment.voice);
			break;
		case 2:			
			GetNextPrevNote(-1);
            break;
		case 3:
			
			   if(TextUtils.isEmpty(mp3url)){
                   // Playback is queued on the app's executor only while poollist is below
                   // limitpoolsize; each thread removes itself when done, so the count reflects
                   // running plays.
                   if(mainApp.poollist.size()<mainApp.limitpoolsize){
                	   Thread t = new Thread(){
        					public void run(){        						
        						if(!mainApp.PlayWord(activity, fragment.dict_name, fragment.dict_id)){
        							
        						}
    							mainApp.poollist.remove(this);
        					}
        				};
        				mainApp.poollist.add(t);
        				mainApp.exepool.execute(t);
                   }    				   
    			}
			
			break;
		case 4:
			GetNextPrevNote(1);
            break;
		case 5:
			// Sends DICTITEMOPT for the current entry with do_what set to 2.
			mainApp.getBNData(mainApp.DICTITEMOPT, new String[]{"book_id","dict_id","item_id"},
					new String[]{childInfo.id,childInfo.dict_id,childInfo.item_id}, new String[]{"do_what"}, new int[]{2});
			break;
		case 7:
			BasicBSONObject objcet;
			
			// book_id is sent as well only when the adapter exists, its type is not 1, and fuzzy
			// is set; otherwise only dict_id and item_id are sent.
			if(adapter != null && adapter.getTpye() != 1 && fuzzy){
				
				objcet =  mainApp.getBNData(mainApp.CREATESHARE, new String[]{"book_id","dict_id","item_id"},
						new String[]{childInfo.id,childInfo.dict_id,childInfo.item_id}, null,null);
				
			}else{				
				objcet =  mainApp.getBNData(mainApp.CREATESHARE, new String[]{"dict_id","item_id"},
						new String[]{childInfo.dict_id,childInfo.item_id}, null,null);
			}
			
			if(objcet.getInt("ok") > 0){
				String desc = "",name = "";
				
				if(objcet.getString("desc") == null){
					desc = "" ;
				}else{
					desc = objcet.getString("desc");
				}
				
				if(objcet.getString("name") == null){
					name = "";
				}else{
					name = objcet.getString("name");					
				}
				// A literal "null" string in the reply is treated as an empty summary.
				if(desc.equals("null")){
					desc="";
				}
				String str = name + "\n内容摘要:" +desc;
				// The share text is capped: a 130-character name and summary becomes its first 100
				// characters plus "...", 103 characters in all.
				if(str.length() > 100){
					str = str.substring(0,100) + "...";
				}
				
				UMSnsService.share(this, str, null);
				
				MobclickAgent.onEvent(this, mainApp.umusernoteshare);				
			}
			break;
		case 8:
			// A correction needs a logged-in username; it opens CorrectionActivty with the page's
			// dict_id, and the search key passed as item_id.
			if(mainApp.username.length()<=0){
				mainApp.getToast(mainApp.getString(R.string.correction3)).show();
			}else{
				if(fragment.dict_id.length()>0 && SearchKey.length()>0){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("dict_id", fragment.dict_id);
					bundle.putString("item_id", SearchKey);
					intent.setClass(this, CorrectionActivty.class);
					intent.putExtras(bundle);
					startActivity(intent);
					
				}
			}
			break;
		case 9:
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
            // 设置接受者email 可以设置默认邮箱地址  也可以空着
            email.putExtra(Intent.EXTRA_EMAIL, "");
            email.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    childInfo.item_id);
            // A missing desc leaves the mail body empty instead of failing.
            CharSequence desc = "";
            
            if (childInfo.desc != null) {
                desc = childInfo.desc.getText();
            }
            
            email.putExtra(android.content.Intent.EXTRA_TEXT, desc);
            email.setType("plain/text");
            startActivity(Intent.createChooser(email, "请选择邮件发送软件"));			
			break;
		case android.R.id.home:
			finish();
			break;
		}
		// super is called for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Nothing is added until an entry has loaded, so a fresh search shows an empty menu.
		if(isShowMenuItem){			
					
			menu.add(0,1,0,"添加笔记").setIcon(mainApp.isLight?R.drawable.rf_entry_addnotes:R.drawable.rf_entry_addnotes_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0,2,0,"上一条").setIcon(mainApp.isLight?R.drawable.rf_navigation_previous_tem:R.drawable.rf_navigation_previous_tem_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0,3,0,"播放").setIcon(mainApp.isLight?R.drawable.rf_presenter_pronsound_status1:R.drawable.rf_presenter_pronsound_status1_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0,4,0,"下一条").setIcon(mainApp.isLight?R.drawable.rf_navigation_next_item:R.drawable.rf_navigation_next_item_dark).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			SubMenu sub = menu.addSubMenu("更多").setIcon(mainApp.isLight?R.drawable.rf_menu_light:R.drawable.rf_menu_dark);
			
			// Under the same condition that share uses to add book_id, "add note" (the first item)
			// is disabled and "forget" is offered.
			if(adapter != null && adapter.getTpye() != 1 && fuzzy){
				menu.getItem(0).setEnabled(false);		
				
				sub.add(0,5,0,"忘记");
			}
			
			sub.add(0,7,0,"分享");
	
			// Correction is offered only to logged-in users when fuzzy is not set.
			if(mainApp.username.length()>0 && !fuzzy){
				sub.add(0,8,0,R.string.searchbarcorrection);
			}
			sub.add(0,9,0,"发邮件");
			
			
			// The "more" submenu button is always shown in the action bar.
			sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}
	
	@Override
	public void onBackPressed() {
		// The action bar is restored first, in case a page hid it.
		if(!getSupportActionBar().isShowing()){
			getSupportActionBar().show();
		}	
		if(!mList.isEmpty()){
			int index = mPager.getCurrentItem();
			fragment = mList.get(index);
			
			
			// On a type 1 page whose displayed child is not 1, Back calls showWeb when firstQuery
			// is false and the list is non-empty. On other pages, child 1 returns to the list.
			// Otherwise the activity finishes.
			if(fragment.getType() == 1){	
				
				
				if(fragment.getDisplayedChild() != 1){					
					if(!fragment.firstQuery){						
						if(!fragment.mList.isEmpty()){
													
							fragment.showWeb();
							return;
						}
					}
				}
			}else if(fragment.getDisplayedChild() == 1){
				fragment.showList();
				return;
			}
		}
		finish();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
