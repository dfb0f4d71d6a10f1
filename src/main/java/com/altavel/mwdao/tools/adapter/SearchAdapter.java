/*
 * Lists the rows of one search result, the "items" list inside a single map, each with a title,
 * description, optional logo, play button and add-note button. The constructor fixes the mode from
 * that map. A "voice" key selects type 1, where the result's own id and voice apply to every row
 * and adding notes is offered. Without that key the mode is type 2: each row supplies its own
 * "did" and "voice", and the add-note button is hidden. Play taps run the application's PlayWord
 * on a new thread, and add-note taps go to the AddNote passed in.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.ChildInfo;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.AddNote;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchAdapter extends BaseAdapter {
	Activity context;
	ArrayList<HashMap<String, Object>> list;
	LayoutInflater layoutInflater;
	RemwordApp mainApp;
	int searchbarType;// 1,笔记本。2单词本
	/**
	 * Result-wide voice flag and id, used for every row in type 1; voice stays 0 in type 2.
	 */
	int voice;
	String did;
	AddNote addNote;

	/**
	 * Returns the mode fixed in the constructor, 1 or 2.
	 */
	public int getTpye() {
		return searchbarType;
	}

	public SearchAdapter(Activity context, HashMap<String, Object> map, AddNote add) {
		super();
		boolean isnote=map.containsKey("voice");
		this.context = context;
		this.list = (ArrayList<HashMap<String, Object>>) map.get("items");
		this.addNote = add;
		layoutInflater = LayoutInflater.from(context);
		mainApp = (RemwordApp) context.getApplication();
		this.searchbarType =isnote ? 1 : 2;
		// voice is parsed from its text form, so it must be an integer value or parseInt throws.
		this.voice = isnote ? Integer.parseInt(""+map.get("voice")):0;
		// A missing "id" becomes the text "null".
		this.did = ""+map.get("id");
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		final HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
		ChildInfo childinfo;
		// Only null triggers inflation; any non-null convertview is expected to carry the
		// ChildInfo tag set below.
		if (convertview == null) {
			childinfo = new ChildInfo();
			convertview = layoutInflater.inflate(R.layout.rf_search_list_item_selected,
					null);
			childinfo.im = (ImageView) convertview
					.findViewById(R.id.rf_search_item_selected_ivw);
			childinfo.str = (TextView) convertview
					.findViewById(R.id.rf_search_item_selected_title);
			childinfo.desc = (TextView) convertview
					.findViewById(R.id.rf_search_item_selected_content);
			childinfo.play = (ImageButton) convertview
					.findViewById(R.id.rf_search_item_selected_play);
			childinfo.addnote = (Button) convertview
					.findViewById(R.id.rf_search_item_addnotes);
			childinfo.str.setTextColor(context.getResources().getColorStateList(
					mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
							: R.drawable.rf_listview_item_text_title_status_dark));
			childinfo.desc
					.setTextColor(context.getResources().getColorStateList(
							mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
									: R.drawable.rf_listview_item_text_info_status_dark));
			childinfo.play
					.setImageResource(mainApp.isLight ? R.drawable.rf_presenter_pronsound_status
							: R.drawable.rf_presenter_pronsound_status_dark);
			childinfo.addnote
					.setBackgroundResource(mainApp.isLight ? R.drawable.rf_item_addnotes
							: R.drawable.rf_item_addnotes_dark);
			convertview.setTag(childinfo);
		} else {
			childinfo = (ChildInfo) convertview.getTag();
		}
		// The last row gets its own background, the same in both themes; every other row follows
		// the theme.
		if (position == getCount() - 1) {
			convertview
					.setBackgroundResource(R.drawable.rf_exlist_item_setting_status1);
		} else {
			convertview
					.setBackgroundResource(mainApp.isLight ? R.drawable.rf_exlist_item_setting_status
							: R.drawable.rf_exlist_item_setting_status_dark);
		}
		if (searchbarType == 1) {
			childinfo.dict_id = did;
			childinfo.addnote.setVisibility(View.VISIBLE);
			if (voice == 0) {
				childinfo.play.setVisibility(View.INVISIBLE);
			} else {
				childinfo.play.setVisibility(View.VISIBLE);
			}
		} else {
			childinfo.dict_id = "" + map.get("did");
			childinfo.addnote.setVisibility(View.GONE);
			// In type 2, a row without "voice" still shows the play button; only an explicit 0
			// hides it.
			if (map.containsKey("voice")) {
				if (Integer.parseInt("" + map.get("voice")) == 0) {
					childinfo.play.setVisibility(View.INVISIBLE);
				} else {
					childinfo.play.setVisibility(View.VISIBLE);
				}
			} else {
				childinfo.play.setVisibility(View.VISIBLE);
			}
		}
		childinfo.str.setText("" + map.get("name"));
		childinfo.item_id = "" + map.get("name");
		childinfo.online = map.containsKey("online") ? 1 : 0;
		// Stores the result-wide voice, which is 0 in type 2, not the row's own value.
		childinfo.voice = voice;
		childinfo.id = "" + map.get("bid");
		String str = "" + map.get("desc");
		// A missing desc concatenates to "null", which selects the LookupContent text.
		if (str == null || "null".equals(str)) {
			childinfo.desc.setText(context.getResources().getString(
					R.string.LookupContent));
		} else {
			childinfo.desc.setText(map.get("desc").toString().trim());
		}
		childinfo.url = "" + map.get("content_url");
		childinfo.name = "" + map.get("name");
		childinfo.mp3url = map.containsKey("mp3url") ? "" + map.get("mp3url") : "";
		if (map.containsKey("logo")) {
			childinfo.im.setImageBitmap(mainApp.Bytes2Bimap((byte[]) map.get("logo")));
			childinfo.im.setVisibility(View.VISIBLE);
		} else {
			childinfo.im.setVisibility(View.GONE);
		}
		childinfo.play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// PlayWord runs off the UI thread, so the tap returns at once; map, did and voice
				// are the values captured at this bind.
				new Thread() {
					@Override
					public void run() {
						if (searchbarType == 1) {
							if (!mainApp.PlayWord(context, map.get("name").toString()
									.trim(), did, voice)) {

							}
						} else {
							// In type 2 this passes the row's own "did", not the adapter-wide
							// did.
							if (!mainApp.PlayWord(
									context,
									map.get("name").toString().trim(),
									"" + map.get("did"),
									map.containsKey("voice") ? Integer.parseInt(""
											+ map.get("voice")) : 0)) {

							}
						}
					}
				}.start();
			}
		});
		childinfo.addnote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Always passes the result-wide did, and a missing desc becomes an empty string.
				// The button is visible only in type 1.
				addNote.AddNote(did, map.get("name") + "", map.get("desc") == null ? "" : "" + map.get("desc"),
						map.containsKey("online") ? 1 : 0, voice);
			}
		});
		return convertview;
	}

}
