/*
 * Shows the cloud dictionary screen. The inflated layout is handed to a CloudDicts helper, and a
 * search button is placed at the right of the action bar. The search button and the hardware
 * search key both open SearchDict with the same extras. The up arrow and the back key both ask
 * cloudDict.customBack() first and close the activity only when it returns false. A crash handler
 * lives from onCreate to onDestroy, and MobclickAgent is told of each resume and pause.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.viewpagerindicator.TitlePageIndicator;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordFragmentActivity;
import com.altavel.mwdao.main.SearchDict;
import com.altavel.mwdao.tools.CloudDicts;

public class Clouddict extends RemwordFragmentActivity implements TitlePageIndicator.OnCenterItemClickListener{
	public final String TAG = "Clouddict";
	private Clouddict context = this;
	public RemwordApp mainApp = null;
	private CloudDicts cloudDict;
	private LinearLayout MyDictEmptyInfo = null;
	private View searchView = null;
	private TextView noDict;
	private ImageButton searchSource;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case android.R.id.home:
			 // customBack() returning true means the helper handled the step itself, so the
			 // activity stays open. Only false finishes it.
			 if(!cloudDict.customBack())
				finish();
		 	break;
		 }
		 return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The handler is built with this activity, so onDestroy restores the previous one.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		mainApp = (RemwordApp) getApplication();
		// Theme and window background are chosen from mainApp.isLight before super.onCreate and
		// before any view is inflated. This lets the theme apply to every view created afterwards.
		this.setTheme(mainApp.THEME);
		this.getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		super.onCreate(savedInstanceState);
		View rfView = getLayoutInflater().inflate(R.layout.rf_clouddict, null);
		setContentView(rfView);
		// The helper needs the same rfView that was just set as content. It must therefore be
		// built after setContentView.
		cloudDict = new CloudDicts(mainApp,context,rfView,2);
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		searchView =  getLayoutInflater().inflate(R.layout.rf_dict_comment_btn, null);
		searchSource = (ImageButton) searchView.findViewById(R.id.rf_user_send_commentview);
		searchSource.setImageDrawable(getResources().getDrawable(mainApp.isLight? R.drawable.rf_action_search:R.drawable.rf_action_search_dark));
		searchSource.setOnClickListener(click);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// & binds tighter than |, so this clears only the horizontal gravity bits and then sets
		// RIGHT. Any vertical bit survives, e.g. CENTER_VERTICAL|LEFT becomes
		// CENTER_VERTICAL|RIGHT.
		layoutParams.gravity = layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT;
		getSupportActionBar().setCustomView(searchView, layoutParams);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
	}
	
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only the search button starts an action here.
			if(v.equals(searchSource)){
				Intent intent = new Intent();
				intent.putExtra("logo", 1);
				intent.putExtra("type", 2);
				intent.setClass(context, SearchDict.class);
				context.startActivity(intent);
			}else if(v.equals(MyDictEmptyInfo)){

			}else if(v.equals(noDict)){
				
			}
		}
	};
	@Override
	public void onCenterItemClick(int position) {

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key repeats the search button's launch, with extras logo=1 and type=2.
		if(keyCode== KeyEvent.KEYCODE_SEARCH){
			Intent intent = new Intent();
			intent.putExtra("logo", 1);
			intent.putExtra("type", 2);
			intent.setClass(context, SearchDict.class);
			context.startActivity(intent);
		} else if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!cloudDict.customBack())
				finish();
		}
		return false;
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mainApp.mainLog(5, TAG, "onsaveInstance...");
	}
	@Override
	protected void onDestroy() {
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 5){
			// Both messages are queued on the helper's handler in this order, 2 then 1. They are
			// sent only for request code 5.
			cloudDict.handler.sendEmptyMessage(2);
			cloudDict.handler.sendEmptyMessage(1);
		}
	}
}
