/*
 * Groups the views of one cloud dictionary item: text fields, logo and background images, progress
 * bar, rating bar and layout. It has plain public fields and no behavior.
 */
package com.altavel.mwdao.bean;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CloudDictViewHolder {

	public TextView sort_dict_size;
	public TextView sort_dict_desc;
	public ProgressBar bar;
	public TextView sort_dict_name;
	public ImageView sort_dict_logo;
	public ImageView sort_dict_bg;
	public TextView cloud_dict_price;
	public TextView dict_entry_count;
	public TextView dict_user_public;
	public ImageView dict_public_marks;
	public RatingBar dict_ratingbar;
	public RelativeLayout dict_rl;

}
