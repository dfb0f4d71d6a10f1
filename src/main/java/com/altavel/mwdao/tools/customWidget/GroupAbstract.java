/*
 * Base for group pickers: inflates the group list layout, keeps the group records in one list read
 * by a GroupAdapter, and sends list taps to groupOnItemClick, which subclasses override. Each
 * record shows its "group_name", and its "isChecked" flag controls a check mark. Colours and
 * drawables follow mainApp.isLight. The constructor runs initView before initListView because the
 * second looks up views inside the inflated content.
 */
package com.altavel.mwdao.tools.customWidget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;

import java.util.ArrayList;

import org.bson.BasicBSONObject;

public class GroupAbstract {
	private static final String TAG = "GroupAbstract";
	private LayoutInflater inflater;
	private ArrayList<BasicBSONObject> groupList;
	/**
	 * Not attached to groupListView here; subclasses fetch it through getAdapter and set it on
	 * their own list view.
	 */
	public GroupAdapter adapter;
	private View contentView;
	private ListView groupListView;
	private Activity context;

	public ListView getGroupListView() {
		return groupListView;
	}

	public void setGroupListView(ListView groupListView) {
		this.groupListView = groupListView;
	}

	protected GroupAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(GroupAdapter adapter) {
		this.adapter = adapter;
	}

	public Activity getContext() {
		return context;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	

	public RemwordApp getMainApp() {
		return mainApp;
	}

	public void setMainApp(RemwordApp mainApp) {
		this.mainApp = mainApp;
	}

	private RemwordApp mainApp;
	
	public View getContentView() {
		return contentView;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public ArrayList<BasicBSONObject> getGroupList() {
		return groupList;
	}

	public void setGroupList(ArrayList<BasicBSONObject> groupList) {
		this.groupList = groupList;
	}

	public GroupAbstract(Activity context,RemwordApp mainApp) {
		this.context = context;
		this.mainApp = mainApp;
		// The inflater must exist before initView inflates the layout.
		inflater = this.context.getLayoutInflater();
		initView();
		initListView();
	}
	

	public void setSelection(int position){
		groupListView.setSelection(position);
	}
	
	/**
	 * 加载分组列表布局
	 */
	private void initView() {
		contentView = inflater.inflate(R.layout.rf_group_list, null);
	}
	
	/**
	 * 初始化各个组件
	 */
	private void initListView() {
      
		groupListView = (ListView)contentView.findViewById(R.id.rf_group_list_view);
		// Light theme uses dialog_item_bg, any other uses pop_window_color.
		groupListView.setBackgroundColor(context.getResources().getColor(mainApp.isLight?R.color.dialog_item_bg:R.color.pop_window_color));
		groupList = new ArrayList<BasicBSONObject>();
		adapter = new GroupAdapter();
		// Field initializers run before the constructor body, so onItemClickListener is already
		// set when this line runs.
		groupListView.setOnItemClickListener(onItemClickListener);

	}
	
	public void notifyGroupListChanged(ArrayList<BasicBSONObject> list){
		// The list is emptied and refilled in place, so the adapter keeps reading the same object.
		groupList.removeAll(groupList);
		groupList.addAll(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Taps from any list using this listener reach groupOnItemClick, whose base version does
	 * nothing.
	 */
	public AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                long arg3) {
              groupOnItemClick(arg0, arg1, arg2, arg3);
        }
	};
	
	protected void groupOnItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3){}
	
	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return groupList.size();
		}

		/**
		 * Items and ids are not served here; callers read getGroupList() by position instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupItem viewHolder = null;
			// A new row is inflated and themed only when no recycled view is given; recycled rows
			// reuse the holder stored in their tag.
			if (convertView == null) {
				viewHolder = new GroupItem();
				convertView = inflater.inflate(R.layout.rf_group_item, null);
				convertView.setBackgroundDrawable(context.getResources().getDrawable(mainApp.isLight?R.drawable.rf_pop_window_status_dark:R.drawable.rf_pop_window_status));
				viewHolder.itemName = (TextView) convertView.findViewById(R.id.rf_group_item_name);
				viewHolder.button = (ImageView)convertView.findViewById(R.id.rf_radiobutton_group_select);
				viewHolder.button.setBackgroundResource(mainApp.isLight?R.drawable.abs__ic_cab_done_holo_light:R.drawable.abs__ic_cab_done_holo_dark);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GroupItem) convertView.getTag();
			}
			viewHolder.itemName.setText(groupList.get(position).getString("group_name"));
			// The flag may be stored as a number, a boolean or text, and each form is read by type; a missing
			// flag hides the check mark.
			if(groupList.get(position).get("isChecked")!=null){
				Object flag = groupList.get(position).get("isChecked");
				// An Integer 1, as changeData writes, or 1.0 shows the mark, as do the text "1 "
				// or "TRUE"; 0, 2 or "yes" hide it.
				boolean isChecked = flag instanceof Number ? ((Number) flag).doubleValue() == 1
						: flag instanceof Boolean ? (Boolean) flag
						: "1".equals(("" + flag).trim()) || "true".equalsIgnoreCase(("" + flag).trim());
				if(isChecked){
					viewHolder.button.setVisibility(View.VISIBLE);
				}else{
					viewHolder.button.setVisibility(View.GONE);
				}
			}else{
				viewHolder.button.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	/**
	 * Holder cached in a row's tag, so findViewById runs once per inflated row.
	 */
	class GroupItem {
        public TextView itemName;
        public ImageView button;
	}

}
