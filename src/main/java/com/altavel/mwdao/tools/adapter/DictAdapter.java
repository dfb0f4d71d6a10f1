/*
 * Binds a list of HashMap rows to list-view rows of two kinds. Rows holding an "InitNetText" or
 * "InitLocalText" key become one-line section headers, and every other row becomes a dictionary
 * entry with cover, name, entry count, size and rating. getItemViewType picks the kind, and
 * getView inflates and caches a ViewHolder for that kind, then fills it from the map. Covers load
 * through the shared LoadImageAysnc instance, and its callback finds the target ImageView again
 * through the ListView passed in, by the row's id tag.
 */
package com.altavel.mwdao.tools.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.LoadImageAysnc;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class DictAdapter extends BaseAdapter {
	Context context;
	ArrayList<HashMap<String, Object>> dictList;
	LayoutInflater layoutInflater;
	/**
	 * TITLE and CONTENT are the only types returned; both are below the count of 4 from
	 * getViewTypeCount, which every view type must be.
	 */
	final int TITLE = 1;
	final int CONTENT = 2;

	RemwordApp mainApp;

	public LoadImageAysnc aysnc;
	ListView listView;

	public DictAdapter(Context context,
			ArrayList<HashMap<String, Object>> dictList, RemwordApp mainApp,
			ListView listView) {
		this.context = context;
		this.dictList = dictList;
		layoutInflater = LayoutInflater.from(context);
		this.mainApp = mainApp;
		aysnc = new LoadImageAysnc(mainApp);
		this.listView = listView;
	}

	public int getCount() {
		return dictList.size();
	}

	public Object getItem(int position) {
		return dictList.get(position);
	}

	public long getItemId(int id) {
		return id;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * 项目的类型
	 */
	@SuppressWarnings("unchecked")
	@Override
	public int getItemViewType(int position) {
		HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
		// A row carrying either header key is a header, whatever else it holds.
		if (map.containsKey("InitNetText") || map.containsKey("InitLocalText")) {
			return TITLE;
		}
		return CONTENT;
	}

	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = (HashMap<String, Object>) getItem(position);
		final ViewHolder holder;
		final int type = getItemViewType(position);
		// The list only hands back a convertView built for the same view type, so a recycled
		// view's holder already has the fields this type needs.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TITLE:
				convertView = layoutInflater.inflate(
						R.layout.rf_search_list_item_info, null);
				holder.dict_name = (TextView) convertView
						.findViewById(R.id.rf_search_list_item_info_text);
				// Setting a listener, even null, marks the header view clickable, so taps on it
				// stay with the header rather than reaching the list's item click handling.
				convertView.setOnClickListener(null);
				break;
			case CONTENT:
				convertView = layoutInflater.inflate(
						R.layout.rf_cloud_lexicon_recommend_item, null);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.rf_recommend_book_cover_id);
				holder.name = (TextView) convertView
						.findViewById(R.id.rf_recommend_book_name);
				holder.num = (TextView) convertView
						.findViewById(R.id.comment_entry_count);
				holder.size = (TextView) convertView
						.findViewById(R.id.comment_dict_filesize);
				holder.bar = (RatingBar) convertView
						.findViewById(R.id.comment_dict_ratingbar);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		switch (type) {
		case TITLE:
			if (map.containsKey("InitNetText")) {
				holder.dict_name.setText(context.getString(R.string.Cloudhava)
						+ map.get("InitNetText")
						+ context.getString(R.string.ResultCount));
			}
			// When both keys are present this second setText wins: InitNetText "5" with
			// InitLocalText "2" shows the local label with 2.
			if (map.containsKey("InitLocalText")) {
				holder.dict_name.setText(context.getString(R.string.Localhava)
						+ map.get("InitLocalText")
						+ context.getString(R.string.ResultCount));
			}
			break;
		case CONTENT:
			// Concatenation turns a missing value into the text "null", so a row without an id is
			// tagged "null".
			final String id = "" + map.get("id");
			final String name = "" + map.get("name");
			final String logo = "" + map.get("logo");
			final String logo_md5 = "" + map.get("logo_md5");
			// The tag lets the callback find this ImageView again; if the view has since been
			// recycled for another row, its tag has changed, findViewWithTag returns null and the
			// late image is dropped.
			holder.logo.setTag(id);
			SoftReference<Drawable> d = aysnc.loadImage(name, id, logo,
					logo_md5, new LoadImageAysnc.ImageCallBack() {
						public void imageLoaded(String name,
								SoftReference<Drawable> drawable) {
							ImageView tag = (ImageView) listView
									.findViewWithTag(id);
							if (tag != null) {
								tag.setImageDrawable(drawable.get());
							}
						}
					});
			// With no drawable returned yet, the default cover stays until the callback supplies
			// one.
			if (d == null) {
				holder.logo.setImageDrawable(null);
				holder.logo.setBackgroundResource(R.drawable.cloud_dict_moren);
			} else {
				holder.logo.setImageDrawable(d.get());
			}

			holder.id = "" + map.get("id");
			// Unlike the id, a missing name, count or size shows as empty text rather than "null".
			holder.name
					.setText((map.get("name") == null) ? "" : ""
							+ map.get("name"));
			holder.num
					.setText((map.get("item_count") == null) ? "" : ""
							+ map.get("item_count"));
			holder.size
					.setText((map.get("size") == null) ? "" : ""
							+ map.get("size"));
			// level must be an integer string: "3" gives a rating of 3.0 and a missing level gives
			// 0, while "3.5" makes parseInt throw NumberFormatException.
			holder.bar.setRating((map.get("level") == null) ? 0.0f: Integer.parseInt(""+map.get("level")) );
		
			holder.online = (map.containsKey("online")) ? 1 : 0;
			break;
		default:
			break;
		}

		return convertView;
	}

	/**
	 * Child views are looked up once at inflation; header rows use only dict_name, and entry rows
	 * use the other views.
	 */
	public class ViewHolder {
		public ImageView logo;
		public TextView name;
		public TextView num;
		public TextView size;
		public RatingBar bar;

		public TextView dict_name;
		public String dict_id;
		public String id;
		public int online;
	}
}
