/*
 * Holds one entry's ids, names and audio URL alongside the text, button and image widgets that
 * present it.
 */
package com.altavel.mwdao.bean;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ChildInfo {

	public String id;
	public String item_id;
	public TextView str;
	public TextView desc;
	public TextView source;
	public String url;
	public String name;
	public String dict_id;
	public String mp3url;
	public ImageButton play;
	public Button addnote;
	public ImageView im;
	public int online;
	public int voice;

	@Override
	public String toString() {
		// Widget fields print through their own toString, so the text shows view objects, not
		// their displayed text; mp3url comes last though declared earlier.
		return "ChildInfo [id=" + id + ", item_id=" + item_id + ", str=" + str
				+ ", desc=" + desc + ", source=" + source + ", url=" + url
				+ ", name=" + name + ", dict_id=" + dict_id + ", play=" + play
				+ ", addnote=" + addnote + ", im=" + im + ", online=" + online
				+ ", voice=" + voice + ", mp3url=" + mp3url + "]";
	}

}
