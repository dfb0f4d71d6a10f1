/*
 * Lets the user write a correction for one dictionary entry and send it to the server. dict_id and
 * item_id come from the launching intent's extras. The action-bar send button rejects blank text
 * with a toast; otherwise submit() runs the request on a worker thread. Each outcome is shown as a
 * toast posted back with runOnUiThread, because the reply arrives off the UI thread. On success
 * the activity finishes.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;

import org.bson.BasicBSONObject;

public class CorrectionActivty extends RemwordActionbarActivity{
	private EditText content;
	private ImageButton saveCorrection;
	private View saveView;
	private CorrectionActivty context = this;
	private RemwordApp mainApp;
	private String dict_id;
	private String item_id;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The text is trimmed first, so input made only of spaces counts as empty and shows
			// correction1 instead of sending.
			String contentStr  = content.getText().toString().trim();
			if(contentStr.length() <=0)
			mainApp.getToast(getResources().getString(R.string.correction1)).show();
			else
			submit();
		}
	};
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	       case android.R.id.home:
	               context.finish();
	    	break;
			 default:
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp)getApplication();
		this.setTheme(mainApp.THEME);
		this.getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		super.onCreate(savedInstanceState);
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		
		setContentView(R.layout.rf_user_correction);
		getSupportActionBar().setLogo(R.drawable.rf_dict_title_bg);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		mainApp = (RemwordApp)getApplication();
		
		content = (EditText)findViewById(R.id.rf_correction_content);
		content.setSingleLine(false);
		content.setHint(getResources().getString(R.string.content));
		Intent intent = getIntent();
		// getExtras() returns null when the intent carries no extras, so the launcher must supply
		// both dict_id and item_id.
		Bundle bundle = intent.getExtras();
		dict_id = bundle.getString("dict_id");
		item_id = bundle.getString("item_id");
		
		saveView =  getLayoutInflater().inflate(R.layout.rf_dict_comment_btn, null);
		saveCorrection = (ImageButton) saveView.findViewById(R.id.rf_user_send_commentview);
		saveCorrection.setImageDrawable(getResources().getDrawable(mainApp.isLight? R.drawable.rf_send_comment_view:R.drawable.rf_send_comment_view_dark));
		saveCorrection.setOnClickListener(click);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Horizontal gravity bits are masked out and replaced by RIGHT, which pins the send button
		// to the right edge.
		layoutParams.gravity = layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT;
		getSupportActionBar().setCustomView(saveView, layoutParams);
	}
	
	@Override
	protected void onDestroy() {
		// This restores the handler that was the default before onCreate, since the crash handler
		// installed there was built around this activity.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
		super.onDestroy();
	}
	private void submit(){
		Thread thread = new Thread(){
			public void run() {
				String info = content.getText().toString().trim();
				// Keys and values pair by index, so the item id is sent under the name "key".
				String[] keys = {"dict_id","key","content"};
				String[] values = {dict_id,item_id,info};
				// getBNData blocks on the request, which is why this runs on its own thread.
				BasicBSONObject ret = mainApp.getBNData(mainApp.ERRORCORRECTION, keys, values, null, null);
				// The "ok" field chooses the reply. A value of 3 or 1 shows correction2 and
				// finishes, -100 shows correction3, and 0 or -5 fall through to correction4.
				if(ret.getInt("ok") > 0){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mainApp.getToast(getResources().getString(R.string.correction2)).show();
						}
					});
					finish();
				}else if(ret.getInt("ok") == -100){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mainApp.getToast(getResources().getString(R.string.correction3)).show();
						}
					});
				}else{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mainApp.getToast(getResources().getString(R.string.correction4)).show();
						}
					});
				}
			}
		};
		thread.start();
	}
}
