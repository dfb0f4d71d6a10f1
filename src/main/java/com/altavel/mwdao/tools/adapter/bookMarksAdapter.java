/*
 * Lists bookmarks from maps, showing each one's "name", its "time" and a label saying whether it
 * was added manually or automatically. Row views are recycled through the bookmarkViews holder
 * stored as each view's tag.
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
import java.util.HashMap;

public class bookMarksAdapter extends BaseAdapter{
	
	private Activity context;
	private LayoutInflater layoutInflater;
	private ArrayList<HashMap<String, Object>> arrayList;
	private RemwordApp mainApp;
	
	public bookMarksAdapter(Activity context, ArrayList<HashMap<String, Object>> array) {
		super();
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		arrayList = array;
		mainApp = ((RemwordApp)context.getApplication());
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> ObjMap = arrayList.get(position);
		bookmarkViews viewsholder;
		if(convertView == null){
			viewsholder = new bookmarkViews();
			convertView = layoutInflater.inflate(R.layout.rf_list_bookmark_dialog, null);
			viewsholder.bookmark_name = (TextView) convertView.findViewById(R.id.rf_bookmark_name);
			viewsholder.bookmark_addtime = (TextView) convertView.findViewById(R.id.rf_bookmark_addtime);
			viewsholder.bookmark_autoadd = (TextView) convertView.findViewById(R.id.rf_bookmark_autoadd);
			// Only the name gets the theme colour, and only when the view is inflated.
			viewsholder.bookmark_name.setTextColor(context
					.getResources()
					.getColorStateList(
							mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
									: R.drawable.rf_listview_item_text_title_status_dark));
			convertView.setTag(viewsholder);
		}else{
			viewsholder = (bookmarkViews) convertView.getTag();
		}
		viewsholder.bookmark_name.setText(""+ObjMap.get("name"));
		// A flag of 1 gives the manual-add label and 0 the automatic one, and the flag's text must
		// parse as an int. Any other value sets no text, so a recycled row keeps its earlier
		// label.
		if(Integer.parseInt(ObjMap.get("flag").toString()) == 1){
			viewsholder.bookmark_autoadd.setText("手动添加");
		}else if(Integer.parseInt(ObjMap.get("flag").toString()) == 0){
			viewsholder.bookmark_autoadd.setText("自动添加");
		}
		// A missing time shows as "null".
		viewsholder.bookmark_addtime.setText(""+ObjMap.get("time"));
		return convertView;
	}
	
	public class bookmarkViews{
		
		public TextView bookmark_name;
		public TextView bookmark_addtime;
		public TextView bookmark_autoadd;
	}
	
}
