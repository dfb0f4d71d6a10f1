/*
 * Feeds an expandable search-result list in which each group is a list of child maps, and each
 * child map holds an "items" list of BSON objects. A group whose first child has a "one" key
 * renders every child as a detailed entry built from the first item: description, source, a
 * pronunciation button and an add-note button. Other groups render each child as its name plus the
 * item count. The adapter also answers UITableExpandableView's pinned-header callbacks with the
 * same group labels, and reads expand state from the ExpandableListView passed in. Colours and
 * icons switch on mainApp.isLight.
 */
package com.altavel.mwdao.tools.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.ChildInfo;
import com.altavel.mwdao.bean.GroupInfo;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.main.AddNote;
import com.altavel.mwdao.main.UITableExpandableView;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;

public class ExpandableAdapter extends BaseExpandableListAdapter implements
		UITableExpandableView.PinnedExpandableListViewAdapter {
	ArrayList<ArrayList<HashMap<String, Object>>> mGroups;
	Activity context;
	LayoutInflater layoutInflater;
	final int TITLE = 1;
	final int CONTENT = 2;
	RemwordApp mainApp;

	/**
	 * 1 selects the first pair of group labels; any other value selects the second pair.
	 */
	int searchbarType = 1;
	ExpandableListView listView;
	AddNote addNote;

	public ExpandableAdapter(Activity context,
			ArrayList<ArrayList<HashMap<String, Object>>> mGroups,
			int searchbarType, AddNote addNote, ExpandableListView listView) {
		this.mGroups = mGroups;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.searchbarType = searchbarType;
		mainApp = (RemwordApp) context.getApplication();
		this.addNote = addNote;
		this.listView = listView;
	}
	
	

	/**
	 * The list redraws only after a data-set change notification, which this setter does not send.
	 */
	public void setmGroups(
			ArrayList<ArrayList<HashMap<String, Object>>> mGroups) {
		this.mGroups = mGroups;
	}



	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildTypeCount() {
		return 4;
	}

	/**
	 * The type depends only on the group, not on childPosition: 1 (CONTENT - 1) when the group's
	 * first child has "one", else 0. Both are below the count of 4 from getChildTypeCount.
	 */
	public int getChildType(int groupPosition, int childPosition) {
		int result = 0;
		// An empty group makes get(0) throw; the exception is caught and the group gets type 0.
		try {
			if (mGroups.get(groupPosition).get(0).containsKey("one")) {
				result = CONTENT - 1;
			}
		} catch (Exception e) {
			Log.e("getChildType", e.toString());
			// On an exception the group falls back to type 0.
			result = 0;
		}
		return result;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View result = null;
		final HashMap<String, Object> map = (HashMap<String, Object>) getChild(
				groupPosition, childPosition);
		// Only the first element of "items" is read for a detailed row, so that list must not be
		// empty; its size is what a summary row shows.
		ArrayList<BasicBSONObject> temp = (ArrayList<BasicBSONObject>) map
				.get("items");
		final BasicBSONObject map2 = temp.get(0);
		ChildInfo childInfo;
		int Type = getChildType(groupPosition, childPosition);

		// Colours and icons are applied only when a view is inflated, so a recycled view keeps the
		// theme it was created under; only the row background below is reset on every bind.
		if (convertView == null) {
			childInfo = new ChildInfo();
			if (Type == CONTENT - 1) {
				convertView = layoutInflater.inflate(
						R.layout.rf_search_list_item_selected, null);
				childInfo.im = (ImageView) convertView
						.findViewById(R.id.rf_search_item_selected_ivw);
				childInfo.str = (TextView) convertView
						.findViewById(R.id.rf_search_item_selected_title);
				childInfo.desc = (TextView) convertView
						.findViewById(R.id.rf_search_item_selected_content);
				childInfo.source = (TextView) convertView
						.findViewById(R.id.rf_search_item_selected_source);
				childInfo.play = (ImageButton) convertView
						.findViewById(R.id.rf_search_item_selected_play);
				childInfo.addnote = (Button) convertView
						.findViewById(R.id.rf_search_item_addnotes);
				childInfo.str.setTextColor(context
						.getResources()
						.getColorStateList(
								(mainApp.isLight) ? R.drawable.rf_listview_item_text_title_status
										: R.drawable.rf_listview_item_text_title_status_dark));
				childInfo.desc
						.setTextColor(context
								.getResources()
								.getColorStateList(
										(mainApp.isLight) ? R.drawable.rf_no_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				childInfo.source
						.setTextColor(context
								.getResources()
								.getColorStateList(
										(mainApp.isLight) ? R.drawable.rf_no_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
				childInfo.play
						.setImageResource((mainApp.isLight) ? R.drawable.rf_presenter_pronsound_status
								: R.drawable.rf_presenter_pronsound_status_dark);
				childInfo.addnote
						.setBackgroundResource((mainApp.isLight) ? R.drawable.rf_item_addnotes
								: R.drawable.rf_item_addnotes_dark);
			} else {
				convertView = layoutInflater.inflate(R.layout.search_item_more,
						null);
				childInfo.str = (TextView) convertView
						.findViewById(R.id.search_item_name);
				childInfo.desc = (TextView) convertView
						.findViewById(R.id.search_item_num);
				childInfo.str.setTextColor(context
						.getResources()
						.getColorStateList(
								(mainApp.isLight) ? R.drawable.rf_listview_item_text_title_status
										: R.drawable.rf_listview_item_text_title_status_dark));
				childInfo.desc
						.setTextColor(context
								.getResources()
								.getColorStateList(
										(mainApp.isLight) ? R.drawable.rf_no_listview_item_text_info_status
												: R.drawable.rf_listview_item_text_info_status_dark));
			}

			convertView.setTag(childInfo);
		} else {
			childInfo = (ChildInfo) convertView.getTag();
		}
		// The last child of a group gets one background whatever the theme; other children pick
		// the light or dark drawable.
		if (childPosition == getChildrenCount(groupPosition) - 1) {
			convertView
					.setBackgroundResource(R.drawable.rf_exlist_item_setting_status1);
		} else {
			convertView
					.setBackgroundResource((mainApp.isLight) ? R.drawable.rf_exlist_item_setting_status
							: R.drawable.rf_exlist_item_setting_status_dark);
		}
		if (Type == CONTENT - 1) {
			childInfo.dict_id = getDictId(groupPosition, childPosition);
			childInfo.addnote.setVisibility(View.VISIBLE);
			// voice 0, including a missing key, hides the play button; INVISIBLE keeps its space
			// so the row layout does not shift.
			if (getVoice(groupPosition, childPosition) == 0) {
				childInfo.play.setVisibility(View.INVISIBLE);
			} else {
				childInfo.play.setVisibility(View.VISIBLE);
			}
			childInfo.str.setText("" + map2.get("name"));
			childInfo.item_id = "" + map2.get("name");
			childInfo.online = (map2.containsKey("online")) ? 1 : 0;
			childInfo.voice = getVoice(groupPosition, childPosition);
			childInfo.id = "" + map2.get("bid");

			String desc = "" + map2.get("desc");
			// Since "" + null is "null", this test sends both a missing desc and one whose text is
			// "null" to the LookupContent fallback.
			if (map2.get("desc") != null && desc != null
					&& !"null".equals(desc)) {
				childInfo.desc.setText(map2.get("desc").toString().trim());
			} else {
				childInfo.desc.setText(context.getResources().getString(
						R.string.LookupContent));
			}
			childInfo.source.setVisibility(View.VISIBLE);
			// The source line shows the child map's name, prefixed with a dash, not the item's
			// name.
			childInfo.source.setText("-" + map.get("name"));
			childInfo.url = "" + map2.get("content_url");
			childInfo.name = "" + map2.get("name");
			childInfo.mp3url = (map2.containsKey("mp3url")) ? "" + map2.get("mp3url") : "";
			// The logo, when present, is a byte array converted to a bitmap through mainApp;
			// without it the icon is removed from the layout with GONE.
			if (map2.containsKey("logo")) {
				childInfo.im.setImageBitmap(mainApp
						.Bytes2Bimap((byte[]) map2.get("logo")));
				childInfo.im.setVisibility(View.VISIBLE);
			} else {
				childInfo.im.setVisibility(View.GONE);
			}

			// Listeners are replaced on every bind so they capture this row's positions and item,
			// not those of the row the view was first built for.
			childInfo.play.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Playback of the trimmed item name runs on a new thread, off the UI thread.
					new Thread() {
						public void run() {
							if (!mainApp.PlayWord(context,
									map2.get("name").toString().trim(),
									getDictId(groupPosition, childPosition),
									getVoice(groupPosition, childPosition))) {
							}
						};
					}.start();
				}
			});

			childInfo.addnote.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The note receives the dict id, the item name, the description or an empty
					// string, a 0/1 online flag and the voice value.
					addNote.AddNote(
							getDictId(groupPosition, childPosition), ""
									+ map2.get("name"), map2.get("desc") == null ? "" : "" + map2.get("desc"),
							(map2.containsKey("online")) ? 1 : 0, getVoice(
									groupPosition, childPosition));

				}
			});

		} else {
			// A summary row shows the child map's name and how many items it holds: three BSON
			// objects show "3".
			childInfo.str.setText("" + map.get("name"));
			childInfo.desc.setText("" + temp.size());
		}
		result = convertView;
		return result;
	}

	public int getChildrenCount(int groupPosition) {
		int result = 0;
		// A group index past the end yields 0 children instead of throwing.
		if (mGroups.size() > groupPosition) {
			ArrayList<HashMap<String, Object>> temp = mGroups.get(groupPosition);
			result = temp.size();
		}
		return result;
	}

	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	public String getDictId(int groupPosition, int childPosition) {
		HashMap<String, Object> temp = mGroups.get(groupPosition).get(
				childPosition);
		// A missing id yields the string "null".
		return "" + temp.get("id");
	}

	public int getVoice(int groupPosition, int childPosition) {
		HashMap<String, Object> t = mGroups.get(groupPosition).get(
				childPosition);
		// voice must be an integer string: "2" gives 2 and an absent key gives 0, while other text
		// makes parseInt throw NumberFormatException.
		return (t.containsKey("voice")) ? Integer.parseInt(""
				+ t.get("voice")) : 0;

	}

	public int getGroupCount() {
		return mGroups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupTypeCount() {
		return 4;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View result = null;
		GroupInfo groupInfo;
		if (convertView == null) {
			groupInfo = new GroupInfo();
			convertView = layoutInflater.inflate(R.layout.search_list_item,
					null);
			groupInfo.im = (ImageView) convertView
					.findViewById(R.id.rf_search_item_im);
			groupInfo.dict_name = (TextView) convertView
					.findViewById(R.id.rf_search_item_title);
			groupInfo.layout = (RelativeLayout) convertView
					.findViewById(R.id.rf_search_item_rl);
			groupInfo.layout
					.setBackgroundResource((mainApp.isLight) ? R.drawable.search_group_status
							: R.drawable.search_group_dark_status);
			convertView.setTag(groupInfo);
		} else {
			groupInfo = (GroupInfo) convertView.getTag();
		}
		groupInfo = (GroupInfo) convertView.getTag();

		// The label depends on searchbarType and on the group's first-child type, the same choice
		// configurePinnedHeader makes for the header.
		switch (searchbarType) {
		case 1:
			if (getChildType(groupPosition, 0) == CONTENT - 1) {
				groupInfo.dict_name.setText("资料搜索结果");
			} else {
				groupInfo.dict_name.setText("笔记搜索结果");
			}
			break;
		default:
			if (getChildType(groupPosition, 0) == CONTENT - 1) {
				groupInfo.dict_name.setText("精确搜索结果");
			} else {
				groupInfo.dict_name.setText("模糊搜索结果");
			}
			break;
		}
		// Expanded groups show the "bottom" indicator and collapsed ones the "top" one; the dark
		// theme uses the _light drawables and the light theme the _dark ones.
		if (listView.isGroupExpanded(groupPosition)) {

			groupInfo.im
					.setImageDrawable((context
							.getResources()
							.getDrawable(
									(!mainApp.isLight) ? R.drawable.groupindicator_bottom_light
											: R.drawable.groupindicator_bottom_dark)));
		} else {
			groupInfo.im
					.setImageDrawable((context
							.getResources()
							.getDrawable(
									(!mainApp.isLight) ? R.drawable.groupindicator_top_light
											: R.drawable.groupindicator_top_dark)));
		}
		result = convertView;

		return result;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getPinnedHeaderState(int groupPosition, int childPosition) {
		// The checks run in order, so the last child returns 2 before any other test. In an empty
		// group the last index is -1, so the group row itself (childPosition -1) also returns 2
		// before the collapsed test is reached.
		if (groupPosition < 0)
			return 404;

		// last child of the group
		if (childPosition == getChildrenCount(groupPosition) - 1) {
			return 2;
		}

		// group row itself while the group is collapsed
		if (childPosition == -1
				&& !listView.isGroupExpanded(groupPosition)) {
			return 0;
		}
		return 1;
	}

	@Override
	public void configurePinnedHeader(View header, int groupPosition,
			int childPosition, int alpha) {
		// The header must contain views with the same ids as the group row inflated from
		// search_list_item.
		TextView tv = (TextView) header
				.findViewById(R.id.rf_search_item_title);
		ImageView im = (ImageView) header.findViewById(R.id.rf_search_item_im);

		switch (searchbarType) {
		case 1:
			if (getChildType(groupPosition, 0) == CONTENT - 1) {
				tv.setText("资料搜索结果");
			} else {
				tv.setText("笔记搜索结果");
			}
			break;
		default:
			if (getChildType(groupPosition, 0) == CONTENT - 1) {
				tv.setText("精确搜索结果");

			} else {
				tv.setText("模糊搜索结果");

			}
			break;
		}

		// The same indicator choice as in getGroupView keeps the pinned header matching the group
		// row.
		if (listView.isGroupExpanded(groupPosition)) {

			im.setImageDrawable((context
					.getResources()
					.getDrawable(
							((!mainApp.isLight) ? R.drawable.groupindicator_bottom_light
									: R.drawable.groupindicator_bottom_dark))));
		} else {
			im.setImageDrawable((context
					.getResources()
					.getDrawable(
							((!mainApp.isLight) ? R.drawable.groupindicator_top_light
									: R.drawable.groupindicator_top_dark))));
		}
	}
}
