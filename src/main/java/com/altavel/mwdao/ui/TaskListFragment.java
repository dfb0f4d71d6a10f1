/*
 * Shows the user's task list and opens the matching screen when a task is tapped. Each resume
 * posts message 1 to handler, which loads LISTTASKDATA on a background thread and applies it to
 * taskList on the UI thread; taskList is the same instance the adapter reads. Item types 1 and 3
 * start an activity at once. Types 2 and 4 first store the tapped position in index and start a
 * DictThread. Their replies, messages 22 and 28, go through toEntryDetails or taskToBookDetail,
 * which build the bundle for BookItemDetail from the task at index.
 */
package com.altavel.mwdao.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.LoadImageAysnc;
import com.altavel.mwdao.tools.adapter.MBaseAdapter;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

public class TaskListFragment extends SherlockFragment {
	/**
	 * Tag passed to mainApp.mainLog in taskToBookDetail.
	 */
	private String TAG = "TaskListFragment";
	private ProgressBarDialog mProgress;

	private ImageTextAdapter iadpter = null;
	private View contentView;
	private ListView listView;
	private TextView taskEmptyInfo;
	private LoadImageAysnc loadImageAysnc = null;
	/**
	 * Shared with ImageTextAdapter as its itemInfos, so it is changed only in place and followed
	 * by notifyDataSetChanged.
	 */
	private BasicBSONList taskList = new BasicBSONList();
	private RemwordApp mainApp;
	private MainInterface activity;

	/**
	 * Null until initStack first runs in toEntryDetails; taskToBookDetail sends whatever value it
	 * holds.
	 */
	private ArrayList<HashMap<String, Object>> stack_map = null;
	/**
	 * Taken from the reply in handler case 22 and copied into the bundle by toEntryDetails.
	 */
	private int study_tmpl = 0;

	/**
	 * Position of the last tapped type 2 or 4 task; read back when the DictThread reply arrives.
	 */
	private int index = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainInterface) getActivity();
		mainApp = (RemwordApp) (activity.getApplication());
		loadImageAysnc = new LoadImageAysnc(mainApp);
		mProgress = new ProgressBarDialog(activity);
	}

	@Override
	public void onResume() {
		// Reloads the task list every time the fragment resumes.
		handler.sendEmptyMessage(1);
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.rf_tasks_list, null);
		listView = (ListView) contentView.findViewById(R.id.rf_task_list_view);
		taskEmptyInfo = (TextView) contentView.findViewById(R.id.rf_list_empty_info);
		iadpter = new ImageTextAdapter(R.layout.rf_task_list_item, taskList, inflater);
		listView.setAdapter(iadpter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows built by ImageTextAdapter carry their ViewHolder as the tag; any row
				// without a tag is ignored.
				if (view.getTag() == null) {
					return;
				}
				BasicBSONObject object = (BasicBSONObject) taskList.get(position);
				// Type 1 stores the book fields on mainApp, with book_type 2, before opening the
				// review screen with the rvcount as the review count.
				if (object.getInt("type") == 1) {
					BasicBSONObject info = (BasicBSONObject) object.get("info");
					mainApp.book_id = info.getString("id");
					mainApp.book_name = info.getString("name");
					mainApp.book_type = 2;
					mainApp.book_total_count = object.getInt("rvcount");
					Intent intent = new Intent();
					intent.putExtra("reviewcount", mainApp.book_total_count);
					intent.setClass(activity, Localnotesreview.class);
					startActivity(intent);

				} else if (object.getInt("type") == 2) {
					// Type 2 fetches the dict settings first; the screen opens from handler case
					// 22.
					index = position;
					BasicBSONObject info = (BasicBSONObject) object.get("info");
					getDictSettings(info.getString("id"));
				} else if (object.getInt("type") == 3) {
					String task_id = object.getString("task_id");
					String content = object.getString("content");
					String title = object.getString("title");

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("title", title);
					bundle.putString("task_id", task_id);
					bundle.putString("content", content);
					intent.putExtra("task", bundle);
					intent.setClass(activity, TaskDetailInfos.class);
					startActivity(intent);

				} else if (object.getInt("type") == 4) {
					index = position;
					// Type 4 uses the "did" of the first content entry, so content needs at least
					// one element; the screen opens from handler case 28.
					ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) object.get("content");
					DictThread thread = new DictThread(mainApp, handler);
					thread.dictAction = 28;

					thread.data.append("dict_id", list.get(0).getString("did"));
					thread.start();
				}
			}
		});
		return contentView;
	}

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			// Reply to the settings request from getDictSettings; it carries study_tmpl and the
			// readpos list.
			case 22:
				if (msg.obj != null) {
					BasicBSONObject object = (BasicBSONObject) msg.obj;
					study_tmpl = object.getInt("study_tmpl");
					toEntryDetails(object);
				}
				break;
			// Reply to the type 4 request; taskToBookDetail opens the book only when its
			// total_count is above 0.
			case 28:
				if (msg.obj != null) {
					BasicBSONObject info = (BasicBSONObject) msg.obj;
					taskToBookDetail(info);
				}
				break;
			// Load failed or returned no list: hide the progress and show the empty text if
			// taskList is empty.
			case 0:
				mProgress.dismiss();
				if (taskList.size() > 0) {
					taskEmptyInfo.setVisibility(View.GONE);
				} else {
					taskEmptyInfo.setVisibility(View.VISIBLE);
				}
				break;
			case 1:
				mProgress.show();
				// getBNData runs off the main thread; the result is applied inside runOnUiThread
				// because taskList backs the adapter.
				new Thread() {
					public void run() {
						BasicBSONObject tempObject = mainApp.getBNData(mainApp.LISTTASKDATA, null, null, null, null);
						// containsField guards getInt, so a reply without "ok" is treated as a
						// failure and goes to case 0.
						if (tempObject.containsField("ok") && tempObject.getInt("ok") > 0) {
							final BasicBSONList templist = (BasicBSONList) tempObject.get("list");
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Clears in place instead of assigning a new list, keeping the
									// instance the adapter holds.
									taskList.removeAll(taskList);
									taskList.addAll(templist);
									iadpter.notifyDataSetChanged();
									if (taskList.size() > 0) {
										taskEmptyInfo.setVisibility(View.GONE);
									} else {
										taskEmptyInfo.setVisibility(View.VISIBLE);
									}
									mProgress.dismiss();
									// Message 2 matches no case and falls through to default.
									handler.sendEmptyMessage(2);
								}
							});
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				}.start();
				break;
			case 4:
				if (msg.obj != null) {
					// Prepends the given tasks, so they show above the existing ones.
					taskList.addAll(0, (BasicBSONList) msg.obj);
					iadpter.notifyDataSetChanged();
					if (taskList.size() > 0) {
						taskEmptyInfo.setVisibility(View.GONE);
					} else {
						taskEmptyInfo.setVisibility(View.VISIBLE);
					}
				}
				break;
			// With or without a payload this case does nothing further.
			case -28:
				if (msg.obj == null) {
					return;
				}
				break;
			default:
				return;
			}

		}
	};

	@Override
	public void onDestroy() {
		// Dismisses the progress dialog so it does not outlive the fragment.
		if (mProgress != null)
			mProgress.dismiss();
		super.onDestroy();
	}

	class ViewHolder {
		ImageView iview;
		TextView text1;
		TextView text2;
	}

	public class ImageTextAdapter extends MBaseAdapter {
		private int resource;
		private LayoutInflater mInflater;
		BasicBSONList itemInfos;

		public ImageTextAdapter(int resource, BasicBSONList list, LayoutInflater mInflater) {
			this.resource = resource;
			itemInfos = list;

			this.mInflater = mInflater;
		}

		@Override
		public Object getItem(int position) {
			return itemInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(this.resource, null);
				holder = new ViewHolder();
				holder.iview = (ImageView) convertView.findViewById(R.id.rf_task_list_img);
				holder.text1 = (TextView) convertView.findViewById(R.id.rf_task_list_title);
				holder.text2 = (TextView) convertView.findViewById(R.id.rf_task_list_desc);
				holder.text1.setTextColor(getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
								: R.drawable.rf_listview_item_text_title_status_dark));
				convertView.setBackgroundResource(R.drawable.rf_list_click_color_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Row layout depends on "type": 1 and 2 use a fixed icon and a count line, and every
			// other type loads a logo and shows "desc".
			BasicBSONObject object = (BasicBSONObject) itemInfos.get(position);
			if (object.getInt("type") == 1) {
				BasicBSONObject info = (BasicBSONObject) object.get("info");

				holder.iview.setImageResource(R.drawable.rf_need_review_img);
				holder.text1.setText(info.getString("name"));

				// The "[0]" placeholder is replaced by the count wrapped in a font tag and
				// rendered through Html.fromHtml, e.g. rvcount 5 inserts " 5 " in that colour.
				String string = mainApp.getString(R.string.chaveneedreview).replace("[0]",
						"<font color=\"#de8722\"> " + object.getInt("rvcount") + " </font>");
				holder.text2.setText(Html.fromHtml(string));
				holder.text2.setVisibility(View.VISIBLE);
			} else if (object.getInt("type") == 2) {
				BasicBSONObject info = (BasicBSONObject) object.get("info");

				holder.iview.setImageResource(R.drawable.rf_need_review_dicts);
				holder.text1.setText(info.getString("name"));

				// Shows the remaining count, reviewcount minus studycount, e.g. 30 and 12 give 18.
				String string = mainApp.getString(R.string.chaveneedlearn).replace("[0]",
						"<font color=\"#de8722\"> " + (object.getInt("reviewcount") - object.getInt("studycount"))
								+ " </font>");

				holder.text2.setText(Html.fromHtml(string));
				holder.text2.setVisibility(View.VISIBLE);
			} else {
				String name = object.getString("title");
				String logo = object.getString("logo");
				String logo_md5 = object.getString("logo_md5");
				String task_id = object.getString("task_id");
				String desc = object.getString("desc");
				// The task_id tag lets the image callback find this ImageView with findViewWithTag
				// once the logo has loaded.
				holder.iview.setTag(task_id);
				loadImageAysnc.loadImage(name, task_id, logo, logo_md5, callBack);
				holder.text1.setText(name);
				// The description line is hidden when desc is null or only whitespace.
				if (desc != null && desc.trim().length() > 0) {
					holder.text2.setText(desc);
					holder.text2.setVisibility(View.VISIBLE);
				} else {
					holder.text2.setVisibility(View.GONE);
				}
			}
			// The parent getView's return value is discarded; this row is returned.
			super.getView(position, convertView, parent);
			return convertView;
		}

		@Override
		public int getCount() {
			return itemInfos.size();
		}

	}

	private LoadImageAysnc.ImageCallBack callBack = new LoadImageAysnc.ImageCallBack() {
		@Override
		public void imageLoaded(String id, SoftReference<Drawable> imageDrawable) {
			// Looks the view up by task_id, so a row that has scrolled away or been reused for
			// another task gets no image.
			ImageView imageViewTag = (ImageView) listView.findViewWithTag(id);

			if (imageViewTag != null) {
				// Without a drawable the row falls back to the cloud_dict_image resource.
				if (imageDrawable == null) {
					imageViewTag.setBackgroundResource(R.drawable.cloud_dict_image);
					imageViewTag.setImageResource(R.drawable.cloud_dict_image);
				} else {
					imageViewTag.setImageDrawable(imageDrawable.get());
				}
			}
		}
	};

	private void toEntryDetails(BasicBSONObject object) {

		ArrayList<BasicBSONObject> stackLists;
		// readpos holds saved reading positions; only the first is used, and only when the list is
		// not empty.
		stackLists = (ArrayList<BasicBSONObject>) object.get("readpos");
		int size = stackLists.size();
		// Dict info comes from the task stored at index when the item was tapped.
		BasicBSONObject info = (BasicBSONObject) ((BasicBSONObject) taskList.get(index)).get("info");
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		bundle.putString("dict_id", info.getString("id"));
		bundle.putInt("voice", info.getInt("voice"));
		bundle.putInt("total_count", info.getInt("total_count"));
		bundle.putInt("study_tmpl", study_tmpl);
		int order;
		if (object.containsField("order")) {
			order = object.getInt("order");
		} else {
			order = 1;
		}
		// A missing or non-positive order becomes 1, e.g. 0 or -3 both become 1.
		if (order < 1) {
			order = 1;
		}
		bundle.putInt("order", order);
		bundle.putInt("state", 0);
		bundle.putInt("limit", 20);
		bundle.putBoolean("query", false);
		// Rebuilds stack_map before it is attached to the intent.
		initStack(info.getString("name"), info.getString("desc"));
		intent.putExtra("stack", stack_map);
		if (size > 0) {
			toBookmarkDetails(object, stackLists, bundle, intent);
		}
		intent.putExtra("bookItemInfo", bundle);
		intent.setClass(activity, BookItemDetail.class);
		startActivity(intent);
	}

	public void toBookmarkDetails(BasicBSONObject object, ArrayList<BasicBSONObject> stackLists, Bundle bundle,
			Intent intent) {

		int rememberMode = 0;
		int reviewCount = 0;
		if (object.containsField("remember_mode")) {
			// Both values default to 0 when the reply lacks the field.
			rememberMode = object.getInt("remember_mode", 0);
		}
		if (object.containsField("reviewcount")) {
			reviewCount = object.getInt("reviewcount");
		}
		bundle.putInt("reviewcount", reviewCount);
		bundle.putInt("remember_mode", rememberMode);

		BasicBSONObject select_object = stackLists.get(0);
		marksToDetails(bundle, select_object);
	}

	/**
	 * Copies the saved position fields into the bundle; a missing WebScrollY becomes 0.
	 */
	private void marksToDetails(Bundle bundle, BasicBSONObject select_object) {
		if (select_object.containsField("mp3Url")) {
			bundle.putString("mp3Url", select_object.getString("mp3Url"));
		}
		if (select_object.containsField("pos")) {
			bundle.putInt("pos", select_object.getInt("pos"));
		}
		if (select_object.containsField("WebScrollY")) {
			bundle.putInt("WebScrollY", select_object.getInt("WebScrollY"));
		} else {
			bundle.putInt("WebScrollY", 0);
		}
		// String concatenation turns a missing name or desc into the text "null" rather than a
		// null extra.
		bundle.putString("name", "" + select_object.get("name"));
		bundle.putString("desc", "" + select_object.get("desc"));
		if (select_object.get("content_url") != null) {
			bundle.putString("content_url", "" + select_object.get("content_url"));
		}
	}

	private void getDictSettings(String dict_id) {
		// Handler case 22 expects the reply to this request to carry study_tmpl and readpos.
		DictThread mThread = new DictThread(mainApp, handler);
		mThread.dictAction = 22;
		mThread.data.append("dict_id", dict_id);
		mThread.start();
	}

	private void initStack(String name, String desc) {
		// Starts a new one-entry stack whose root has id and position -1.
		stack_map = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("name", name);
		map.put("id", -1);
		map.put("position", -1);
		map.put("desc", desc);
		stack_map.add(map);
	}

	private void taskToBookDetail(BasicBSONObject object) {
		int total_count = object.getInt("total_count");
		BasicBSONObject taskObj = (BasicBSONObject) taskList.get(index);
		ArrayList<BasicBSONObject> list = (ArrayList<BasicBSONObject>) taskObj.get("content");
		if (total_count > 0) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("dict_id", object.getString("id"));
			// The title is the "k" field of the first content entry of the task at index.
			bundle.putString("name", list.get(0).getString("k"));
			bundle.putString("task_id", taskObj.getString("task_id"));
			bundle.putInt("voice", object.getInt("voice"));
			bundle.putInt("total_count", total_count);
			bundle.putInt("order", 1);
			bundle.putInt("state", 0);
			bundle.putInt("limit", 20);
			bundle.putInt("num", 0);
			bundle.putInt("type", taskObj.getInt("type"));
			// Logs at level 5 the type copied into the bundle.
			mainApp.mainLog(5, TAG, "type = " + taskObj.getInt("type"));
			bundle.putBoolean("query", false);

			// Rename key "k" to "name" before handing the list over as entryList
			ArrayList<BasicBSONObject> entries = new ArrayList<BasicBSONObject>();
			for (BasicBSONObject obj : list) {
				// Copies are renamed so the entries inside taskList keep their "k" key.
				BasicBSONObject entry = new BasicBSONObject(obj);
				entry.append("name", entry.getString("k"));
				entry.removeField("k");
				entries.add(entry);
			}
			// The renamed copies go to mainApp.entryList, not through the intent.
			mainApp.entryList = entries;

			intent.putExtra("stack", stack_map);
			intent.putExtra("bookItemInfo", bundle);
			intent.setClass(activity, BookItemDetail.class);
			startActivity(intent);
		}
	}
}
