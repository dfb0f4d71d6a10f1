package com.altavel.mwdao.tools.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

/**
 * Adapter for the drop-down popups: one row per string, with the selected row checked. A selected
 * position outside the list checks no row.
 */
public class EntryStateAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private String[] items;
	private int selected = -1;
	private RemwordApp mainApp=null;
	private Context context;
	public EntryStateAdapter(Context context,String[] items,RemwordApp mainApp) {
		this.context=context;
		layoutInflater = LayoutInflater.from(context);
		this.items=items;
		this.mainApp=mainApp;
	}

	public void setSelected(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	public void setList(String[] items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StateViews views;
		if(convertView==null){
			views=new StateViews();
			convertView = layoutInflater.inflate(R.layout.rf_list_radiobutton, null);
			views.name=(TextView) convertView.findViewById(R.id.rf_radiobutton_text);
			views.button=(RadioButton) convertView.findViewById(R.id.rf_radiobutton_bt);
			views.name.setTextColor(context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
			views.button.setButtonDrawable(mainApp.isLight ? R.drawable.rf_list_radiobutton_status :  R.drawable.rf_list_radiobutton_status_dark);
			convertView.setTag(views);
		}else{
			views=(StateViews) convertView.getTag();
		}
		views.name.setText(items[position]);
		views.button.setChecked(position == selected);
		return convertView;
	}
	
	static class StateViews {
		RadioButton button;
		TextView name;
	}
}
