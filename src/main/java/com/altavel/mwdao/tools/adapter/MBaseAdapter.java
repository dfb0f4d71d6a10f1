/*
 * Base list adapter that holds no data itself; subclasses override the data methods and call
 * getView only for its side effect of painting the row background by pressed position.
 */
package com.altavel.mwdao.tools.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.altavel.mwdao.R;

import java.util.HashMap;
import java.util.List;

/**
 * BASEAdapter 把每一个条目视图自动完成基本处理
 *
 */
public class MBaseAdapter extends BaseAdapter {
	
	public MBaseAdapter(List<HashMap<String, Object>> list) {
	}

	public MBaseAdapter() {
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int index) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The caller must pass a non-null convertView; the pressed row gets a fixed colour, others
		// the state drawable, and null is returned so callers return their own view.
		if(position==getPressdItem()){
			convertView.setBackgroundColor(Color.parseColor("#a3d7ea"));
		}else{
			convertView.setBackgroundResource(R.drawable.rf_list_click_color_status);
		}
		return null;
	}

	public void setPressedItem(int position){
		item=position;
	}
	public int getPressdItem(){
		return this.item;
	}
	/**
	 * -1 means no pressed row, since list positions start at 0.
	 */
	private int item=-1;
}
