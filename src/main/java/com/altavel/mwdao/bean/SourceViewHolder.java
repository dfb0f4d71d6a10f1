/*
 * Holds one source pack item's views: progress bar, logo, name, size, update count and download
 * mark.
 */
package com.altavel.mwdao.bean;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SourceViewHolder {

	public ProgressBar down_progressBar;
	public ImageView pack_logo;
	public TextView pack_name;
	public TextView pack_size;
	public TextView update_count;
	public TextView downMark;

}
