/*
 * Builds a themed Android dialog from one fixed layout holding a title, a body area and up to
 * three buttons. Colours and backgrounds are picked once in the constructor from the application's
 * isLight flag. Callers then fill the dialog through its setters: setTitle for the title,
 * setContent or one of the setView/addView forms for the body, and setConfirm, setCancel and
 * setOther to show each button with its text and click listener. An arbitrary object can be
 * attached with setData and read back with getData.
 */
package com.altavel.mwdao.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

public class ButtonDialog extends Dialog {

	
	public Button confirm;
	public Button cancel;
	public Button other;
	TextView message;
	TextView content;
	LinearLayout layout;
	Activity context;
	RemwordApp mainApp;	
	/**
	 * Caller-supplied payload; the dialog itself never reads it.
	 */
	Object data;

	ImageView im1;
	ImageView im2;
	ImageView im3;
	
	/**
	 * The context must be an Activity whose Application is a RemwordApp, or the cast below throws
	 * ClassCastException.
	 */
	public ButtonDialog(Activity context) {
		super(context, R.style.dialog);
		// The layout must be set before Init, since every findViewById there looks views up in
		// this content view.
		setContentView(R.layout.rf_dialog_button);
		this.context=context;
		mainApp=(RemwordApp)context.getApplication();
		Init();
	}
	
	private void Init(){
		confirm=(Button) this.findViewById(R.id.rf_dialog_confirm);
		cancel=(Button) this.findViewById(R.id.rf_dialog_cancel);
		other=(Button) this.findViewById(R.id.rf_dialog_other);
		message=(TextView) this.findViewById(R.id.rf_dialog_title);
		content=(TextView) this.findViewById(R.id.rf_dialog_content);
		layout=(LinearLayout) this.findViewById(R.id.rf_dialog_view);
		
		im1=(ImageView)findViewById(R.id.rf_dialog_line1);
		im2=(ImageView)findViewById(R.id.rf_dialog_line2);
		im3=(ImageView)findViewById(R.id.rf_dialog_line3);
		
		// Each background and text colour below is a light/dark pair chosen by mainApp.isLight,
		// which is read only here, so a later theme change does not restyle a dialog that already
		// exists.
		im1.setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_line:R.drawable.rf_dialog_line_dark);
		im2.setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_line_s:R.drawable.rf_dialog_line_s_dark);
		im3.setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_line_s:R.drawable.rf_dialog_line_s_dark);
		
		confirm.setTextColor(content.getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
		cancel.setTextColor(content.getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
		other.setTextColor(content.getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
		
		confirm.setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_button_bg_status:R.drawable.rf_dialog_button_bg_status_dark);
		cancel.setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_button_bg_status:R.drawable.rf_dialog_button_bg_status_dark);
		other.setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_button_bg_status:R.drawable.rf_dialog_button_bg_status_dark);
		
		((LinearLayout)this.findViewById(R.id.rf_dialog_title_lin)).setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_title_bg:R.drawable.rf_dialog_title_bg_dark);
		((RelativeLayout)this.findViewById(R.id.rf_dialog_button_lin)).setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_button_bg:R.drawable.rf_dialog_button_bg_dark);
		layout.setBackgroundResource(mainApp.isLight?R.drawable.rf_dialog_content_bg:R.drawable.rf_dialog_content_bg_dark);
	}
	
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
	public void setTitle(String str){
		message.setText(str);
	}
	public void setConfirm(String str,View.OnClickListener listener){
		confirm.setVisibility(View.VISIBLE);
		confirm.setText(str);
		confirm.setOnClickListener(listener);
	}
	public void setCancel(String str,View.OnClickListener listener){
		cancel.setVisibility(View.VISIBLE);
		// The im2 divider is shown and hidden together with the cancel button, here and in
		// goneButton.
		im2.setVisibility(View.VISIBLE);
		cancel.setText(str);
		cancel.setOnClickListener(listener);
	}
	public void setOther(String str,View.OnClickListener listener){
		other.setVisibility(View.VISIBLE);
		im3.setVisibility(View.VISIBLE);
		other.setText(str);
		other.setOnClickListener(listener);
	}
	public void setContent(String str){
		// Clearing the body and re-adding content makes the text the only child, replacing any
		// view put there by setView or addView.
		layout.removeAllViews();
		layout.addView(content);
		content.setVisibility(View.VISIBLE);
		content.setMovementMethod(ScrollingMovementMethod.getInstance());
		content.setText(str);
	}
	public void setView(View v){
		layout.removeAllViews();
		// content stays in the body, hidden, ahead of v, so the body ends up holding exactly these
		// two children.
		layout.addView(content);
		content.setVisibility(View.GONE);
		layout.addView(v);
	}
	public void setView(View v,ViewGroup.LayoutParams param){
		// Unlike setView(View), nothing is removed first, so v is appended after whatever the body
		// already holds.
		content.setVisibility(View.GONE);
		layout.addView(v,param);
	}
	public void addView(View v){
		// Each call appends a full-width divider image and then v, so two calls give line, view,
		// line, view.
		ImageView iview = new ImageView(context);
		iview.setBackgroundResource(R.drawable.rf_noteslistline);
		iview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(iview);
		layout.addView(v);
	}
	public void goneButton(){
		// The other button and its im3 divider are left as they are.
		confirm.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		im2.setVisibility(View.GONE);
	}
}
