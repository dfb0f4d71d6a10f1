/*
 * Shows a modal dialog with a message, and in some modes a titled progress display. The
 * one-argument constructor uses a fixed layout and binds only the message text, so only setMessage
 * works after it. The three-argument constructor picks a layout from the mode number and binds the
 * title, subtitle and message views. For modes 2, 3 and 4 it also binds the progress bar and its
 * status text, which setProgress and SetUpDateText need. The islight flag picks light or dark
 * backgrounds once, at construction.
 */
package com.altavel.mwdao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altavel.mwdao.R;

public class ProgressBarDialog extends Dialog {

    private TextView textView = null;
    /**
     * Mode number passed to the three-argument constructor; it stays -1 for the one-argument form.
     */
    private int mLayout = -1;
    private ProgressBar progressbar = null;
    private TextView TitleTextView = null;
    private TextView DownModityTextView = null;
    private TextView upTextView = null;
    private boolean islight = true;//是否是日间模式

    public ProgressBarDialog(Context context) {
        super(context, R.style.theme_dialog_alert);
        setContentView(R.layout.rf_progress_bar_dialog);
        textView = (TextView) findViewById(R.id.rf_progress_bar_text);

    }

    public ProgressBarDialog(Context context, int layout,boolean Islight) {
        super(context, R.style.theme_dialog_alert2);
        mLayout = layout;
        islight = Islight;
        // Mode 1 gets the dialog2 layout; every other value, including 2, 3 and 4, gets dialog3.
        int ui = R.layout.rf_progress_bar_dialog3;
        if (layout == 1) {
            ui = R.layout.rf_progress_bar_dialog2;
        }


        LayoutInflater inflater = getLayoutInflater();
       	View view = inflater.inflate(ui, null);
        setContentView(view);
       	
        textView = (TextView) findViewById(R.id.rf_progress_bar_text2);
        TitleTextView = (TextView) findViewById(R.id.rf_dialog_title);
        DownModityTextView = (TextView) findViewById(R.id.download_modifytitle);
        if (mLayout == 2) { //下载apk
            progressbar = (ProgressBar) findViewById(R.id.rf_update_progress);
            upTextView = (TextView) findViewById(R.id.rf_update_progress_text);
            TitleTextView.setText(R.string.updateRemind);
            DownModityTextView.setText(R.string.downloadversion);
            // Only mode 2 sets an explicit 0 to 100 range, so callers pass percentages; modes 3
            // and 4 keep the bar's own maximum.
            progressbar.setMax(100);
            progressbar.setProgress(0);
        } else if (mLayout == 3) {
            progressbar = (ProgressBar) findViewById(R.id.rf_update_progress);
            upTextView = (TextView) findViewById(R.id.rf_update_progress_text);
            TitleTextView.setText(R.string.modingtitle);
            DownModityTextView.setText(R.string.modingdata);
        }
        else if(mLayout==4){
            progressbar = (ProgressBar) findViewById(R.id.rf_update_progress);
            // Mode 4 still binds the bar, so setProgress works but updates a hidden view.
            progressbar.setVisibility(View.GONE);
            upTextView = (TextView) findViewById(R.id.rf_update_progress_text);
            TitleTextView.setText(R.string.converdata);
        }


        // Modes 2 and above also theme the title strip and the content area; the root view below
        // is themed for every mode.
        if (mLayout >= 2){
            LinearLayout linlayout=(LinearLayout)findViewById(R.id.rf_dialog_title_lin);
            LinearLayout linlayout1=(LinearLayout)findViewById(R.id.rf_dialog_view);
            linlayout.setBackgroundResource(islight?R.drawable.rf_dialog_title_bg:R.drawable.rf_dialog_title_bg_dark);
            linlayout1.setBackgroundResource(islight?R.drawable.rf_dialog_content_bg:R.drawable.rf_dialog_content_bg_dark);
        }
        view.setBackgroundResource(islight?R.drawable.rf_dialog_content_bg:R.drawable.rf_dialog_content_bg_dark);
    }

    /**
     * 设置提示内容
     */
    public void setMessage(String Content) {
        textView.setText(Content);
    }

    /**
     * 设置加载中的位置
     */
    public void setProgress(int pressg) {
        progressbar.setProgress(pressg);
    }

    public void SetUpDateText(String text) {
        upTextView.setText(text);
    }
    public void SetDownText(String text){
        DownModityTextView.setText(text);
    }

    public void SetTitleText(String text) {
        TitleTextView.setText(text);
    }

}
