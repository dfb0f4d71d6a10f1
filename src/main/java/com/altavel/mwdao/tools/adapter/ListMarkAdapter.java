/*
 * Shows bookmark entries from a list of HashMap rows, each giving a name, a numeric "flag" for how
 * it was added and an add time. Views come from rf_list_bookmark_dialog and are cached in a
 * ViewHolder, and text colours follow mainApp.isLight when a view is first inflated. getView
 * passes the bound view to MBaseAdapter.getView before returning it.
 */
package com.altavel.mwdao.tools.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;
import java.util.HashMap;

public class ListMarkAdapter extends MBaseAdapter {
	private ArrayList<HashMap<String, Object>> list;
	private LayoutInflater mInflater;

	/**
	 * Isnote and handler are only stored and returned through their accessors here; the handler
	 * starts null.
	 */
	private boolean Isnote = true;
	private RemwordApp mainApp;

	public ListMarkAdapter(RemwordApp mApp, LayoutInflater Inflater,
			ArrayList<HashMap<String, Object>> list) {
		this.list = list;
		mInflater = Inflater;
		this.mainApp = mApp;
	}

	public boolean isIsnote() {
		return Isnote;
	}

	public void setIsnote(boolean isnote) {
		Isnote = isnote;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private Handler handler = null;

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.rf_list_bookmark_dialog,
					null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.rf_bookmark_name);
			holder.epec = (TextView) convertView
					.findViewById(R.id.rf_bookmark_autoadd);
			holder.time = (TextView) convertView
					.findViewById(R.id.rf_bookmark_addtime);
			// Colours are set once per inflated view, so a recycled view keeps the theme it was
			// created under.
			holder.title
					.setTextColor(mainApp
							.getResources()
							.getColorStateList(
									mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
											: R.drawable.rf_listview_item_text_title_status_dark));
			holder.epec
					.setTextColor(mainApp
							.getResources()
							.getColorStateList(
									mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
											: R.drawable.rf_listview_item_text_info_status_dark));
			holder.time
					.setTextColor(mainApp.getResources().getColorStateList(
							mainApp.isLight ? R.drawable.rf_no_listview_item_text_info_status
									: R.drawable.rf_listview_item_text_info_status_dark));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> c = (HashMap<String, Object>) getItem(position);
		holder.title.setText("" + c.get("name"));
		int flag = -1;
		// flag must parse as an integer or parseInt throws; a missing key keeps -1.
		if (c.containsKey("flag")) {
			flag = Integer.parseInt("" + c.get("flag"));
		}
		// 0 shows the autoAdd text and 1 the manualAdd text; any other value, such as the -1
		// default, leaves the line empty.
		if (flag == 0) {
			holder.epec.setText(mainApp.getResources()
					.getString(R.string.autoAdd));
		} else {
			if (flag == 1) {
				holder.epec.setText(mainApp.getResources().getString(
						R.string.manualAdd));
			} else {
				holder.epec.setText("");
			}
		}
		// A missing time shows as "null" after the prefix, because the value is concatenated.
		holder.time.setText(mainApp.getString(R.string.markaddtime)
				+ c.get("time"));
		// The superclass result is not used; this method returns the view bound above.
		super.getView(position, convertView, parent);
		return convertView;
	}

	public int getCount() {
		return list.size();
	}

	class ViewHolder {
		TextView title;
		TextView epec;
		TextView time;
	}
}
