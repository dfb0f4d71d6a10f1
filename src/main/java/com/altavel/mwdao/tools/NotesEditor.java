/*
 * Loads one note's HTML from the app's data service on a background thread, strips its title,
 * style and script blocks, and shows the rest as styled text in an editable field, with the item
 * id as the title. The three ids come from the launching intent, or from the saved state after
 * recreation. The action-bar done button converts the edited text back to HTML and sends it with
 * the typed title, then finishes with result 4. A progress dialog covers the load and is dismissed
 * on success or in onDestroy.
 */
package com.altavel.mwdao.tools;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import org.bson.BasicBSONObject;

public class NotesEditor extends RemwordActionbarActivity {
	String TAG =NotesEditor.class.getSimpleName();
	private ActionBar actionbar = null;
	
	EditText TitleText;
	EditText editText;
	private ImageButton createbutton;
	private Thread.UncaughtExceptionHandler previousExceptionHandler = null;
	/**
	 * These identify the note; item_id is also the note's original title and is sent back as
	 * old_id when saving.
	 */
	String dict_id,book_id,item_id;
		/**
		 * Plain text of the note as first loaded; the save handler compares against it to decide
		 * whether html must be sent.
		 */
		String tempStr;
	
	 private View saveView;
	 private ProgressBarDialog dialog;
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		    case android.R.id.home:
		    finish();
        break;
        default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Storing the ids lets onCreate reload the same note after recreation instead of rereading
		// the intent.
		outState.putString("dict_id", dict_id);
		outState.putString("book_id", book_id);
		outState.putString("item_id", item_id);
		super.onSaveInstanceState(outState);
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This handler is installed for the activity's lifetime; onDestroy restores the previous one.
		previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new com.altavel.mwdao.catchexception.UncaughtExceptionHandler(this));
		mainApp = (RemwordApp) getApplication();
		setTheme(mainApp.THEME);
		getWindow().setBackgroundDrawableResource(mainApp.isLight?R.color.Light:R.color.Dark);
		 super.onCreate(savedInstanceState);
		 dialog = mainApp.showProgress(this, false);
		 if (savedInstanceState != null) {
			 dict_id = savedInstanceState.getString("dict_id");
			 book_id= savedInstanceState.getString("book_id");
			 item_id = savedInstanceState.getString("item_id");
		}else{
			Intent intent = getIntent();
			 dict_id = intent.getStringExtra("dict_id");
			 book_id= intent.getStringExtra("book_id");
			 item_id = intent.getStringExtra("item_id");
		}
		
		 actionbar = getSupportActionBar();
		 actionbar.setLogo(R.drawable.rf_notes_list_logo);
		 actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,ActionBar.DISPLAY_SHOW_CUSTOM);
        
 	    //获取视图
        
 	    saveView = getLayoutInflater().inflate(R.layout.rf_dict_comment_btn, null);
 	    createbutton = ((ImageButton)saveView.findViewById(R.id.rf_user_send_commentview));
 	    
 	    createbutton.setImageDrawable(getResources().getDrawable(mainApp.isLight?R.drawable.abs__ic_cab_done_holo_light:R.drawable.abs__ic_cab_done_holo_dark));
        createbutton.setOnClickListener(new EditOnClickListener());
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams( ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        // Clears only the horizontal gravity bits and sets RIGHT, keeping any vertical gravity, so
        // the done button sits at the right end of the action bar.
        lp.gravity = (lp.gravity & ~android.view.Gravity.HORIZONTAL_GRAVITY_MASK) | android.view.Gravity.RIGHT;
        actionbar.setCustomView(saveView,lp);
        setContentView(R.layout.rf_localnotes_edit);
        TitleText = (EditText) findViewById(R.id.rf_localnotes_title);
        editText = (EditText) findViewById(R.id.rf_localnotes_content);
        // Shown before the thread starts; only the success path below dismisses it, apart from
        // onDestroy.
        dialog.show();
        new Thread(){
        	public void run() {
        		BasicBSONObject basicBSONObject = mainApp.getBNData(mainApp.GET_NOTES_HTML, new String[]{"dict_id","book_id","item_id"}, new String[]{dict_id, book_id,item_id}, null, null);
         		// Only a reply whose ok field equals 1 fills the fields.
         		if( basicBSONObject.getInt("ok")==1){
         			String html = basicBSONObject.getString("html");
     				// [\\d\\D]*? matches any characters, newlines included, up to the first
     				// closing tag, so "<title>A</title><p>x</p>" becomes "<p>x</p>"; style and
     				// script blocks are removed the same way.
     				String text = html.replaceAll("<title[^>]*>[\\d\\D]*?</title>", "");
     				text = text.replaceAll("<style[^>]*>[\\d\\D]*?</style>", "");
     				text = text.replaceAll("<script[^>]*>[\\d\\D]*?</script>", "");
     				final  Spanned sp = Html.fromHtml(text,NotesEditor.this);
     				// Views may only be changed on the UI thread, so the converted text is posted
     				// there.
     				runOnUiThread(new Runnable() {

						@Override
						public void run() {
							 editText.setText(sp);
							 // Baseline for the unchanged-text check in the save handler.
							 tempStr = editText.getText().toString();
							 TitleText.setText(item_id);
							 dialog.dismiss();
							
						}
					});
         		}
			};
		}.start();
	}
	@Override
	protected void onDestroy() {
		if (dialog!=null) {
			dialog.dismiss();
		}
		super.onDestroy();
		 Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
	}
	class EditOnClickListener implements android.view.View.OnClickListener{

		@Override
		public void onClick(View v) {
			final Spanned spanned = editText.getText();
			final String str = Html.toHtml(spanned);
			final String Tiltle = TitleText.getText().toString();
			// An empty title stops the save with a toast before any thread is started.
			if (Tiltle==null||Tiltle.length()<1) {
				mainApp.getToast("标题不能为空!").show();
				return;
			}
			
			new Thread(){

				@Override
				public void run() {
					// Turns img tags whose src starts with "altavel_aduio" back into audio elements,
					// keeping the rest of the src.
					String html = str.replaceAll("<img src=\"altavel_aduio(.*)\">", "<audio src=\"$1\" controls=\"controls\" />");
					 // Unchanged text sends only the ids, with the typed title as item_id and the
					 // old title as old_id, so a pure rename skips the html upload.
					 if (tempStr.equals(spanned.toString())) {
						 mainApp.getBNData(mainApp.SET_NOTES_HTML, new String[]{"dict_id","book_id","item_id","old_id"}, new String[]{dict_id,book_id,Tiltle,item_id}, null, null);
					 }else{
						 mainApp.getBNData(mainApp.SET_NOTES_HTML, new String[]{"dict_id","book_id","item_id","html","old_id"}, new String[]{dict_id,book_id,Tiltle,html,item_id}, null, null);
					 }
					 runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Result code 4 is set once the request call returns; its reply is not
							// inspected.
							setResult(4);
							finish();
						}
					});
					 
				}
				
			}.start();
			
		}
		
	}

}
