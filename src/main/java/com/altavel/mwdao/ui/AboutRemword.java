/*
 * Shows an about screen that fills text views with the version, device identifiers and channel
 * taken from the shared mainApp fields, and picks the logo, button strip and colors by
 * mainApp.isLight. Two buttons are wired: one opens an SMS compose screen carrying a share link,
 * the other opens the Umeng feedback screen. onCreate saves the current default uncaught exception
 * handler before installing its own, and onDestroy puts the saved one back, so the two work as a
 * pair. The action bar's home item closes the screen.
 */
package com.altavel.mwdao.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.altavel.mwdao.R;
import com.altavel.mwdao.catchexception.UncaughtExceptionHandler;
import com.altavel.mwdao.main.RemwordActionbarActivity;

public class AboutRemword extends RemwordActionbarActivity {
	TextView version;
	TextView url;
	TextView imei;
	TextView aid;
	TextView chanel;
	Button share;
	Button feedback;
	ImageView logo;
	LinearLayout layout;
	/**
	 * Holds the default handler seen in onCreate, which may be null if none was set; onDestroy
	 * passes it back unchanged.
	 */
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		  // The up arrow enabled in onCreate arrives as android.R.id.home, so it finishes the
		  // activity; the super call still runs for every item.
		  if (item.getItemId()==android.R.id.home)
	        {
	            AboutRemword.this.finish();
	        }
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Installs a process-wide default handler bound to this activity; it replaces any earlier
		// default and stays until onDestroy restores that one.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(AboutRemword.this));
        /**
         * 友盟反馈
         */
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		// The layout must be set before the findViewById calls below, which otherwise find no
		// views.
		setContentView(R.layout.rf_about_remword);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		logo=(ImageView)findViewById(R.id.rf_about_logo);
		// Each themed resource below is chosen the same way: the light variant when isLight is
		// true, the dark one otherwise.
		logo.setImageResource(mainApp.isLight?R.drawable.rf_about_logo:R.drawable.rf_about_logo_dark);
		version=(TextView)findViewById(R.id.rf_about_version);
		url=(TextView)findViewById(R.id.rf_about_url);
		imei=(TextView)findViewById(R.id.rf_about_imei);
		aid=(TextView)findViewById(R.id.rf_about_aid);
		chanel=(TextView)findViewById(R.id.rf_about_chanel);
		layout=(LinearLayout)findViewById(R.id.rf_about_btlin);
		layout.setBackgroundResource(mainApp.isLight?R.drawable.rf_about_button_bg:R.drawable.rf_about_button_bg_dark);
		version.setText("当前版本："+ mainApp.CURVERNAME);
		version.setTextColor(mainApp.isLight?Color.parseColor("#666666"):Color.parseColor("#f2f2f2"));
		// Lets links already present in the layout's text for this view respond to taps.
		url.setMovementMethod(LinkMovementMethod.getInstance());
		imei.setText(getResources().getString(R.string.imei)+mainApp.PhoneImei);
		aid.setText(getResources().getString(R.string.deveceid)+mainApp.DeveceId);
		// Channel and spec version share one line, joined by a full-width comma.
		chanel.setText(getResources().getString(R.string.chanel)+mainApp.UMENG_CHANNEL+"，"+mainApp.getString(R.string.specver)+mainApp.REMWORDSPEC);
		Log.e("about", mainApp.CHANELID+" , "+mainApp.UMENG_CHANNEL);
		share=(Button)findViewById(R.id.rf_about_share);
		share.setOnClickListener(new OnClickListener(){
		     @Override
             public void onClick(View v) {
				// If no app handles ACTION_SENDTO, the ActivityNotFoundException is caught and the
				// tap has no effect.
				try {  
	                // A bare smsto: URI opens the compose screen with no recipient, so the user
	                // picks one.
	                Uri smsToUri = Uri.parse("smsto:");  
	                Intent mIntent = new Intent(  
	                        android.content.Intent.ACTION_SENDTO, smsToUri);  
	                mIntent.putExtra("sms_body","云词英语下载地址："+mainApp.shareUrl);  
	                startActivity(mIntent);  
	            } catch (ActivityNotFoundException a) {  
}
		     }
		});
		feedback=(Button)findViewById(R.id.rf_about_feedback);
		// A color state list lets the text color change with the button's pressed or focused
		// state, per theme.
		feedback.setTextColor(getResources().getColorStateList(mainApp.isLight?R.drawable.rf_listview_item_text_title_status:R.drawable.rf_listview_item_text_title_status_dark));
		feedback.setOnClickListener(new OnClickListener(){
            @Override
           public void onClick(View v) {
			// Hands control to the Umeng feedback SDK, with this activity as its context.
			UMFeedbackService.openUmengFeedbackSDK(AboutRemword.this);
		}	
		}
		);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Restores the default handler replaced in onCreate, so crashes after this
		// screen closes are no longer routed to a handler bound to this destroyed activity.
		Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}

}
