/*
 * Shows a draggable, checkable list of entries and, when the screen stops, saves the ids of the
 * checked ones in display order. The intent's "type" extra picks the source. Type 0 loads the dict
 * list at once through getBNData. Any other value starts an OfflineResourceThread, whose result
 * comes back to handler as message 1. Either way showList orders the items by the saved search
 * list, marks each with a "box" flag and refreshes the adapter, which reads arrayList directly.
 * Drag, swipe-remove and checkbox changes all edit arrayList in place, and onStop sends it back
 * with SET_SEARCHLIST.
 */
package com.altavel.mwdao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.main.DragSortListView;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.thread.OfflineResourceThread;

import java.util.ArrayList;
import java.util.Iterator;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class SettingDictSearch extends RemwordActionbarActivity {

	SettingDictSearchAdapter adapter;
	DragSortListView listView;
	/**
	 * Backing list shared with the adapter; its order is both the display order and the order of
	 * ids saved in onStop.
	 */
	ArrayList<BasicBSONObject> arrayList = new ArrayList<BasicBSONObject>();
	/**
	 * Taken from the intent; sent with both the load query in showList and the save message in
	 * onStop.
	 */
	int type = 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_dict_search);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		type = getIntent().getIntExtra("type", 0);
		getSupportActionBar().setTitle(getString(type == 1 ? R.string.settingdict : R.string.settinginfo));
		listView = (DragSortListView) findViewById(R.id.setting_dict_search_list);
		listView.setDropListener(new DragSortListView.DropListener() {

			// Moves the item by removing it and then inserting it at the target index, e.g. from 0
			// to 2 in [A,B,C,D] gives [B,C,A] and then [B,C,A,D].
			public void drop(int from, int to) {
				BasicBSONObject item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
			}
		});

		listView.setRemoveListener(new DragSortListView.RemoveListener() {

			public void remove(int which) {

				// Removing from the adapter removes from arrayList, so the entry is left out of
				// the list saved in onStop.
				adapter.remove(adapter.getItem(which));
			}
		});
		adapter = new SettingDictSearchAdapter();
		listView.setAdapter(adapter);

		if (type == 0) {
			getDictInfo();
		} else {

			// Non-zero type loads in the background with actionFlag 2; the result arrives as
			// message 1 in handler.
			OfflineResourceThread thread = new OfflineResourceThread(handler, mainApp, 0);
			thread.data.append("actionFlag", 2);
			thread.voiceAction = 0;
			thread.start();
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Result of the OfflineResourceThread: the raw item list, which showList then orders
			// and marks.
			case 1:
				@SuppressWarnings("unchecked")
				ArrayList<BasicBSONObject> basicBSONList = (ArrayList<BasicBSONObject>) msg.obj;
				showList(basicBSONList);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Puts items whose id is in the saved list first, in saved order, then the rest in their
	 * original order. Example: saved ["x","y"] and tempList [y,z,x] give [x,y,z]. Matched items
	 * are removed from tempList, so tempList is changed by this call.
	 */
	public void showList(ArrayList<BasicBSONObject> tempList) {
		BasicBSONObject basicBSONObject2 = mainApp.getBNData(mainApp.GET_SEARCHLIST, null, null,
				new String[] { "type" }, new int[] { type });

		// When the reply is not ok, arrayList stays as it was, but the adapter is still notified.
		if (basicBSONObject2.getInt("ok") == 1) {
			ArrayList<String> box = (ArrayList<String>) basicBSONObject2.get("list");
			for (String str : box) {

				Iterator<BasicBSONObject> list1terator = tempList.iterator();
				while (list1terator.hasNext()) {
					BasicBSONObject object = list1terator.next();
					if (str.equals(object.getString("id"))) {
						arrayList.add(object);
						list1terator.remove();
						break;
					}
				}
			}

			arrayList.addAll(tempList);

			// For each item the flag ends true when its id is in the saved list and false
			// otherwise, from the last comparison; with an empty saved list no flag is written.
			for (BasicBSONObject object : arrayList) {
				String id = object.getString("id");
				for (String str : box) {
					boolean b = id.equals(str);
					object.put("box", b);
					if (b) {
						break;
					}
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	public void getDictInfo() {
		BasicBSONObject basicBSONObject = mainApp.getBNData(mainApp.PACKET_TYPE_GET_DICT_LIST,
				new String[] { "groupid" }, new String[] { "all" }, null, null);
		if (basicBSONObject.getInt("ok") == 1) {
			ArrayList<BasicBSONObject> tempList;
			tempList = (ArrayList<BasicBSONObject>) basicBSONObject.get("dicts");
			showList(tempList);
		}
	}

	@Override
	protected void onStop() {
		// Nothing is sent when the list never loaded or every entry was removed.
		if (!arrayList.isEmpty()) {
			ArrayList<String> list = (ArrayList<String>) new ArrayList<String>();
			for (BasicBSONObject basicBSONObject : arrayList) {
				String id = basicBSONObject.getString("id");
				if (basicBSONObject.getBoolean("box")) {
					// Ids are collected in display order, so a drag reorder is saved along with
					// the checked state.
					list.add(id);
				}
			}
			BasicBSONObject msgobj = new BasicBSONObject();
			msgobj.append("opt", mainApp.SET_SEARCHLIST);
			msgobj.append("list", list);
			msgobj.append("type", type);
			mainApp.sendMsg(BSON.encode(msgobj));
		}

		super.onStop();
	}

	class ViewHolder {
		TextView name;
		ImageView view;
		CheckBox box;
	}

	class SettingDictSearchAdapter extends ArrayAdapter<BasicBSONObject> {

		public SettingDictSearchAdapter() {
			// Passing arrayList makes ArrayAdapter's remove and insert edit the same list that
			// getCount and getItem read.
			super(SettingDictSearch.this, R.layout.setting_dict_search_list_item, arrayList);
		}

		@Override
		public int getCount() {
			return arrayList.size();
		}

		@Override
		public BasicBSONObject getItem(int position) {
			return arrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.setting_dict_search_list_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.artist_name_textview);
				holder.view = (ImageView) convertView.findViewById(R.id.drag);
				holder.box = (CheckBox) convertView.findViewById(R.id.artist_box);

				holder.box.setButtonDrawable(mainApp.isLight ? R.drawable.rf_sechbar_box_status
						: R.drawable.rf_sechbar_box_status_dark);
				holder.view.setBackgroundResource(mainApp.isLight ? R.drawable.rf_drag_dark : R.drawable.rf_drag_light);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final BasicBSONObject basicBSONObject = getItem(position);
			final String id = basicBSONObject.getString("id");
			// The listener is replaced before setChecked, so a recycled row's old listener cannot
			// write this row's state into the previous item; setChecked then fires this listener,
			// which stores the same value back.
			holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					basicBSONObject.put("box", isChecked);

				}
			});
			holder.name.setText(basicBSONObject.getString("name"));
			if (basicBSONObject.getBoolean("box")) {
				holder.box.setChecked(true);
			} else {

				holder.box.setChecked(false);

			}

			return convertView;
		}

	}
}
