/*
 * Shows a list of saved positions in one of two modes, chosen by the "ISNote" extra. In note mode
 * the rows come straight from mainApp.Marklist. In bookmark mode a DictThread fetches the
 * dictionary's "readpos" entries and returns them to the handler as message 22. A tap either
 * returns the chosen note to the caller as result code 3 or opens BookItemDetail at the chosen
 * bookmark, and then closes this screen. A long press starts an action mode whose delete arrives
 * as message 23; adding a bookmark goes through SaveEntryMarks, whose callback posts message 15.
 */
package com.altavel.mwdao.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.MenuItem;
import com.altavel.mwdao.R;
import com.altavel.mwdao.main.RemwordActionbarActivity;
import com.altavel.mwdao.tools.CustomActionMode;
import com.altavel.mwdao.tools.adapter.ListMarkAdapter;
import com.altavel.mwdao.tools.thread.DictThread;
import com.altavel.mwdao.tools.thread.SaveEntryMarks;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BSON;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * 类功能：书签笔记界面
 */
public class ListMark extends RemwordActionbarActivity implements SaveEntryMarks.marksCallback {
	private ActionBar actionbar = null;
	private ListView listview = null;
	private LayoutInflater inflater = null;
	public ListMarkAdapter adapter = null;
	/**
	 * Rows rendered by the adapter. The adapter holds this same instance, so it is always emptied
	 * and refilled in place and never replaced.
	 */
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Raw bookmark entries, index-aligned with list, so a row position picks the matching entry
	 * for opening or deleting.
	 */
	private ArrayList<BasicBSONObject> stackLists = null;
	private String dict_id = null;
	private ImageButton addMarks;
	private View addView;
	/**
	 * Read from the "ISNote" extra with a default of true. It selects note mode (Marklist) or
	 * bookmark mode (readpos loaded through DictThread).
	 */
	private boolean Isnote = true;
	/**
	 * Only controls whether the add button in the action bar is visible. Clicking it still does
	 * nothing in note mode.
	 */
	private boolean add_flag = false;
	private ListMark context = this;
	private Bundle bundle = null;
	private CustomActionMode custommode = null;
	private ActionMode mMode = null;
	/**
	 * Last payload of message 22. toBookmarkDetails reads remember_mode, reviewcount and order
	 * from it.
	 */
	private BasicBSONObject dictMarkData;
	private Intent intent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rf_notesbrowse_mark);
		intent = getIntent();
		Isnote = intent.getBooleanExtra("ISNote", true);
		// The "dict_info" bundle is only loaded in bookmark mode, which is the only path that
		// writes into it.
		if (!this.Isnote) {
			bundle = intent.getBundleExtra("dict_info");
		}
		dict_id = intent.getStringExtra("dict_id");
		add_flag = intent.getBooleanExtra("add_flag", false);
		// initListView must run before message 1, because DealMappList notifies the adapter.
		// sendEmptyMessage only queues the message, so loading starts after onCreate returns.
		initActionBar();
		initListView();
		handler.sendEmptyMessage(1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation finishes without setting a result.
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * 初始化ActionBar。
	 */
	private void initActionBar() {
		actionbar = this.getSupportActionBar();
		actionbar.setLogo(R.drawable.rf_mark);
		actionbar.setDisplayShowTitleEnabled(true);
		actionbar.setTitle(this.getString(R.string.notemarkmanage));
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		addView = this.getLayoutInflater().inflate(R.layout.rf_dict_comment_btn, null);
		addMarks = (ImageButton) addView.findViewById(R.id.rf_user_send_commentview);
		addMarks.setImageDrawable(this.getResources().getDrawable(mainApp.isLight ? R.drawable.rf_entry_addnotes
				: R.drawable.rf_entry_addnotes_dark));
		addMarks.setOnClickListener(clicklistener);
		if (add_flag)
			addView.setVisibility(View.VISIBLE);
		else
			addView.setVisibility(View.GONE);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		final int tmp = Gravity.RIGHT;
		// Clears the horizontal gravity bits and sets RIGHT, so the add button sits at the right
		// end of the bar.
		lp.gravity = lp.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK | tmp;
		this.getSupportActionBar().setCustomView(addView, lp);
	}

	/**
	 * 初始化ListView。
	 */
	private void initListView() {
		listview = (ListView) findViewById(R.id.rf_notes_browse_marklist);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new ListMarkAdapter(ListMark.this.mainApp, inflater, this.list);
		// Only bookmark mode gives the adapter the handler and the non-note flag; note mode keeps
		// the adapter's defaults.
		if (!this.Isnote) {
			this.adapter.setHandler(handler);
			this.adapter.setIsnote(false);
		}
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setOnItemLongClickListener(onItemLongClickListener);
		custommode = new CustomActionMode(1, adapter, handler, mainApp);
		// The first argument, 23, matches the delete case in handler, so the action mode's delete
		// lands there.
		custommode.SetHandlerOpt(23, -10, -10, -10, -10, -10);
	}

	/**
	 * 基于Handler异步消息处理。
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Message 1 (posted from onCreate) reloads the rows for the current mode.
				case 1:
					DealMappList();
					break;
				// Delete at the long-pressed position. Both backing lists lose the same index so
				// they stay aligned. Note mode then saves the shortened Marklist and closes the
				// action mode; bookmark mode saves the remaining stackLists through
				// deleteBookMarks.
				case 23:
					BasicBSONObject select = (BasicBSONObject) msg.obj;
					int position = select.getInt("position");
					if (Isnote) {
						mainApp.Marklist.remove(position);
						list.remove(position);
						adapter.notifyDataSetChanged();
						SaveReadPath(mainApp.Marklist);
						if (mMode != null)
							mMode.finish();
					} else {
						list.remove(position);
						stackLists.remove(position);
						adapter.notifyDataSetChanged();
						deleteBookMarks();
					}
					break;
				case 22:
					// Result of the load started in DealMappList. A null obj leaves the list
					// unchanged.
					if (msg.obj != null) {
						BasicBSONObject bb = (BasicBSONObject) msg.obj;
						study_tmpl = bb.getInt("study_tmpl");
						dictMarkData = bb;
						bookmarksToDetails(bb);
					}
					break;
				// Posted by reSetMarksBack after SaveEntryMarks. The toast only appears when the
				// rebuilt row count grew, e.g. 3 rows before and 4 after.
				case 15:
					if (mMode != null)
						mMode.finish();
					int firstSize = list.size();
					structListSource(stackLists);
					if (list.size() > firstSize)
						mainApp.getToast("书签添加成功").show();
					break;
				default:
					break;
				}
			}
		}

	};
	/**
	 * Taken from message 22 and passed on to BookItemDetail. It stays 0 until that message
	 * arrives.
	 */
	private int study_tmpl = 0;
	/**
	 * 点击button：添加书签。
	 */
	View.OnClickListener clicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// SaveEntryMarks reports back through reSetMarksBack on this activity.
			if (!Isnote) {
				new SaveEntryMarks(dict_id, mainApp, context, 1, ListMark.this);
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Note mode only sets the result, which finish then delivers; bookmark mode starts
			// BookItemDetail. This screen closes either way.
			if (Isnote)
				intent2Note(position);
			else
				toBookmarkDetails(position);
			ListMark.this.finish();
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is wrapped so the delete handler (message 23) can read it back with
			// getInt("position").
			BasicBSONObject select = new BasicBSONObject();
			select.append("position", (int) position);
			custommode.setData(select);// 设置须要传到CallBack的数据
			// Kept so the handler can close the action mode after a delete or an add.
			mMode = context.startActionMode(custommode);
			return true;
		}
	};

	/**
	 * 功能：处理笔记实例的列表。
	 */

	private void DealMappList() {
		// Empties the list in place, so the adapter keeps the same reference.
		list.removeAll(list);
		if (Isnote) {
			int size = mainApp.Marklist.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				BasicBSONObject nobject = (BasicBSONObject) mainApp.Marklist.get(i);
				map.put("dict_id", nobject.getString("dict_id"));
				// The display name falls back to item_id when marks_name is absent.
				if (nobject.containsField("marks_name"))
					map.put("name", nobject.getString("marks_name"));
				else
					map.put("name", nobject.getString("item_id"));
				map.put("item_id", nobject.getString("item_id"));
				map.put("time", nobject.getString("time"));
				map.put("skip", nobject.getString("skip"));
				map.put("voice", nobject.getString("voice"));
				map.put("order", nobject.getString("order"));
				map.put("flag", nobject.getInt("flag"));
				// A null desc is stored as a single space.
				map.put("desc", nobject.getString("desc") == null ? " " : nobject.getString("desc"));
				list.add(map);
			}
			adapter.notifyDataSetChanged();
		} else {
			// Action 22 makes the thread reply with message 22, which feeds bookmarksToDetails.
			DictThread mThread = new DictThread(mainApp, handler);
			mThread.dictAction = 22;
			mThread.data.append("dict_id", dict_id);
			mThread.start();
		}
	}

	/**
	* 功能：把选中的笔记信息作为结果返回。
	*/

	private void intent2Note(int position) {
		Intent intent = new Intent();
		// item_id comes from the Marklist entry and the rest from the row map at the same index.
		// The "" + prefix turns a missing map value into the text "null".
		BasicBSONObject object = (BasicBSONObject) mainApp.Marklist.get(position);
		HashMap<String, Object> map = (HashMap<String, Object>) list.get(position);
		intent.putExtra("dict_id", "" + map.get("dict_id"));
		intent.putExtra("item_id", "" + object.getString("item_id"));
		intent.putExtra("desc", "" + map.get("desc"));
		intent.putExtra("skip", "" + map.get("skip"));
		intent.putExtra("order", "" + map.get("order"));
		intent.putExtra("voice", "" + map.get("voice"));
		// Result code 3 reaches the caller when onItemClick finishes this activity.
		ListMark.this.setResult(3, intent);
	}

	/**
	* 功能：读取书签列表并显示，无书签时提示。
	*/
	private void bookmarksToDetails(BasicBSONObject object) {
		stackLists = (ArrayList<BasicBSONObject>) object.get("readpos");
		int size = stackLists.size();
		if (size > 0) {
			// An empty list shows a toast. Otherwise only the first entry is checked for "stack";
			// if it lacks one, no rows are built.
			if (stackLists.get(0).containsField("stack"))
				structListSource(stackLists);
		} else {
			mainApp.getToast("暂无书签").show();
		}
	}

	/**
	 * Rebuilds the rows from stackLists: the name is marks_name if present, otherwise name, and
	 * flag comes from addmarks.
	 */
	public void structListSource(ArrayList<BasicBSONObject> stackLists) {
		int size = stackLists.size();
		list.removeAll(list);
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			if (stackLists.get(i).containsField("marks_name"))
				map.put("name", stackLists.get(i).getString("marks_name"));
			else
				map.put("name", stackLists.get(i).getString("name"));
			map.put("flag", stackLists.get(i).getInt("addmarks"));
			map.put("time", stackLists.get(i).getString("time"));
			list.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	* 功能：跳转到BookItemDetail。
	* 描述：传Bundle里面的值到新的Activity中。
	*/
	public void toBookmarkDetails(int index) {
		BasicBSONObject object = this.dictMarkData;
		// Each of these three values defaults to 0 when its field is absent from dictMarkData.
		int rememberMode = 0, reviewCount = 0, order = 0;

		if (object.containsField("remember_mode"))
			rememberMode = object.getInt("remember_mode", 0);
		if (object.containsField("reviewcount"))
			reviewCount = object.getInt("reviewcount");

		if (object.containsField("order"))
			order = object.getInt("order");

		// This reuses the launching "dict_info" bundle, so the values put here stay in it between
		// taps.
		Bundle bundle = context.bundle;

		Intent intent = new Intent();
		bundle.putInt("reviewcount", reviewCount);
		bundle.putInt("remember_mode", rememberMode);
		bundle.putInt("study_tmpl", study_tmpl);
		bundle.putInt("order", order);

		ArrayList<HashMap<String, Object>> stack_map = new ArrayList<HashMap<String, Object>>();
		BasicBSONObject select_object = stackLists.get(index);
		// The same stack list is sent as an extra and also stored on mainApp.stack_map.
		stack_map = (ArrayList<HashMap<String, Object>>) select_object.get("stack");
		marksToDetails(bundle, select_object);
		mainApp.stack_map = stack_map;
		intent.putExtra("stack", stack_map);
		intent.putExtra("bookItemInfo", bundle);
		intent.setClass(context, BookItemDetail.class);
		startActivity(intent);

	}

	/**
	 * 跳转调取书签
	 */
	private void marksToDetails(Bundle bundle, BasicBSONObject object) {
		bundle.putString("bookmarkPath", object.getString("bookmarkPath"));
		if (object.containsField("mp3Url"))
			bundle.putString("mp3Url", object.getString("mp3Url"));
		bundle.putInt("state", object.getInt("state"));
		bundle.putInt("limit", object.getInt("limit"));
		if (object.containsField("pos"))
			bundle.putInt("pos", object.getInt("pos"));
		// num is always 0. WebScrollY defaults to 0, and a missing name or desc becomes "null"
		// through the "" + prefix.
		bundle.putInt("num", 0);

		if (object.containsField("WebScrollY"))
			bundle.putInt("WebScrollY", object.getInt("WebScrollY"));
		else
			bundle.putInt("WebScrollY", 0);

		bundle.putString("name", "" + object.get("name"));
		bundle.putString("desc", "" + object.get("desc"));
		// Gives the next screen a fresh, empty entryList.
		mainApp.entryList = new ArrayList<BasicBSONObject>();
		if (object.get("content_url") != null) {
			bundle.putString("content_url", "" + object.get("content_url"));
		}
		bundle.putBoolean("query", false);
		if (object.getString("tree_id") != null) {
			bundle.putString("tree_id", object.getString("tree_id"));
		}
	}

	/**
	 * 保存删除后的书签列表
	 */
	public void deleteBookMarks() {
		// Action 21 writes the whole remaining stackLists as readpos, replacing the stored list
		// after a deletion.
		DictThread markThread = new DictThread(mainApp, handler);
		markThread.dictAction = 21;
		markThread.data.append("dict_id", dict_id);
		markThread.data.append("key_action", "readpos");
		markThread.data.append("readpos", this.stackLists);
		markThread.start();
	}

	/**
	 * Encodes the whole Marklist as readpos together with book_id and the notes-setting opt. It
	 * sends this on the calling thread and only logs the reply.
	 */
	private void SaveReadPath(BasicBSONList list) {
		BasicBSONObject sendob = new BasicBSONObject();
		sendob.append("readpos", list);
		sendob.append("book_id", mainApp.book_id);
		sendob.append("opt", mainApp.SET_NOTES_SETTING);
		byte bytemsg[] = BSON.encode(sendob);
		BasicBSONObject object3 = mainApp.sendMsg(bytemsg);
		Log.e("object", "" + object3);
	}

	@Override
	public void reSetMarksBack(ArrayList<BasicBSONObject> reading) {
		// The new list is stored before message 15 is posted, so the rebuild runs on the handler's
		// thread using this list.
		this.stackLists = reading;
		handler.sendEmptyMessage(15);
	}
}
