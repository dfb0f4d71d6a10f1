/*
 * Lists tasks or plans from BSON objects, showing each one's "title" and a price line, in rows
 * that cannot be selected or clicked.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

public class TaskandPlanAdapter extends BaseAdapter {
	private Activity context = null;
	private LayoutInflater inflater = null;
	private RemwordApp mainApp = null;

	private ArrayList<BasicBSONObject> list = null;

	public TaskandPlanAdapter(Activity context, LayoutInflater inflater,
			RemwordApp mainApp, ArrayList<BasicBSONObject> list) {
		this.context = context;
		this.inflater = inflater;
		this.mainApp = mainApp;
		this.list = list;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returns false for every row, so the list treats none as enabled and no row can be
		// selected or clicked.
		return false;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position itself, not the BSON object; callers that need the data read
		// the list directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskViewHolder viewholder;
		if (convertView == null) {
			viewholder = new TaskViewHolder();
			convertView = inflater.inflate(R.layout.rf_task_plan_layout, null);
			viewholder.taskprice = (TextView) convertView
					.findViewById(R.id.rf_task_plan_price_info);
			viewholder.taskName = (TextView) convertView
					.findViewById(R.id.rf_task_plan_name);
			// The title colour follows the theme only when the view is inflated.
			viewholder.taskName.setTextColor(mainApp.getResources().getColor(
					mainApp.isLight ? R.color.black
							: R.color.descfontcolor));
			convertView.setTag(viewholder);
		} else {
			viewholder = (TaskViewHolder) convertView.getTag();
		}
		BasicBSONObject temp = list.get(position);
		viewholder.taskName.setText(temp.getString("title"));
		// A price of 0 shows the free label; any other price is shown as text between the value
		// prefix and the currency unit.
		if (temp.getInt("price") == 0) {
			viewholder.taskprice.setText("免费");
		} else {
			viewholder.taskprice.setText("价值" + temp.getString("price") + "元");
		}
		return convertView;
	}

	class TaskViewHolder {
		TextView taskName;
		TextView taskprice;
	}
}
