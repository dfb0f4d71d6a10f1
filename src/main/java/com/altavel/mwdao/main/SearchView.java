/*
 * Builds a compound search field: a themed text box with a close button and a voice button, plus a
 * voice-input dialog, all coloured from `mainApp.isLight`. Each text change toggles button
 * visibility and is reported to the single `onTextChangedListener`. When suggestions are enabled,
 * a change may also start one background thread at a time. That thread queries `mainApp` for up to
 * 20 matches, removes duplicates, orders them shortest first and hands them to `onDropdown`. The
 * voice button opens the dialog and starts the speech recognizer, whose callbacks write recognized
 * text into the field. Those callbacks also flip the dialog between listening, processing and
 * error states, and the shared `again` flag decides what the confirm button does next.
 */
package com.altavel.mwdao.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechRecognizer;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.ui.dialog.ButtonDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.bson.BasicBSONObject;

public class SearchView extends LinearLayout {
	private EditText mQueryTextView;
	private ImageButton mCloseButton;
	private ImageButton mVoiceButton;
	private LinearLayout mSearchPlate;
	private FrameLayout mSubmitArea;
	private Activity activity;
	/**
	 * The only listener; it may stay null, so every call site checks it first.
	 */
	private onTextChangedListener changed;
	private ButtonDialog voiceDialog;
	private LinearLayout warnLinear;
	
	private ProgressBar reconginzeBar;
	private TextView errorInfo;
	private ImageView warnImage;
	/**
	 * When false, the voice button stays invisible whatever the text, and the plate always uses
	 * the left-side background.
	 */
	private boolean displayVoice = true;
	public static final String TAG = "SearchView";
	/**
	 * `onTextChanged` receives every edit with an emptiness flag. `OnClickListener` fires on
	 * touch-up in the field and on close-button clicks. `onDropdown` receives the deduplicated
	 * suggestion list from the lookup thread.
	 */
	public interface onTextChangedListener {
		void onTextChanged(CharSequence text, boolean isEmpty);
		void OnClickListener();
		void onDropdown(ArrayList<String> list);
	}
	
	public void setOnTextChanged(onTextChangedListener changed) {
		this.changed = changed;
	}
	
	public void setDisplayPop(boolean displayPop) {
		this.displayPop = displayPop;
	}

	public SearchView(Context context) {
		this(context, null);
	}

	RemwordApp mainApp;

	public SearchView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context must be an Activity whose Application is a RemwordApp, or these casts throw
		// ClassCastException.
		activity = (Activity) context;
		mainApp = ((RemwordApp) ((Activity) context).getApplication());
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the inflated views become children of this layout, which is why
		// the `findViewById` calls below find them.
		inflater.inflate(R.layout.search_view, this, /* attachToRoot */true);

		mQueryTextView = (EditText) findViewById(R.id.search_src_text);
		mQueryTextView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP && changed != null) {
					changed.OnClickListener();
				}
				// Returning false lets the EditText still handle the touch itself, so cursor
				// placement and focus keep working.
				return false;
			}
		});
		mSearchPlate = (LinearLayout) findViewById(R.id.search_plate);
		mSearchPlate
				.setBackgroundResource(mainApp.isLight ? R.drawable.textfield_searchview_holo_light
						: R.drawable.textfield_searchview_holo_dark);

		mSubmitArea = (FrameLayout) findViewById(R.id.submit_area);
		mSubmitArea
				.setBackgroundResource(mainApp.isLight ? R.drawable.textfield_searchview_right_holo_light
						: R.drawable.textfield_searchview_right_holo_dark);
		mCloseButton = (ImageButton) findViewById(R.id.search_close_btn);
		mCloseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (changed != null) {
					changed.OnClickListener();
				}
				// The listener is notified before the field is cleared, so it sees the text as it
				// was at the click.
				onCloseClicked();

			}
		});
		mCloseButton
				.setImageResource(mainApp.isLight ? R.drawable.rf_cancel
						: R.drawable.rf_cancel_dark);
		mVoiceButton = (ImageButton) findViewById(R.id.search_voice_btn);
		mVoiceButton
				.setImageResource(mainApp.isLight ? R.drawable.device_access_mic_light
						: R.drawable.device_access_mic_dark);
		mVoiceButton.setOnClickListener(searchOnclick);
		mQueryTextView.addTextChangedListener(mTextWatcher);

		// Starts in the empty state: close button hidden and voice button shown (if enabled).
		updateViewsVisibility(true);

		// The dialog is built once here and reused for every voice session; `searchOnclick` relies
		// on its views existing.
		initVoiceDialog();
	}

	private void initVoiceDialog() {

		voiceDialog = new ButtonDialog(activity);
		View dialogView = activity.getLayoutInflater().inflate(
				R.layout.rf_voice_dialog, null);
		warnLinear = (LinearLayout) dialogView.findViewById(R.id.rf_dialog_warn);
		errorInfo = (TextView) warnLinear.findViewById(R.id.rf_voice_dialog_error_info);
		warnImage = (ImageView) warnLinear.findViewById(R.id.rf_dialog_warn_img);
		reconginzeBar = (ProgressBar) dialogView.findViewById(R.id.rf_voice_dialog_progressbar);
		TextView link = (TextView) dialogView.findViewById(R.id.rf_voice_dialog_link);
		// The spans use character offsets into this 13-character string. The whole string is
		// scaled to 0.9, characters 0–7 and 11–13 are light grey, and characters 7–11 form a
		// darker clickable link. Changing the text means recomputing every offset.
		SpannableString msp = new SpannableString("语音核心技术由科大讯飞提供");
		msp.setSpan(new RelativeSizeSpan(0.9f), 0, 13,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0xd7, 0xd7, 0xd7)), 0, 7,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0xd7, 0xd7, 0xd7)), 11, 13,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp
				.setSpan(
						new URLSpan("http://dev.voicecloud.cn/msc/help.html"), 7, 11,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp
				.setSpan(
						new ForegroundColorSpan(Color.argb(0xff, 0x6f, 0x74, 0x77)), 7, 11,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		link.setText(msp);
		// Without LinkMovementMethod the URLSpan would be drawn but would not respond to taps.
		link.setMovementMethod(LinkMovementMethod.getInstance());

		voiceDialog.setTitle("请说话");
		// The content height is a quarter of the display height, for example 1280 px gives 320 px.
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (activity
						.getWindowManager().getDefaultDisplay().getHeight() * 0.25));
		voiceDialog.setView(dialogView, layoutParams);

		// Both dialog buttons share `searchOnclick`, which tells them apart by view id.
		voiceDialog.setConfirm("说完了", searchOnclick);

		voiceDialog.setCancel("取消", searchOnclick);
	}

	/**
	 * True after a recognition error; it turns the confirm button into a restart of listening
	 * instead of a stop.
	 */
	private boolean again = false;
	private OnClickListener searchOnclick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches on the clicked view's id: voice button, dialog confirm, or dialog cancel.
			if (v.getId() == mVoiceButton.getId()) {

				// 点击语音搜索按钮时，文本清空，切换图标，启动语音识别
				voiceDialog.setConfirm("说完了", searchOnclick);
				voiceDialog.confirm.setClickable(true);
				again = false;
				voiceDialog.findViewById(R.id.rf_voice_dialog_image)
						.setVisibility(View.VISIBLE);
				reconginzeBar.setVisibility(View.GONE);
				warnLinear.setVisibility(View.GONE);
				voiceDialog.show();
				// The recognizer is fetched on each start. If it is null the dialog still shows,
				// but nothing listens.
				recognizer = SpeechRecognizer.getRecognizer();
				if(recognizer !=null){
					// A retry through the confirm button passes "vsearch" instead of "sms" here.
					recognizer.startListening(mRecoListener, "sms", "ptt=0", null);
				}
				// Clearing the field fires the text watcher with empty text, which collapses the
				// buttons back to the voice state.
				mQueryTextView.setText(null);
			} else if (v.getId() == voiceDialog.confirm.getId()) {

				// In the error state this restarts the whole listening UI. Otherwise confirm means
				// "finished speaking".
				if (again) {
					voiceDialog.confirm.setClickable(true);
					voiceDialog.findViewById(R.id.rf_voice_dialog_image)
							.setVisibility(View.VISIBLE);
					reconginzeBar.setVisibility(View.GONE);
					warnLinear.setVisibility(View.GONE);
					voiceDialog.setConfirm("说完了", searchOnclick);
					recognizer = SpeechRecognizer.getRecognizer();
					if(recognizer !=null){
						recognizer.startListening(mRecoListener, "vsearch", "ptt=0", null);
					}
					mQueryTextView.setText(null);
				} else {
					// This path stops the recognizer assigned by an earlier start, if there is one.
					if (recognizer != null)
						recognizer.stopListening();
					// Stopping only ends capture; the dialog stays until `onEnd` dismisses it or
					// shows an error.
					setImeVisibility(true);
				}

			} else if (v.getId() == voiceDialog.cancel.getId()) {
				// Cancel fetches the recognizer again and cancels whatever session it holds before
				// closing the dialog.
				recognizer = SpeechRecognizer.getRecognizer();
				if(recognizer != null)recognizer.cancel();
				voiceDialog.dismiss();
			}
		}
	};

	private SpeechRecognizer recognizer;

	/**
	 * Volume-level images for the listening animation, indexed 0–5.
	 */
	private int[] images = { R.drawable.rf_listener1, R.drawable.rf_listener2,
			R.drawable.rf_listener3, R.drawable.rf_listener4,
			R.drawable.rf_listener5, R.drawable.rf_listener6 };

	private RecognizerListener mRecoListener = new RecognizerListener() {

		@Override
		public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
			// Each callback replaces the field content with the concatenation of this batch only.
			// `isLast` is not consulted.
			if (null != results) {
				StringBuilder builder = new StringBuilder();
				for (RecognizerResult text : results) {
					builder.append(text.text);
				}

				int length = builder.length();
				if (length < 1) {
					mQueryTextView.setText(null);
				} else {
					mQueryTextView.setText(builder.toString());
					// Puts the cursor after the recognized text.
					mQueryTextView.setSelection(length);
				}
			}
		}

		@Override
		public void onEnd(SpeechError error) {
			Log.e(TAG, "onEnd");
			// On an error, `again` is set so confirm re-listens, its label changes, and the
			// warning row shows the error description.
			if (null != error) {
				Log.e(TAG, "code: " + error.getErrorCode() + ", desc: "
						+ error.getErrorDesc());
				again = true;
				voiceDialog.confirm.setClickable(true);
				voiceDialog.setConfirm("重新说", searchOnclick);
				voiceDialog.findViewById(R.id.rf_voice_dialog_image).setVisibility(View.GONE);
				reconginzeBar.setVisibility(View.GONE);
				warnLinear.setVisibility(View.VISIBLE);
				errorInfo.setText(error.getErrorDesc());
				warnImage.setImageResource(mainApp.isLight ? R.drawable.rf_warn_light
						: R.drawable.rf_warn_dark);
			} else {
				// On success the text was already written by `onResults`, so the dialog only
				// closes.
				voiceDialog.dismiss();
				again = false;
				Log.e(TAG, "error is null");
			}

		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onBeginOfSpeech() {
			Log.e(TAG, "onBeginOfSpeech");
		}

		@Override
		public void onBufferReceived(byte[] buffer, int level) {
			Log.e(TAG, "onBufferReceived");

			// 按音量等级切换图片，等级5及以上都用最后一幅
			if (level < 5)
				voiceDialog.findViewById(R.id.rf_voice_dialog_image)
						.setBackgroundResource(images[level]);
			else
				voiceDialog.findViewById(R.id.rf_voice_dialog_image)
						.setBackgroundResource(images[5]);
		}

		@Override
		public void onEndOfSpeech() {
			Log.e(TAG, "onEndOfSpeech");
			// Once speech ends, confirm is disabled and the progress bar replaces the mic image
			// until `onEnd` arrives.
			voiceDialog.confirm.setClickable(false);
			voiceDialog.findViewById(R.id.rf_voice_dialog_image).setVisibility(View.GONE);
			warnLinear.setVisibility(View.GONE);
			reconginzeBar.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Re-evaluates button visibility against the current text so the change takes effect
	 * immediately.
	 */
	public void DisplayVoiceButton(boolean display) {
		this.displayVoice = display;
		updateViewsVisibility(TextUtils.isEmpty(mQueryTextView.getText()));
	}

	public void setImeOptions(int imeOptions) {
		mQueryTextView.setImeOptions(imeOptions);
	}

	/**
	 * `isShowPop` is cleared for one programmatic change, while `displayPop` turns suggestions off
	 * entirely.
	 */
	private boolean isShowPop = true;
	private boolean displayPop = true;

	/**
	 * Clears isShowPop so the text change this causes does not trigger a suggestion lookup; it is
	 * set back afterwards.
	 */
	public void setText(String text) {
		isShowPop = false;
		if (text == null) {
			mQueryTextView.setText("");
		} else {
			mQueryTextView.setText(text);
			mQueryTextView.setSelection(text.length());
		}
		isShowPop = true;
	}

	public String getText() {
		// Appending "" converts the Editable to a String.
		return mQueryTextView.getText() + "";
	}

	@Override
	public void setOnKeyListener(OnKeyListener listener) {
		mQueryTextView.setOnKeyListener(listener);
	}

	public void setVoiceListener(OnClickListener l) {
		mVoiceButton.setOnClickListener(l);
	}

	public void setSelection(int index) {
		mQueryTextView.setSelection(index);
	}

	public void setDecoratedHint(CharSequence hintText) {
		// The three leading spaces give the ImageSpan at index 1 a character to replace, so the
		// icon sits between two spaces before the hint text.
		SpannableStringBuilder ssb = new SpannableStringBuilder("   "); 
	    ssb.append(hintText); 
	    Drawable searchIcon = getContext().getResources().getDrawable(
				mainApp.isLight ? R.drawable.rf_action_search : R.drawable.rf_action_search_dark);
		// The icon is a square of 1.25 times the text size, for example 32 px text gives a 40 px
		// icon.
		int textSize = (int) (mQueryTextView.getTextSize() * 1.25);
		searchIcon.setBounds(0, 0, textSize, textSize);
	    ssb.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
	    mQueryTextView.setHint(ssb);
	}

	/**
	 * Posted rather than run inline; it is removed in `onDetachedFromWindow`, so a queued update
	 * does not run after detach.
	 */
	private Runnable mUpdateDrawableStateRunnable = new Runnable() {
        public void run() {
            updateFocusedState();
        }
    };  

    private void postUpdateFocusedState() {
        post(mUpdateDrawableStateRunnable);  
    }  
	
    private void updateFocusedState() {
        boolean focused = mQueryTextView.hasFocus();
        // Both backgrounds get the same state so the plate and submit area highlight together.
        mSearchPlate.getBackground().setState(focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
        mSubmitArea.getBackground().setState(focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
        invalidate();
    }  
    
    @Override  
    protected void onDetachedFromWindow() {  
        removeCallbacks(mUpdateDrawableStateRunnable);  
        super.onDetachedFromWindow();  
    }  
  
    @Override  
    public void onWindowFocusChanged(boolean hasWindowFocus) {  
        super.onWindowFocusChanged(hasWindowFocus);  
        postUpdateFocusedState();  
    }  
  
    void onTextFocusChanged() {  
        postUpdateFocusedState();  
    }  
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(final CharSequence s, int start, int before,
				int count) {
			// A lookup needs three things: suggestions enabled, non-empty text, and the change not
			// coming from `setText`.
			if (displayPop) {
				if (s != null && !"".equals(s.toString())) {
					if (isShowPop) {
						// searchOver lets only one lookup thread run at a time; text typed while
						// one is running is not looked up. It is cleared on the UI thread before
						// the thread starts and set back by the worker.
						if (searchOver) {
							final String str = s.toString();
							Runnable runnable = new Runnable() {
								@Override
								public void run() {
									searchOver = false;
									// Queries with the typed text as "key" and a "limit" of 20,
									// running on this worker thread.
									BasicBSONObject cmdBSON = mainApp
											.getBNData(
													79,
													new String[] { "key" },
													new String[] { str },
													new String[] { "limit" },
													new int[] { 20 });
									mainApp.mainLog(5, "onTextChanged", cmdBSON
											.toString());
									// Only a response with ok == 1 is used; the "list" field is
									// cast to a list of strings.
									if (cmdBSON.getInt("ok") == 1) {
										ArrayList<String> remwords = (ArrayList<String>) cmdBSON
												.get("list");
										if (remwords != null
												&& !remwords.isEmpty()) {
											// The HashSet keeps each first occurrence in order, so
											// [ab, a, ab] becomes [ab, a].
											Set set = new HashSet();
											List newList = new ArrayList();
											for (Iterator<String> iterator = remwords
													.iterator(); iterator
													.hasNext();) {
												Object element = iterator
														.next();
												if (set.add(element))
													newList.add(element);
											}
											remwords.clear();
											remwords.addAll(newList);
											// Orders by length, shortest first. For [abc, a, ab],
											// i=0 swaps with ab and then with a, giving [a, ab,
											// abc], and i=1 changes nothing.
											for (int i = 0; i < remwords.size(); i++) {
												for (int j = remwords.size() - 1; j > i; j--) {
													if (remwords.get(i)
															.length() > remwords
															.get(j).length()) {
														String temp = remwords
																.get(i);
														remwords.set(i,
																remwords.get(j));
														remwords.set(j, temp);
													}
												}
											}
											// This runs on the worker thread, so the listener must
											// move any view updates onto the UI thread.
											if (changed != null)
												changed.onDropdown(remwords);
										}
									}
									// Reset on the worker, both after a result and when ok isn't 1
									// or the list is empty.
									searchOver = true;
								}
							};
							// Set on the UI thread before the start, so a second change arriving
							// before the worker runs cannot start another thread.
							searchOver = false;
							new Thread(runnable).start();
						}
					} else
						isShowPop = true;
				}
			}
			// Button visibility and the listener update on every change, whether or not a lookup
			// ran.
			SearchView.this.onTextChanged(s);
			if (changed != null) {
				changed.onTextChanged(s, TextUtils.isEmpty(s));
			}
			
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/**
	 * Volatile because the worker thread writes it and the UI thread reads it.
	 */
	private volatile boolean searchOver = true;

	/**
	 * Posted from `setImeVisibility`, so the keyboard request runs after pending UI work.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.showSoftInput(mQueryTextView, 0);
			}
		}
	};

	private void onTextChanged(CharSequence newText) {
		CharSequence text = mQueryTextView.getText();
		// updateViewsVisibility treats an empty field as collapsed.
		boolean isEmpty = TextUtils.isEmpty(text);
		updateViewsVisibility(isEmpty);
	}

	private void onCloseClicked() {
		CharSequence text = mQueryTextView.getText();
		// Clicking close on an empty field does nothing beyond the listener call.
		if (TextUtils.isEmpty(text)) {
		} else {
			mQueryTextView.setText("");
			// The field takes focus before the keyboard is requested, so the keyboard attaches to
			// it.
			mQueryTextView.requestFocus();
			setImeVisibility(true);
		}
	}

	private void setImeVisibility(final boolean visible) {
		if (visible) {
			post(mShowImeRunnable);
		} else {
			removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	private void updateCloseButton(boolean collapsed) {
		// The close button shows only when there is text; INVISIBLE keeps its layout space, so the
		// field does not shift.
		mCloseButton.setVisibility(!collapsed ? VISIBLE : INVISIBLE);
	}

	private void updateVoiceButton(boolean collapsed) {
		// The voice button shows only for empty text, and the plate swaps between the full and
		// left-side backgrounds to match.
		if (displayVoice) {
			mVoiceButton.setVisibility(collapsed ? VISIBLE : INVISIBLE);
			if (collapsed) {
				mSearchPlate
						.setBackgroundResource(mainApp.isLight ? R.drawable.textfield_searchview_holo_light
								: R.drawable.textfield_searchview_holo_dark);
				// A newly set background starts without focus state, so the focused state is
				// reposted after each swap.
				postUpdateFocusedState();
			} else {
				mSearchPlate
						.setBackgroundResource(mainApp.isLight ? R.drawable.textfield_searchview_left_light
								: R.drawable.textfield_searchview_left_dark);
				postUpdateFocusedState();
			}

		} else {
			mSearchPlate
					.setBackgroundResource(mainApp.isLight ? R.drawable.textfield_searchview_left_light
							: R.drawable.textfield_searchview_left_dark);
			postUpdateFocusedState();
			mVoiceButton.setVisibility(INVISIBLE);
		}

	}

	private void updateViewsVisibility(boolean collapsed) {
		updateCloseButton(collapsed);
		updateVoiceButton(collapsed);
	}

}
