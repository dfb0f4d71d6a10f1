/*
 * Holds one entry item's views: logo, name and description, plus note and voice buttons and a
 * voice layout.
 */
package com.altavel.mwdao.bean;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Entrybean {

	public ImageView entry_logo;
	public TextView entry_name;
	public TextView entry_desc;
	public ImageButton entry_addnotes;
	public ImageButton word_voice;
	public LinearLayout add_voice_layout;

}
