/*
 * Shows search as a floating window that is as wide as the display and, when collapsed, 74 dip
 * tall, or 115 dip with a review row when reviews are pending. The window's attribute object is
 * kept in `windowLayoutParams`, and `DropdownShow`, `LocalQuery` and `OnEnd` each edit it and
 * reapply it with `setAttributes`. `onCreate` registers the activity as the `HTML5WebView` loading
 * listener, whose `OnEnd` callback reads the clipboard and intent extras and fetches the review
 * count. `OnEnd` then sizes the window and starts a search when a keyword was passed. `onCreate`
 * installs a process-wide uncaught exception handler, and `onDestroy` restores the earlier one if
 * it is still in place.
 */
package com.altavel.mwdao.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.reminterface.OnLoadingCompletedListener;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.ui.Localnotesreview;

import org.bson.BasicBSONObject;

public class PluginSearchActivity extends SearchActivity implements OnLoadingCompletedListener {
	private final String TAG=PluginSearchActivity.class.getSimpleName();
	WindowManager.LayoutParams windowLayoutParams;
	Display display;
	Window window;
	LinearLayout reviewLin;
	TextView reviewText;
	Button reviewBt,listBt;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home item relaunches the main screen as a launcher intent with `ISservice` set
			// to 1, and the event is still passed on to the superclass.
			Intent intent=new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.putExtra("ISservice", 1);
			intent.setClass(PluginSearchActivity.this, RemwordActivity.class);//启动主界面
			startActivity(intent);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Set true only in `OnEnd`, when the keyword came from `EXTRA_QUERY`; it makes the expanded
	 * height the `EXTRA_HEIGHT` fraction of the display instead of the full display height.
	 */
	boolean isPlugin=false;
	/**
	 * Kept so `onDestroy` can put it back, but only while `ownHandler` is still the installed
	 * default.
	 */
	private Thread.UncaughtExceptionHandler previousHandler;
	private Thread.UncaughtExceptionHandler ownHandler;

	ActionBar aBar;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		ownHandler = new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(PluginSearchActivity.this);
		Thread.setDefaultUncaughtExceptionHandler(ownHandler);
		

		Intent intent = getIntent();
		
		display = getWindowManager().getDefaultDisplay(); 
		window = this.getWindow();
		// This live attribute object is edited below, and the edits take effect at a later
		// `setAttributes` call in `OnEnd`, `DropdownShow` or `LocalQuery`.
		windowLayoutParams= window.getAttributes();
		// 设置悬浮窗口宽度
		windowLayoutParams.width = display.getWidth();
		// 设置悬浮窗口高度 
		windowLayoutParams.height=mainApp.dip2px(this, 74);
		// 设置悬浮窗口透明度
		windowLayoutParams.alpha=0.95f;  
		// 设置悬浮窗口位置
		windowLayoutParams.gravity=intent.getIntExtra("EXTRA_GRAVITY",Gravity.TOP);  
		
		 // The web view is never added to a layout here; its only role in this class is to report
		 // loading progress to `OnStart` and `OnEnd`.
		 HTML5WebView html5WebView=new HTML5WebView(this);
		 html5WebView.setOnLoadingCompletedListener(this);
		 html5WebView.loadUrl("file:///android_asset/index.html", "", "", "", "", 0);
		
		aBar=getSupportActionBar();
		StartService=false;
		aBar.setLogo(R.drawable.remword4_notification);   //设置主ICON 
		aBar.setDisplayHomeAsUpEnabled(false);    //设置是否显示Home,设为true时,图标变成带< 号;默认false;
		
		
		FrameLayout frame=(FrameLayout) findViewById(R.id.rf_search_fr);
		// Consuming every touch on this frame keeps those touches from reaching `onTouchEvent`,
		// which would otherwise close the window on `ACTION_UP`.
		frame.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		reviewLin=(LinearLayout) findViewById(R.id.rf_web_review_lin);
		reviewBt=(Button)findViewById(R.id.rf_notes_browse_review_button);
		reviewBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("all", true);
				intent.setClass(PluginSearchActivity.this, Localnotesreview.class); 
				startActivity(intent);	
			}
		});
		
		listBt=(Button)findViewById(R.id.rf_notes_browse_list_button);
		listBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Opens the main screen on home tab 2 and then finishes, so the floating window
				// does not stay behind it.
				Intent intent=new Intent(Intent.ACTION_MAIN);
				intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.putExtra("HOMETAB", 2);
				intent.putExtra("ISservice", 1);
				intent.setClass(PluginSearchActivity.this, RemwordActivity.class);//启动主界面
				startActivity(intent);
				finish();
			}
		});
		reviewText=(TextView) findViewById(R.id.rf_web_review_text);
	} 
	@Override
	public void DropdownShow(boolean istrue) {
		// When true, the window collapses only if `SearchNum` is 0, and it hides both the dropdown
		// and `mLayout`. It shrinks to 115 dip when `reviewNum` is positive, otherwise to 74 dip.
		// When false, the window expands only if the dropdown was hidden.
		if(istrue){
			dropdown.setVisibility(View.GONE);
			mLayout.setVisibility(View.VISIBLE);
			//设置widget高度
			if(SearchNum==0) {
				if(mainApp.reviewNum>0){
					 reviewLin.setVisibility(View.VISIBLE);
					 windowLayoutParams.height=mainApp.dip2px(this, 115);
				} else{
					windowLayoutParams.height=mainApp.dip2px(this, 74);
				}
				dropdown.setVisibility(View.GONE);
				mLayout.setVisibility(View.GONE);
				window.setAttributes(windowLayoutParams);
			}
		}
		else {
			if(dropdown.getVisibility()==View.GONE) {
				dropdown.setVisibility(View.VISIBLE);
				mLayout.setVisibility(View.GONE);
				reviewLin.setVisibility(View.GONE);
				//设置widget高度
				if(windowLayoutParams.height!=display.getHeight()&&windowLayoutParams.height!=display.getHeight()*0.6){
					reviewLin.setVisibility(View.GONE);
					windowLayoutParams.width = display.getWidth();
					// The cast truncates, so with the default 0.6 and a display height of 1001,
					// 600.6 becomes 600.
					if(isPlugin) windowLayoutParams.height=(int) (getIntent().getFloatExtra("EXTRA_HEIGHT",0.6f)*display.getHeight());
					else windowLayoutParams.height=display.getHeight();
					windowLayoutParams.alpha=0.95f;  
					window.setAttributes(windowLayoutParams);
				}
			}
		}
	}
	@Override
	public synchronized void LocalQuery() {
		//设置widget高度
		if(windowLayoutParams.height!=display.getHeight()&&windowLayoutParams.height!=display.getHeight()*0.6){
			reviewLin.setVisibility(View.GONE);
			windowLayoutParams.width = display.getWidth();
			if(isPlugin) windowLayoutParams.height=(int) (getIntent().getFloatExtra("EXTRA_HEIGHT",0.6f)*display.getHeight());
			else windowLayoutParams.height=display.getHeight();
			windowLayoutParams.alpha=0.95f;  
			window.setAttributes(windowLayoutParams);
		}
		super.LocalQuery();
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A release that no view consumed hides the keyboard and closes the window. The catch
		// covers `getCurrentFocus` returning null when nothing has focus.
		if(event.getAction()==MotionEvent.ACTION_UP){ 
	          try { 
	              InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
	              imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
	          } catch (Exception e) { 
	          } 
	          finish(); 
	      } 
		return super.onTouchEvent(event);
	}
	@Override
	protected void onDestroy() {
		// The handler is process-wide, so the previous one is put back here to avoid holding this
		// activity after it is gone.
		if (Thread.getDefaultUncaughtExceptionHandler() == ownHandler) {
			Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		}
		super.onDestroy();
	}
	
	@Override
	public void OnEnd() {
        // Clipboard text prefills the search box; a keyword from the intent replaces it further
        // down.
        ClipboardManager cmb = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE); 
		CharSequence temp = cmb.getText();
		if (!TextUtils.isEmpty(temp)) {
			searchView.setText(temp.toString().trim());
		}
		Intent intent=getIntent();
		String keyword="";
		// `EXTRA_TEXT` wins over `EXTRA_QUERY`, and only the `EXTRA_QUERY` path marks the launch
		// as a plugin.
		if(intent.getStringExtra(Intent.EXTRA_TEXT)!=null)
			keyword=intent.getStringExtra(Intent.EXTRA_TEXT);
		else if(intent.getStringExtra("EXTRA_QUERY")!=null){
			keyword=intent.getStringExtra("EXTRA_QUERY");
			isPlugin=true;
		}
		boolean isP=false;
		if(!TextUtils.isEmpty(keyword)){
			isP=true;
		}
		mainApp.IniService("ini");
		// The review count is fetched only when there is no keyword. If `ok` is not 1, `reviewNum`
		// keeps its earlier value.
		if(!isP){
			String[] keys = { "groupid" };
			String[] vale = { "all" };
			BasicBSONObject retList = mainApp.getBNData(mainApp.GET_BOOK_REVIEW_COUNT, keys, vale, null, null);
			Log.e("OnEnd", retList.toString());
			if (retList.getInt("ok") == 1) {
				mainApp.reviewNum = retList.getInt("count");
			}
		}
		//设置复习任务数
		if(mainApp.reviewNum!=0) {
			// The `[0]` placeholder in the string resource is replaced by the count plus a space.
			reviewText.setText(getString(R.string.needreview).replace("[0]", mainApp.reviewNum+" "));
		}
		//设置widget高度
		if(mainApp.reviewNum>0){
			if(windowLayoutParams.height<mainApp.dip2px(this, 115)){
				 reviewLin.setVisibility(View.VISIBLE);
				 windowLayoutParams.height=mainApp.dip2px(this, 115);
			}
		} else if(windowLayoutParams.height<mainApp.dip2px(this, 74)){
			windowLayoutParams.height=mainApp.dip2px(this, 74);
		}
		window.setAttributes(windowLayoutParams);

		windowLayoutParams.gravity = intent.getIntExtra("EXTRA_GRAVITY",Gravity.TOP); 
		if(isP){
			// The keyboard is kept hidden because the search is started automatically from the
			// passed keyword.
			getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			SearchKey=mainApp.ConverStr(keyword);
			searchView.setText(SearchKey);
			StartSearch();
		}
		
	}
	@Override
	public void OnStart() {
		
	}
	
}
