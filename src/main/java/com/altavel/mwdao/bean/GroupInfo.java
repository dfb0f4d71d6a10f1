/*
 * Holds a group header's title and dictionary name views, image, layout and dictionary id.
 */
package com.altavel.mwdao.bean;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GroupInfo {

	public TextView title;
	public TextView dict_name;
	public ImageView im;
	public RelativeLayout layout;
	public String dict_id;

}
