/*
 * Creates a new word notebook from a form: the user types a name, picks one of fourteen cover
 * radio buttons, sets a review checkbox, and taps a done button placed in the action bar. onCreate
 * applies the app theme, builds the action bar button, then calls ShowContentView to wire the form
 * widgets. The click listener checks the name on the UI thread and sends the create request from a
 * background thread through the application object. On success the activity finishes; on failure a
 * toast is posted back to the UI thread. The radio listener sets the cover id, and the worker
 * thread later reads it.
 */
package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.mobclick.android.MobclickAgent;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import org.bson.BasicBSONObject;

public class LocalnoteCreate extends RemwordActionbarActivity {
	private ProgressBarDialog mProgress = null;

	private RadioGroup checkcover;

	/**
	 * Sent as "groupid" with every create request; this class never reassigns it.
	 */
	private String curgroup = "000";
	private EditText notesname;
	private CheckBox reviewcheck;
	private String Notename = "";
	private ImageButton createbutton;
	private View saveView;
	/**
	 * Stays 0 until a cover radio button is picked, so a notebook created without a choice sends
	 * logo 0.
	 */
	private int checkcoverid = 0;
	private ActionBar actionbar = null;
	RemwordApp mainApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mainApp = (RemwordApp)getApplication();
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(mainApp.THEME);
        getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rf_localnote_create);
		// The submit flow shows this dialog, the failure path hides it, and onPause dismisses it.
		mProgress = mainApp.showProgress(this,true);
		actionbar = getSupportActionBar();
		actionbar.setLogo(R.drawable.rf_notes_list_logo);
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,(ActionBar.DISPLAY_SHOW_CUSTOM));
        saveView = getLayoutInflater().inflate(R.layout.rf_dict_comment_btn, null);
        createbutton = (ImageButton) saveView.findViewById(R.id.rf_user_send_commentview);
        createbutton.setImageDrawable(getResources().getDrawable(mainApp.isLight?R.drawable.abs__ic_cab_done_holo_light:R.drawable.abs__ic_cab_done_holo_dark));
        createbutton.setOnClickListener(new CreateNoteOnClickListener());
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Clears only the horizontal gravity bits and sets RIGHT, so the done button sits at the
		// right end while any vertical gravity is kept.
		lp.gravity = (lp.gravity & (~Gravity.HORIZONTAL_GRAVITY_MASK))
		        | Gravity.RIGHT;
        actionbar.setCustomView(saveView,lp);
		ShowContentView();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar up arrow closes the screen just like the back key.
            case android.R.id.home:
                // 点击返回键
            	finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
	
	public void ShowContentView() {
		reviewcheck=(CheckBox)findViewById(R.id.rf_inputreview_check);
		reviewcheck.setTextColor(getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
		reviewcheck.setButtonDrawable(mainApp.isLight?R.drawable.rf_sechbar_box_status:R.drawable.rf_sechbar_box_status_dark);
		notesname = (EditText) findViewById(R.id.rf_noteshop_name);
		notesname.setHint(getString(R.string.notesfillname));
		checkcover = (RadioGroup) findViewById(R.id.rf_localnote_covergroup);
		checkcover
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Maps each cover radio id to cover numbers 1 through 14. An id not listed
						// here leaves the previous checkcoverid in place.
						if (checkedId == R.id.rf_checknote_conver1) {
							checkcoverid = 1;
						} else if (checkedId == R.id.rf_checknote_conver2) {
							checkcoverid = 2;
						} else if (checkedId == R.id.rf_checknote_conver3) {
							checkcoverid = 3;
						} else if (checkedId == R.id.rf_checknote_conver4) {
							checkcoverid = 4;
						} else if (checkedId == R.id.rf_checknote_conver5) {
							checkcoverid = 5;
						} else if (checkedId == R.id.rf_checknote_conver6) {
							checkcoverid = 6;
						} else if (checkedId == R.id.rf_checknote_conver7) {
							checkcoverid = 7;
						} else if (checkedId == R.id.rf_checknote_conver8) {
							checkcoverid = 8;
						} else if (checkedId == R.id.rf_checknote_conver9) {
							checkcoverid = 9;
						}else if (checkedId == R.id.rf_checknote_conver10) {
							checkcoverid = 10;
						}else if (checkedId == R.id.rf_checknote_conver11) {
							checkcoverid = 11;
						}else if (checkedId == R.id.rf_checknote_conver12) {
							checkcoverid = 12;
						}else if (checkedId == R.id.rf_checknote_conver13) {
							checkcoverid = 13;
						}else if (checkedId == R.id.rf_checknote_conver14) {
							checkcoverid = 14;
						}
					}
				});
		((TextView)findViewById(R.id.localnote_info1)).setTextColor(getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
		((TextView)findViewById(R.id.localnote_info2)).setTextColor(getResources().getColor(mainApp.isLight?R.color.TitleLight:R.color.TitleDark));
	}

	class CreateNoteOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			try {
				Notename = notesname.getText().toString();

				// Trimming rejects names made only of spaces: "  " trims to length 0 and shows the
				// fill-in-name toast instead of sending a request.
				if (Notename == null || Notename.trim().length() < 1) {
					// 您未填写单词本名称!
					mainApp.getToast(getResources().getString(R.string.notesfillname)).show();
				} else {
					mProgress.show();
					new Thread() {
						public void run() {
							// booktype is 2 when the review box is checked and 1 otherwise.
							int flag=2;
							final boolean isopenreview = reviewcheck.isChecked();
							if (isopenreview) 
								flag=2;
							else flag=1;
							// The request pairs the string keys groupid and name with curgroup and
							// the typed name. It pairs the int keys logo and booktype with
							// checkcoverid and flag, so each value array must stay in step with
							// its key array.
							final BasicBSONObject createnote = mainApp.getBNData(mainApp.NOTEBOOKCREATE,new String[]{"groupid","name"},new String[]{curgroup,Notename},new String[]{"logo","booktype"},new int[]{checkcoverid,flag});
						    // A positive "ok" counts as success. TaskObject is cleared and the
						    // activity finishes, and onPause then dismisses the still-showing
						    // progress dialog.
						    if (createnote.getInt("ok")>0){
						    	MobclickAgent.onEvent(LocalnoteCreate.this, mainApp.umuseraddnotebook);
                                mainApp.TaskObject = null;
                                finish();
						    }else{
								// Dialog and toast calls touch views, so the failure handling is
								// posted to the UI thread rather than run on the worker thread.
								runOnUiThread(new Runnable() {
									public void run() {
										if (mProgress != null && mProgress.isShowing()) {
											mProgress.hide();
										}
										// -104 selects the duplicate-name message; any other
										// non-positive value gets the generic failure message.
										if (createnote.getInt("ok")==-104) {
											// 快捷本名称已存在
											mainApp.getToast(getResources().getString(R.string.createrepeat)).show();
										} else {
											// 创建失败
											mainApp.getToast(getResources().getString(R.string.createfailure)).show();
										}
									}
								});
						    }
						}

					}.start();
				}
			} catch (Exception e) {
				// Only exceptions thrown on the UI thread part of the click reach this handler;
				// anything thrown inside the started thread is not caught here.
				mainApp.getToast(getResources().getString(R.string.payerror)).show();
			}
		}
	}

	// 按钮返回关闭资源
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	protected void onPause() {
		super.onPause();
		// Dismissing on pause keeps the dialog from outliving the window, including after finish
		// on a successful create.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		// Pairs with MobclickAgent.onResume in onResume so the analytics session covers only the
		// time the screen is visible.
		MobclickAgent.onPause(this);
	}
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
