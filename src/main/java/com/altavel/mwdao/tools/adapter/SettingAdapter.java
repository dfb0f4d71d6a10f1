/*
 * Shows a settings list of header rows and setting rows, each a map. A map with a "title" key is a
 * header showing its "name"; any other map is a setting row. A setting row whose "type" is 1 shows
 * a text value from "info", and any other type shows a checkbox set from "isChecked"; an optional
 * "desc" adds a second line. getItemViewType reports the two row kinds, so the list recycles a
 * view only into a row of the same kind and the holder fields read in getView match the layout.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingAdapter extends BaseAdapter {

	private Context context;
	final int TITLE = 1;
	final int CONTENT = 2;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, Object>> arrayList;
	RemwordApp mainApp;

	public SettingAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
		super();
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.arrayList = data;
		mainApp = (RemwordApp) ((Activity) context).getApplication();
	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The list requires every view type to lie below this count; 4 covers TITLE and CONTENT,
		// which are 1 and 2.
		return 4;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getItemViewType(int position) {
		// Only the presence of "title" matters, not its value.
		return ((HashMap<String, Object>) getItem(position)).containsKey("title") ? TITLE
				: CONTENT;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingViews settingView;
		HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
		int type = getItemViewType(position);
		if (convertView == null) {
			settingView = new SettingViews();
			switch (type) {
			case TITLE:
				convertView = layoutInflater
						.inflate(R.layout.rf_search_list_item, null);
				settingView.name = (TextView) convertView
						.findViewById(R.id.rf_search_item_title);
				// On Android, setting a click listener, even null, makes the view clickable, so
				// taps on a header are consumed by the view and never reach the list's item click
				// handling.
				convertView.setOnClickListener(null);
				break;
			case CONTENT:
				convertView = layoutInflater.inflate(R.layout.rf_setting_checkbox,
						null);
				settingView.name = (TextView) convertView
						.findViewById(R.id.rf_setting_box_text);
				settingView.box = (CheckBox) convertView
						.findViewById(R.id.rf_setting_box);
				settingView.info = (TextView) convertView
						.findViewById(R.id.rf_setting_info);
				settingView.desc = (TextView) convertView
						.findViewById(R.id.rf_setting_box_desc);
				settingView.name.setTextColor(context.getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_setting_text_info_status
								: R.drawable.rf_listview_item_text_title_status_dark));
				settingView.info.setTextColor(context.getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
								: R.drawable.rf_listview_item_text_info_status_dark));
				settingView.desc.setTextColor(context
						.getResources()
						.getColorStateList(
								mainApp.isLight ? R.drawable.rf_listview_item_text_info_status
										: R.drawable.rf_listview_item_text_info_status_dark));
				break;
			}
			convertView.setTag(settingView);
		} else {
			settingView = (SettingViews) convertView.getTag();
		}
		switch (type) {
		case TITLE:
			settingView.name.setText("" + map.get("name"));
			break;
		case CONTENT:
			// Every setting row needs a "type" whose text parses as an int, or parseInt throws.
			int b = Integer.parseInt("" + map.get("type"));
			if (b == 1) {
				settingView.info.setVisibility(View.VISIBLE);
				settingView.box.setVisibility(View.GONE);
			} else {
				settingView.info.setVisibility(View.GONE);
				settingView.box.setVisibility(View.VISIBLE);
			}
			if (map.containsKey("desc")) {
				settingView.desc.setVisibility(View.VISIBLE);
				settingView.desc.setText("" + map.get("desc"));
			} else {
				settingView.desc.setVisibility(View.GONE);
			}
			settingView.name.setText("" + map.get("name"));
			settingView.info
					.setText(map.get("info") == null ? context.getString(R.string.no)
							: "" + map.get("info"));
			if (map.get("isChecked") != null) {
				// Only an "isChecked" of 1 checks the box; a missing or any other value clears it,
				// which also resets a recycled checkbox.
				settingView.box.setChecked(Integer.parseInt("" + map.get("isChecked")) == 1 ? true
						: false);
			} else {
				settingView.box.setChecked(false);
			}
			// A missing id is stored as 404.
			settingView.id = Integer
					.parseInt(map.get("id") == null ? "404" : ("" + map.get("id")));
			// A setting row followed by another setting row, or the last row of the list, gets the
			// first background; a setting row directly before a header gets the second. With rows
			// [header, A, B, header, C], A and C take the first and B the second.
			if ((position + 1 < getCount() && getItemViewType(position + 1) != TITLE)
					|| position == getCount() - 1) {
				convertView
						.setBackgroundResource(R.drawable.rf_exlist_item_setting_status);
			} else
				convertView
						.setBackgroundResource(R.drawable.rf_exlist_item_setting_status1);
			break;
		}

		return convertView;
	}

	/**
	 * Holds one row's views and is kept in the row's tag; id is the setting id refreshed on each
	 * bind.
	 */
	public class SettingViews {
		public TextView name;
		public TextView info;
		public TextView desc;
		public CheckBox box;
		public ImageView imageView;
		public int id;
	}
}
