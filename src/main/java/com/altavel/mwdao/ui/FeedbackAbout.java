/*
 * One activity serves two screens, chosen by the boolean extra "IsAbout", which defaults to false.
 * With true, the about panel shows the version, device id and IMEI. With false, a feedback box
 * appears with a send button in the action bar. Sending shows a progress dialog and disables the
 * button. A worker thread then encodes a BSON packet and passes it to mainApp.sendMsg, and the
 * UI-thread reply dismisses the dialog and re-enables the button whatever the outcome.
 */
package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import org.bson.BSON;
import org.bson.BasicBSONObject;

/**
 * 反馈信息，意见
 *
 */
public class FeedbackAbout extends RemwordActionbarActivity {
		/**
		 * The dialog is shared by the click handler and the worker's reply. It is shown on send
		 * and dismissed in both reply branches.
		 */
		RemwordApp mainApp;
		ProgressBarDialog barDialog;
		private TextView textInfo;
		private TextView textid;
		private TextView textversion;
		private ActionBar actionbar=null;
		/**
		 * Read once in onCreate, this decides which layout panel becomes visible.
		 */
		private boolean isabout=false;
		private LinearLayout  feedlayout=null;
		private LinearLayout aboutlayout=null;
	protected void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp)getApplication();
		this.setTheme(mainApp.THEME);
		this.getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.rf_feedbackabout);
		
		actionbar =getSupportActionBar();
		actionbar.setLogo(R.drawable.remword4);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
		isabout=getIntent().getBooleanExtra("IsAbout",false);
		// The progress dialog is created up front in both modes, but it is only shown when
		// feedback is sent.
		barDialog = mainApp.showProgress(this, false);
		feedlayout=(LinearLayout)findViewById(R.id.rf_system_setting_show2);
		aboutlayout=(LinearLayout)findViewById(R.id.rf_system_setting_show3);
		mainApp.mainLog(5, "isabout", ">>>>>>>>>>>>>>"+isabout);
		if(isabout){
			aboutlayout.setVisibility(View.VISIBLE);
			getSupportActionBar().setTitle(getResources().getString(R.string.remwordabout));
			RemwordAbout();
		}else{
			//user feedback
			feedlayout.setVisibility(View.VISIBLE);
			getSupportActionBar().setTitle(getResources().getString(R.string.systemfeedback));
			// This binds the content field, which the click listener below reads. It must
			// therefore run before any click can happen.
			UserFeeBack();
			saveView = getLayoutInflater().inflate(R.layout.rf_dict_comment_btn, null);
			createbutton=(ImageButton) saveView.findViewById(R.id.rf_user_send_commentview);
			createbutton.setImageDrawable(getResources().getDrawable(mainApp.isLight? R.drawable.rf_send_comment_view:R.drawable.rf_send_comment_view_dark));
			createbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String contentStr  = content.getText().toString().trim();
					// After trim() the string cannot be null. The length check alone rejects blank
					// input, and the inputcontent toast is shown in that case.
					if(contentStr!=null&&contentStr.length()>=1){
						barDialog.show();
						UserFeedback("用户反馈",contentStr);
						// The button is disabled so a second tap cannot send a duplicate while a
						// request is in flight. Both reply branches enable it again.
						createbutton.setEnabled(false);
					}else{
						mainApp.getToast(mainApp.getString(R.string.inputcontent)).show();
					}
				}
			});
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = layoutParams.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.RIGHT;
			actionbar.setCustomView(saveView, layoutParams);
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
		}
		return super.onOptionsItemSelected(item);
	}
	private EditText content;
	private ImageButton createbutton;
	private View saveView;
    private void UserFeeBack(){
    	content=(EditText)findViewById(R.id.rf_feedback_content);
    	content.setHint(mainApp.getString(R.string.systemfeedback));
    	content.setSingleLine(false);
    }
    
    /**
     * The parameter content shadows the EditText field of the same name. The UI-thread code below
     * therefore reaches the field through FeedbackAbout.this.
     */
    private void UserFeedback(final String title,final String content){
    	Thread thread = new Thread(){
    		public void run() {
    			// The packet holds the opt code FEEDBACK_PACKET plus the title and text. It is
    			// BSON-encoded to bytes before sendMsg.
    			BasicBSONObject obj = new BasicBSONObject();
    			obj.append("opt", mainApp.FEEDBACK_PACKET);	
    			obj.append("title", title);
    			obj.append("content", content);	
    			BasicBSONObject ret = mainApp.sendMsg(BSON.encode(obj));
  				// Any "ok" above zero counts as success. On success the input box is also cleared,
  				// so a fresh message can be typed.
  				if(ret.getInt("ok") > 0){
    				runOnUiThread(new Runnable() {
						@Override
						public void run() {
							barDialog.dismiss();
							mainApp.getToast(mainApp.getString(R.string.correction2)).show();
							FeedbackAbout.this.content.setText("");
							createbutton.setEnabled(true);
						}
					});
    			}else{
    				runOnUiThread(new Runnable() {
						@Override
						public void run() {
							barDialog.dismiss();
							mainApp.getToast(mainApp.getString(R.string.correction4)).show();
							createbutton.setEnabled(true);
						}
					});
    			}
    		};
    	};
    	thread.start();
    }
	/*
	*关于remword
	*/
  private void RemwordAbout(){
	textInfo = (TextView)findViewById(R.id.rf_moreinfo);
	textversion=(TextView)findViewById(R.id.rf_vesion_name);
	// The version name is shown after the fixed prefix "当前版本：".
	textversion.setText("当前版本："+mainApp.CURVERNAME);
	// LinkMovementMethod makes links inside rf_moreinfo clickable.
	textInfo.setMovementMethod(LinkMovementMethod.getInstance());		
	textid=(TextView)findViewById(R.id.rf_id);
	textid.setLineSpacing(3.4f, 1.0f);//Android中设置固定的行间距
	// The device id and the IMEI each follow their label string. They sit on two lines joined by
	// "\n", so the extra 3.4 px spacing shows between them.
	textid.setText(getResources().getString(R.string.deveceid)+mainApp.DeveceId+"\n"+getResources().getString(R.string.imei)+mainApp.PhoneImei);
  }
	protected void onDestroy() {
		mainApp.mainLog(5, "FeedbackonDestroy", "---------onDestroy---------");
		super.onDestroy();
	}
}
