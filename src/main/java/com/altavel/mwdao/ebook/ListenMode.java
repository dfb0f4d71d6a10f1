/*
 * Builds the e-reader's listening-practice view: a themed scroll view with a flipper showing the
 * current bookmarked sentence, a text box for typing what was heard, and a four-button bar.
 * getListenModeView creates the view and routes its touches through a gesture detector. Buttons
 * and horizontal flings step sentences by posting message 18 (next) or 19 (previous) to the
 * handler given to SetHandler, which has to be set first. showNext and showPrevious then replace
 * the shown sentence with a slide animation. Stepping only works when the app's mode is 1;
 * otherwise a toast says the loop reading mode ignores the action.
 */
package com.altavel.mwdao.ebook;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ebook.util.Similarity;
import com.altavel.mwdao.ui.ReaderMainViewActivity;

import java.text.DecimalFormat;

public class ListenMode implements GestureDetector.OnGestureListener, View.OnTouchListener  {
	private GestureDetector mGestureDetector; 
	private static final int FLING_MIN_DISTANCE = 50; 
	private static final int FLING_MIN_VELOCITY = 0;
	/**
	 * Static, so one handler set through SetHandler serves every instance; the click paths use it
	 * without a null check.
	 */
	private static Handler handler = null;
	private ReaderMainViewActivity main;
	/**
	 * Indexes 0–3 are the bar's icons in button order; index 4 is the icon button 2 shows while
	 * the sentence is hidden.
	 */
	Bitmap[] Optbitmap = new Bitmap[5];
	String[] Label = new String[4];
	private LinearLayout listenModeView = null;
	private RemwordApp mainApp;
	private LinearLayout container = null;
	private LinearLayout EditContentcontainer = null;
	private EditText edittext01 = null;
	private final int txId = 1;
	private final int tx01id = 2;
	private final int containerId = 3;

	private boolean showCn = true;
	private boolean showContent = true;
	/**
	 * Chooses light or dark colors and backgrounds throughout; fixed at construction.
	 */
	private boolean IsLight = true;

	private ScrollView mainscrollView = null;
	public ViewFlipper flipper;
    BitmapDrawable backgroundDrawable ;

	public ListenMode(ReaderMainViewActivity m, boolean Islight) {
		main = m;
		IsLight = Islight;
		mainApp = (RemwordApp) m.getApplication();
		mGestureDetector = new GestureDetector(this);
		// Icons are loaded once here and every bar built later reuses them.
		SetOPtBitMap();
	}
	
	public View getListenModeView(){
		mainscrollView = (ScrollView) getContainer();
		// Touches on the scroll view reach onTouch and then the gesture detector, which calls
		// onFling for swipes.
		mainscrollView.setOnTouchListener(this);
		mainscrollView.setLongClickable(true);
		return mainscrollView ;
	}
	
	public void setPlaying(boolean playing){
		// Swaps the activity's top image to match the playback state.
		if (playing){
			main.rview1.setImageResource(R.drawable.ebook_top01_1);
		} else	
			main.rview1.setImageResource(R.drawable.ebook_top01);
	}

	/**
	 * The new sentence view is appended, shown and the old first child removed, so the flipper
	 * keeps a single view. Both directions call showNext because the new view always follows the
	 * current one; only the animations differ.
	 */
	public void showNext(){
	    flipper.addView(SHowMain());
	    flipper.setInAnimation(main,R.anim.slide_right_in);
		flipper.setOutAnimation(main,R.anim.slide_left_out);
		flipper.showNext();
		flipper.removeViewAt(0);
		flipper.clearAnimation();
	}

	public void showPrevious(){
		flipper.addView(SHowMain());
		// Mirrored slides so the new sentence enters from the left.
		flipper.setInAnimation(main,R.anim.slide_left_in);
		flipper.setOutAnimation(main,R.anim.slide_right_out);
		flipper.showNext();
		flipper.removeViewAt(0);
		flipper.clearAnimation();
	}
	public View getContainer() {
		
		// Each call inflates a fresh tree and rebinds flipper, edittext01 and the containers to
		// it, so views from an earlier call are no longer updated.
		mainscrollView = (ScrollView) main.inflater.inflate(R.layout.ebook_listeningmain, null);
		// Height is the activity's scrollViewHeight minus showbooknameheight.
		SetMainContentHeight();
		if(IsLight){
			mainscrollView.setBackgroundColor(Color.parseColor("#e1eef8")); 
		}else{
			mainscrollView.setBackgroundColor(Color.parseColor("#2E2E2E")); 
		}
		
		listenModeView = (LinearLayout) mainscrollView.findViewById(R.id.sentview_flipper1); 

		container = (LinearLayout) mainscrollView.findViewById(R.id.sentview_sentContainer);
		container.setBackgroundResource(IsLight?R.drawable.ebook_listenmode_light:R.drawable.ebook_listenmode_dark);
		
		EditContentcontainer = (LinearLayout) mainscrollView.findViewById(R.id.sentview_container);
		edittext01 = (EditText) mainscrollView.findViewById(R.id.edittext01);
		edittext01.setBackgroundColor(IsLight?Color.parseColor("#f0f5f8"):Color.parseColor("#4d4d4d"));
		edittext01.setTextColor(IsLight?Color.parseColor("#000000"):Color.parseColor("#b1b1b1"));
		flipper= (ViewFlipper) mainscrollView.findViewById(R.id.sentview_container_flipper);

		flipper.setInAnimation(main,R.anim.slide_right_in);
		flipper.setOutAnimation(main,R.anim.slide_left_out);
		flipper.addView(SHowMain());
		setPlaying(main.musicplay.nowPlaying);

		if (mainApp.alreadyCn && !showCn) {
		}
		// Index 1 puts the bar right after the layout's first child.
		listenModeView.addView(getMiddleOptBar(),1);
		return mainscrollView;
	}
	public void SetMainContentHeight(){
		if (mainscrollView != null) {
			mainscrollView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					main.scrollViewHeight-main.showbooknameheight));
		}
	}
	public LinearLayout getMiddleOptBar() {
		int viewWidth = mainApp.screenWidth;
		LinearLayout topViewBar = new LinearLayout(main);
		topViewBar.setOrientation(LinearLayout.HORIZONTAL);
		topViewBar.setLayoutParams(new LinearLayout.LayoutParams(viewWidth,LinearLayout.LayoutParams.WRAP_CONTENT));
		Bitmap topLine = mainApp.getBmp(main, R.drawable.ebook_topline);

		// Four slots from the screen width less 4 pixels; e.g. 720 gives 179 each. The
		// (int)(i*0.3) term is 0 for every i from 0 to 3.
		int eachWidth = (viewWidth - 4) / 4;
		for (int i = 0; i < 4; i++) {
			ImageButton topViewItem = new ImageButton(main);
			LinearLayout.LayoutParams lParams_iv = new LinearLayout.LayoutParams(eachWidth+(int)(i*0.3), android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			lParams_iv.gravity = Gravity.CENTER_VERTICAL;
			topViewItem.setLayoutParams(lParams_iv);
			topViewItem.setId(i);
			topViewItem.setBackgroundResource(R.drawable.ebook_listen_button);
			topViewItem.setImageBitmap(Optbitmap[i]);
			topViewBar.addView(topViewItem);
			// Separators go between buttons only, three in all.
			if (i != 3) {
				ImageView topViewItemLine = new ImageView(main);
				topViewItemLine.setImageBitmap(topLine);
				topViewBar.addView(topViewItemLine);
			}
			// The index given to the listener decides the action, not the view id.
			topViewItem.setOnClickListener(new MyOnClickListener(i));

		}
		LinearLayout out = new LinearLayout(main);
		out.setLayoutParams(new LinearLayout.LayoutParams(viewWidth,LinearLayout.LayoutParams.WRAP_CONTENT));
		out.setBackgroundDrawable(backgroundDrawable);
		out.setOrientation(LinearLayout.HORIZONTAL);
		out.setGravity(Gravity.CENTER);
		out.addView(topViewBar);
		return out;
	}

	/**
	 * Acts on a bar button by its index: 0 previous sentence, 1 check, 2 show or hide, 3 next
	 * sentence.
	 */
	class MyOnClickListener implements View.OnClickListener {
		private int i = 0;

		public MyOnClickListener(int i) {
			this.i = i;
		}

		public void onClick(View v) {
			switch (i) {
				case 1:
					// Typed text and sentence are both lowercased so case does not lower the
					// score.
					String editstr = edittext01.getText().toString().toLowerCase();
					if (editstr.length() <= 0 || mainApp.bookmarkSentenceStringEn == null) {
						edittext01.setText("准确率:0%");
					} else {
						// The similarity is scaled to a percentage; below 1 it shows 0%, otherwise
						// one decimal, e.g. 0.5 shows as 50.0%.
						double b = Similarity.sim(editstr, mainApp.bookmarkSentenceStringEn.toLowerCase()) * 100;
						if (b >= 1) {
							edittext01.setText("准确率:" + new DecimalFormat("#.0").format(b) + "%");
						} else {
							edittext01.setText("准确率:0%");
						}
					}
					break;
				case 3:
					if (mainApp.mode == 1) {
						edittext01.setText("");
						main.isclickstop = false;
						// On the last sentence the box is still cleared but nothing is sent.
						if (!mainApp.islastSentence) {
							Message m = new Message();
							m.what = 18;
							handler.sendMessage(m);
						}
					}
					else
						mainApp.getToast("目前的阅读模式是循环状态,因此操作无效,如果你想操作有效,请点击上面的按钮更改当前的阅读状态").show();
					break;
				case 2:
					// INVISIBLE hides the sentence but keeps its space; the icon swap shows which
					// state the button will restore.
					if(flipper.getVisibility() == View.VISIBLE) {
						((ImageView)v).setImageBitmap(Optbitmap[4]);
						flipper.setVisibility(View.INVISIBLE);}
					else {
						((ImageView)v).setImageBitmap(Optbitmap[2]);
						flipper.setVisibility(View.VISIBLE);}
					break;
				case 0:
					if (mainApp.mode == 1) {
						edittext01.setText("");
						// Unlike the next button, moving back also clears islastSentence, even
						// when no message is sent.
						mainApp.islastSentence = false;
						if (mainApp.bookmarkParaId != 0
								|| mainApp.bookmarkSentenceId != 0) {
							main.isclickstop = false;
							Message m = new Message();
							m.what = 19;
							handler.sendMessage(m);
						}
					}
					else
						mainApp.getToast("目前的阅读模式是循环状态,因此操作无效,如果你想操作有效,请点击上面的按钮更改当前的阅读状态").show();
					break;
			}
		}
	}

	private void SetOPtBitMap() {
		Optbitmap[0] = mainApp.getBmp(main, R.drawable.ebook_button_left_array);
		Label[0] = "上句";
		Optbitmap[1] = mainApp.getBmp(main, R.drawable.ebook_button_check);
		Label[1] = "检测";
		Optbitmap[2] = mainApp.getBmp(main, R.drawable.ebook_button_browser);
		Label[2] = "隐藏";
		Optbitmap[3] = mainApp.getBmp(main, R.drawable.ebook_button_right_array);
		Label[3] = "下句";
		Optbitmap[4] = mainApp.getBmp(main, R.drawable.ebook_button_browser_show);
		// Background for the bar's outer centered layout.
		backgroundDrawable = mainApp.getDrawable(main, R.drawable.ebook_topback_blank);
	}

	public void SetHandler(Handler h) {
		// Replaces the handler for all instances, because the field is static.
		handler = h;
	}

	public boolean onTouch(View v, MotionEvent event){  
		return mGestureDetector.onTouchEvent(event);  
	}

	public boolean onDown(MotionEvent e) {
	 
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Any exception is swallowed, so a failed fling just has no effect.
		try { 
			// A leftward fling sends 18 and a rightward one 19, each under the guard of the button
			// that sends it (3 and 0).
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { 
				// A leftward fling needs more than 50 px of travel; with a minimum velocity of 0,
				// any nonzero horizontal speed passes.
				if(mainApp.mode==1){
					edittext01.setText("");
					main.isclickstop = false;
					if (!mainApp.islastSentence) {
						Message m = new Message();
						m.what = 18;
						handler.sendMessage(m);
					}
				}
				else
					mainApp.getToast("目前的阅读模式是循环状态,因此操作无效,如果你想操作有效,请点击上面的按钮更改当前的阅读状态").show();
			} 
			else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) { 
				if(mainApp.mode==1){
					edittext01.setText("");
					main.isclickstop = false;
					if (mainApp.bookmarkParaId != 0
							|| mainApp.bookmarkSentenceId != 0) {
						Message m = new Message();
						m.what = 19;
						handler.sendMessage(m);
					}
				}
				else
					mainApp.getToast("目前的阅读模式是循环状态,因此操作无效,如果你想操作有效,请点击上面的按钮更改当前的阅读状态").show();
			}  
		} 
		catch (Exception e) { 
		} 
		// Returns false even after acting on a fling.
		return false;
	} 
	public void onLongPress(MotionEvent e) {
		
		 
	}
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
	 
		return false;
	}
	public void onShowPress(MotionEvent e) {
	}
	public boolean onSingleTapUp(MotionEvent e) {
		 
		return false;
	}
	private LinearLayout SHowMain(){
		LinearLayout ShowMain = (LinearLayout) main.inflater.inflate(R.layout.ebook_listeningmain_showview,null);
		LinearLayout showliner= (LinearLayout) ShowMain.findViewById(R.id.sentview_sentContainer_forstence);
		showliner.setBackgroundResource(IsLight?R.drawable.ebook_listenmode_light:R.drawable.ebook_listenmode_dark);
	    TextView view=new TextView(main);
		// With no English sentence the TextView stays empty; otherwise the Chinese text follows on
		// the next line.
		if(mainApp.bookmarkSentenceStringEn!=null){
	        view.setTextColor(IsLight?Color.parseColor("#000000"):Color.parseColor("#b1b1b1"));
            view.setText(mainApp.bookmarkSentenceStringEn+"\n"+mainApp.bookmarkSentenceStringCn);
		}
		showliner.addView(view);
		return  ShowMain;
	}
}
