/*
 * Flattens a list of search-result groups, each a BSON object whose "items" list holds the rows,
 * into one ListView sequence. getCount sums the item lists. For each flat row, getView finds its
 * group with getGroupPosition and its index inside that group with getChildPosition. The group
 * supplies the source label, and for search types 1 and 3 also the dictionary id and voice flag;
 * the row supplies name, description, logo and links. The application's isLight flag picks light
 * or dark resources whenever a row view is inflated.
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
import com.altavel.mwdao.reminterface.OnAddNoteClickListener;
import com.altavel.mwdao.reminterface.OnPlayClickListener;

import java.util.ArrayList;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class AltavelSearchAdapter extends BaseAdapter {

	/**
	 * Groups of results. Each element is cast to BasicBSONObject and its "items" key to a list of
	 * rows, so every element must be such an object.
	 */
	BasicBSONList mList;
	LayoutInflater layoutInflater;
	RemwordApp mainApp;
	Activity context;
	AddNote addNote;
	/**
	 * Search type from the constructor. getView reads voice and dictionary id from the group for
	 * types 1 and 3, and from the row for type 2.
	 */
	int type;

	public AltavelSearchAdapter(Activity context,BasicBSONList list,AddNote note,int searchType) {
		super();
		mList = list;
		layoutInflater = LayoutInflater.from(context);
		mainApp = (RemwordApp) context.getApplication();
		this.context=context;
		this.addNote=note;
		this.type=searchType;
	}

	@Override
	public int getCount() {
		// Groups whose "items" is missing or empty add no rows, so groups of sizes [2, empty, 3]
		// give 5.
		int count=0;
		for(Object object : mList){
			BasicBSONList templist = (BasicBSONList) ((BasicBSONObject) object).get("items");
			if(templist !=null && !templist.isEmpty()){
			    count=count+templist.size();
			}
		}
		return count;
	}

	/**
	 * Maps a flat row index to the index of its group in mList, empty groups counted. For example,
	 * with groups of sizes [2, empty, 3], row 3 yields 2. getItem indexes mList with this value.
	 */
	public int getGroupPosition(int childPosition){
	    int position=0;
		int num=0;
		for(Object object : mList){
			BasicBSONList templist = (BasicBSONList) ((BasicBSONObject) object).get("items");
			if(templist !=null && !templist.isEmpty()){
			    num=num+templist.size();
			    if(childPosition<num){
			    	break;
			    }
			}
			position++;
		}
		return position;
	}
	
	/**
	 * Turns a flat row index into the index inside its group: it walks the groups as
	 * getGroupPosition does and subtracts the rows before that group. With groups [2, empty, 3],
	 * row 3 first falls below num at the third group, where num is 5, so the result is 3 - (5 - 3)
	 * = 1.
	 */
	public int getChildPosition(int childPosition){
		int num=0;
		int size = 0;
		for(Object object : mList){
			BasicBSONList templist = (BasicBSONList) ((BasicBSONObject) object).get("items");
			if(templist !=null && !templist.isEmpty()){
			    size = templist.size();
			    num=num+size;
			    if(childPosition<num){
			    	childPosition=size-(num-childPosition);
			    	break;
			    }
			}
		}
		return childPosition;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the whole group, not the row; getView picks the row out of it itself.
		return mList.get(getGroupPosition(position));
	}

	@Override
	public long getItemId(int position) {
		// The flat position doubles as the row id.
		return position;
	}

	@Override
	public View getView(final int groupPosition, View convertview, ViewGroup parent) {
		final BasicBSONObject dict = (BasicBSONObject) getItem(groupPosition);
		// BasicBSONList extends ArrayList, so this cast holds for the group's item list.
		ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>)dict.get("items");
		int itpeType = 1;
		BasicBSONObject map = list.get(getChildPosition(groupPosition));
		  int voice = 0;
          String did = "";
		final ChildInfo childinfo;
		// A recycled view is reused only when it carries its ChildInfo tag; otherwise a new row
		// view is inflated, wired and tagged.
		if (convertview != null && convertview.getTag() != null) {
				childinfo = (ChildInfo) convertview.getTag();
		}else{
			childinfo = new ChildInfo();
			if (itpeType == 1) {
				convertview = layoutInflater.inflate(
						R.layout.rf_search_list_item_selected, null);
				childinfo.im = (ImageView) convertview
						.findViewById(R.id.rf_search_item_selected_ivw);
				childinfo.str = (TextView) convertview
						.findViewById(R.id.rf_search_item_selected_title);
				childinfo.desc = (TextView) convertview
						.findViewById(R.id.rf_search_item_selected_content);
				childinfo.source = (TextView) convertview
						.findViewById(R.id.rf_search_item_selected_source);
				childinfo.play = (ImageButton) convertview
						.findViewById(R.id.rf_search_item_selected_play);
				childinfo.addnote = (Button) convertview
						.findViewById(R.id.rf_search_item_addnotes);
				// Theme colours and images are set only when a view is inflated, not on each bind.
				childinfo.str
						.setTextColor(context
								.getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
												: R.drawable.rf_listview_item_text_title_status_dark));
				childinfo.desc
						.setTextColor(context
								.getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				childinfo.source.setTextColor(context.getResources()
						.getColorStateList(
								mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
										: R.drawable.rf_listview_item_text_info_status_dark));
				childinfo.play
						.setImageResource(mainApp.isLight ? R.drawable.rf_presenter_pronsound_status
								: R.drawable.rf_presenter_pronsound_status_dark);
				childinfo.addnote
						.setBackgroundResource(mainApp.isLight ? R.drawable.rf_item_addnotes
								: R.drawable.rf_item_addnotes_dark);
			} else {
				convertview = layoutInflater.inflate(R.layout.search_item_more, null);
				childinfo.str = (TextView) convertview
						.findViewById(R.id.search_item_name);
				childinfo.desc = (TextView) convertview
						.findViewById(R.id.search_item_num);
				childinfo.str
						.setTextColor(context
								.getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
												: R.drawable.rf_listview_item_text_title_status_dark));
				childinfo.desc
						.setTextColor(context
								.getResources()
								.getColorStateList(
										mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
			}
			convertview.setTag(childinfo);
	}
		
		  // For types 1 and 3, the group's "voice" may be any value whose text parses as an int,
		  // and a missing key counts as 0. Any other type leaves voice at 0 and did empty, which
		  // hides the play button below.
		  switch (type) {
              case 1:
                  voice = dict.containsKey("voice") ? Integer.parseInt(""+dict.get("voice")) : 0;
                  did = dict.getString("id");
                  childinfo.dict_id=did;
                  break;
              case 2:
                  // Type 2 reads both values from the row, using getInt and the "did" key instead
                  // of the group's "id".
                  voice = map.getInt("voice");
                  did = map.getString("did");
                  childinfo.dict_id=did;
                  break;
              case 3:
            	
            	  voice = dict.containsKey("voice") ? Integer.parseInt(""+dict.get("voice")) : 0;
                  did = dict.getString("id");
                  childinfo.dict_id=did;
            	
            	  break;
		  }

		
		if (itpeType == 1) {
			childinfo.addnote.setVisibility(View.VISIBLE);
			// INVISIBLE, unlike GONE, keeps the button's space in the layout.
			if (voice == 0) {
				childinfo.play.setVisibility(View.INVISIBLE);
			} else {
				childinfo.play.setVisibility(View.VISIBLE);
			}
			childinfo.str.setText("" + map.get("name"));
			childinfo.item_id = "" + map.get("name");
			childinfo.online = map.containsKey("online") ? 1 : 0;
			childinfo.voice = voice;
			childinfo.id = "" + map.get("bid");
			// Concatenating a missing value yields the text "null", so this test catches an absent
			// "desc" and shows the LookupContent string instead; str itself is never null.
			String str = "" + map.get("desc");
			if (str == null || "null".equals(str)) {
				childinfo.desc.setText(context.getResources().getString(
						R.string.LookupContent));
			} else {
				childinfo.desc.setText(map.get("desc").toString().trim());
			}
			childinfo.source.setVisibility(View.VISIBLE);
			// The group's name, prefixed with a dash, labels where the row came from.
			childinfo.source.setText("-" + dict.get("name"));
			childinfo.url = "" + map.get("content_url");
			childinfo.name = "" + map.get("name");
			// A missing mp3url becomes an empty string rather than "null".
			childinfo.mp3url = map.containsKey("mp3url") ? "" + map.get("mp3url") : "";
			// The logo is stored as raw bytes and decoded by the application's Bytes2Bimap;
			// without it, the image is removed from the layout.
			if (map.containsKey("logo")) {
				childinfo.im.setImageBitmap(mainApp.Bytes2Bimap((byte[]) map
						.get("logo")));
				childinfo.im.setVisibility(View.VISIBLE);
			} else {
				childinfo.im.setVisibility(View.GONE);
			}
			 // Both listeners are rebuilt on every bind with this row's name, did and voice, so a
			 // recycled view acts on its current row. The add-note listener gets desc by
			 // concatenation, so a missing desc arrives as "null".
			 childinfo.play.setOnClickListener(new OnPlayClickListener(context,map.get("name").toString().trim(),did,voice));
		     childinfo.addnote.setOnClickListener(new OnAddNoteClickListener(addNote, did, map.get("name") + "", map.get("desc") + "", map.containsKey("online") ? 1 : 0, voice));
		} else {
			childinfo.str.setText("" + dict.get("name"));
			childinfo.desc.setText("" + list.size());
		}
		return convertview;
	}

}
