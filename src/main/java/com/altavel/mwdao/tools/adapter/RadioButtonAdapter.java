/*
 * Binds a list of maps to rows each showing a text and a radio button, reading "name" for the text
 * and "isChecked" for the checked state. The context must be an Activity whose Application is a
 * RemwordApp, which supplies the theme flag.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;
import java.util.HashMap;

public class RadioButtonAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, Object>> arrayList;
	private RemwordApp mainApp=null;
	private Context context;
	public RadioButtonAdapter(Context context,ArrayList<HashMap<String, Object>> arrayList) {
		this.context=context;
		layoutInflater = LayoutInflater.from(context);
		this.arrayList=arrayList;
		mainApp=(RemwordApp) ((Activity) this.context).getApplication();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		RadioViews views;
		HashMap<String, Object> map=(HashMap<String, Object>) getItem(position);
		// Theme colour and button drawable are set only when a row is inflated; recycled rows
		// reuse the RadioViews kept as the tag.
		if(convertView==null){
			views=new RadioViews();
			convertView = layoutInflater.inflate(R.layout.rf_list_radiobutton, null);
			views.name=(TextView) convertView.findViewById(R.id.rf_radiobutton_text);
			views.button=(RadioButton) convertView.findViewById(R.id.rf_radiobutton_bt);
			views.name.setTextColor(context.getResources().getColorStateList(mainApp.isLight ? R.drawable.rf_listview_item_text_title_status : R.drawable.rf_listview_item_text_title_status_dark));
			views.button.setButtonDrawable(mainApp.isLight ? R.drawable.rf_list_radiobutton_status :  R.drawable.rf_list_radiobutton_status_dark);
			convertView.setTag(views);
		}else{
			views=(RadioViews) convertView.getTag();
		}
		
		// A missing "name" is shown as the text "null" because of the string concatenation.
		views.name.setText(""+map.get("name"));
		if(map.get("isChecked")!=null){
			// The value's string form is parsed as an int, so 1 or "1" checks the button, any
			// other number unchecks it, and a non-numeric value throws NumberFormatException.
			views.button.setChecked(Integer.parseInt(""+map.get("isChecked")) == 1 ? true : false);
		}else{
			views.button.setChecked(false);
		}
		return convertView;
	}
	
    public class RadioViews {
		public RadioButton button;
		public TextView name;
	}

}
