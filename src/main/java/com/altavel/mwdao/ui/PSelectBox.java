/*
 * A drop-down selector made of a label and images: touching the box shows or hides a popup of
 * buttons built by setList, and choosing a button sets the label, stores the choice and calls the
 * ChoiceListener. Colours and backgrounds follow the app's light or dark setting. setList must run
 * before touching does anything and before setSelectindex, which reads the stored array. Only the
 * constructor taking an AttributeSet inflates the layout and sets the fields.
 */
package com.altavel.mwdao.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

public class PSelectBox extends LinearLayout {
	private Context context;
	private TextView Text1 = null;
	private ImageView view = null;
	private PopupWindow mPopupWindow;
	/**
	 * Popup width in pixels, set in the constructor or by SetPopWidth; setList reads it when it
	 * builds the popup.
	 */
	private int PopupW = 60;
	private int modifynum = 5;
	private String curstr = "";
	private String[] list = null;
	private boolean isEnable = true;
	private ImageView bView = null;
	private LayoutInflater mInflater;
	private Drawable win_bg;
	private RemwordApp mainApp = null;

	private int index = 0;

	public PSelectBox(Context context) {
		super(context);
	}

	public PSelectBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mainApp = ((RemwordApp) ((Activity) context).getApplication());
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.rf_pansoselectbox, this);
		Text1 = (TextView) findViewById(R.id.rf_selectbox_text);
		view = (ImageView) findViewById(R.id.rf_selectbox_imageview);
		bView = (ImageView) findViewById(R.id.rf_selectbox_imageview1);
		Text1.setTextColor(getResources().getColor(
				mainApp.isLight?R.color.rf_reviewtime_selectcolor:R.color.TitleDark));
		view.setBackgroundColor(getResources().getColor(
				mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
		bView.setBackgroundResource(mainApp.isLight?R.drawable.rf_momtime_selected:R.drawable.rf_momtime_selected_dark);
		// At construction the view has not been laid out, so getWidth() is 0 and the result is
		// negative; the width then falls back to 60 dp unless SetPopWidth changes it before
		// setList.
		PopupW = getWidth() - dip2px(context, 22.0f);
		modifynum = dip2px(context, 5.0f);
		if (PopupW <= 0) {
			PopupW = dip2px(context, 60.0f);
		}
		win_bg = context.getResources().getDrawable(
				R.drawable.thesaurus_navigation_background);
		this.setOnTouchListener(new OnTouchListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Toggle the drop-down list when the box is touched
				if (null != mPopupWindow && isEnable) {
					if (mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					} else {
						mPopupWindow.showAsDropDown(view, 0, -2);
						mPopupWindow.setFocusable(true);
						mPopupWindow.setTouchable(true);
					}
				}
				// Returning false leaves the touch event to other handlers after the popup is
				// toggled.
				return false;
			}
		});

	}

	public void SetPopWidth(int dip) {
		PopupW = dip2px(context, dip);
	}

	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 22 dp at density 2.0 gives 44.5, truncated to 44; 5 dp at
		// 1.5 gives 8.
		return (int) (dpValue * scale + 0.5f);
	}

	public String getText() {
		return Text1.getText().toString();
	}

	/**
	 * Each call builds a new popup with one 40 dp button per string and a divider between
	 * neighbours, none after the last; three strings give three buttons and two dividers. The
	 * button text size is 9 dp converted to pixels.
	 */
	public void setList(String[] str) {
		int tsize = dip2px(context, 9);
		int BHeight = dip2px(context, 40);
		LinearLayout contentView = (LinearLayout) mInflater.inflate(
				R.layout.rf_pansoselect_list, null);
		if (mainApp.isLight) {
			contentView.setBackgroundResource(R.drawable.thesaurus_navigation_background);
		} else {
			contentView.setBackgroundColor(getResources().getColor(R.color.black));
		}
		int len = str.length;
		list = str;
		for (int i = 0; i < len; i++) {
			final int k = i;
			final Button button = new Button(context);
			button.setText(str[i]);
			button.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, BHeight));
			if (mainApp.isLight) {
				button.setBackgroundColor(0x00FF0000);
				button.setTextColor(Color.parseColor("#000000"));
			} else {
				button.setBackgroundColor(Color.parseColor("#222222"));
				button.setTextColor(Color.parseColor("#bfbfbf"));
			}
			// The text size is given in pixels, already scaled by density.
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mPopupWindow.dismiss();
					// The stored choice comes from the button text, and k is the button's index in
					// the array passed to setList.
					curstr = button.getText().toString();
					Text1.setText(curstr);
					if (choiceListener != null)
						choiceListener.Choice(button, k, curstr);
				}
			});
			contentView.addView(button);
			if (i != len - 1) {
				ImageView view = new ImageView(context);
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
				if (mainApp.isLight) {
					view.setBackgroundResource(R.drawable.rf_noteslistline);
				} else {
					view.setBackgroundResource(R.drawable.rf_dialog_line_dark);
				}
				contentView.addView(view);
			}
		}
		mPopupWindow = new PopupWindow(contentView, PopupW,
				LayoutParams.WRAP_CONTENT);
		// With outside touches enabled, ACTION_OUTSIDE reaches the interceptor, which hides the
		// popup and consumes the event.
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(win_bg);
		mPopupWindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if ((null != mPopupWindow) && mPopupWindow.isShowing()) {
						mPopupWindow.dismiss();
					}
					return true;
				}
				return false;
			}
		});
	}

	private ChoiceListener choiceListener;
	public interface ChoiceListener{
		void Choice(View view, int pos, String str);
	}

	public void setChoiceListener(ChoiceListener choiceListener) {
		this.choiceListener = choiceListener;
	}

	/**
	 * An index outside the array becomes 0; with three entries, 5 or -1 shows the first. Only the
	 * label is set: curstr stays unchanged and the listener is not called, so getSelectStr may
	 * differ from getText.
	 */
	public void setSelectindex(int index) {
		int len = list.length;
		if (index < 0 || index > len - 1) {
			index = 0;
			this.index = index;
		}

		this.index = index;
		if (!mainApp.isLight) {
			Text1.setTextColor(Color.parseColor("#ffffff"));
		}
		Text1.setText(list[index]);
	}

	/**
	 * When disabled, touches no longer show or hide the popup, and the label's enabled state
	 * follows.
	 */
	public void SetEnable1(boolean able) {
		isEnable = able;
		Text1.setEnabled(able);
	}

	public TextView getTextView(){
		return Text1;
	}
	public String getSelectStr(){
		return curstr;
	}
}
