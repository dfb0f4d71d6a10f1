/*
 * Pairs a dictionary's id with its name, count, size, logo and rating widgets.
 */
package com.altavel.mwdao.bean;

import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

public class DictInfo {

	public TextView name;
	public TextView num;
	public TextView size;
	public ImageView logo;
	public String id;
	public RatingBar bar;
}
