/*
 * Groups one row's voice name, progress and state views with its voice id.
 */
package com.altavel.mwdao.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

class ViewHolder {
	public TextView voice_name;
	public TextView current_progress_text;
	public ProgressBar progressbar;
	public TextView current_state;
	public String voiceid;
}
