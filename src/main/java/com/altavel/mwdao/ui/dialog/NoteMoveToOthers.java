/*
 * Moves one item (dict_id, item_id) from the current book, mainApp.book_id, to another book the
 * user picks. notesChangeStorage fetches the book list on a background thread and posts it as
 * message 2. The handler then fills noseInfos, which the RadioButtonAdapter shares, leaves out the
 * current book and shows the dialog. Confirm sends the move request on another thread. Its result
 * returns as message 4, 6 or 3, and only 4 calls the onChangeStorageListener.
 */
package com.altavel.mwdao.ui.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.adapter.RadioButtonAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class NoteMoveToOthers {

	private RemwordApp mainApp = null;
	private ArrayList<HashMap<String, Object>> noseInfos = null;
	private RadioButtonAdapter adapter = null;
	private Activity context = null;
	/**
	 * Position of the chosen book in noseInfos; starts at 0 so the first book is preselected, and
	 * is kept between calls to notesChangeStorage.
	 */
	private int index = 0;
	private ButtonDialog buttonDialog;
	private ListView listView;
	private LinearLayout.LayoutParams params;
	private String dict_id = null;
	private String item_id = null;
	private onChangeStorageListener changeStorage = null;

	public NoteMoveToOthers(Activity context, String dict_id, String item_id,
			onChangeStorageListener changeStorage) {
		this.context = context;
		this.dict_id = dict_id;
		this.item_id = item_id;
		this.changeStorage = changeStorage;
		initWidget();
	}

	private void initWidget() {
		mainApp = (RemwordApp) context.getApplication();
		noseInfos = new ArrayList<HashMap<String, Object>>();
		adapter = new RadioButtonAdapter(context, noseInfos);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		listView = new ListView(context);
		listView.setLayoutParams(params);
		listView.setDividerHeight(1);
		listView.setCacheColorHint(context.getResources().getColor(
				R.color.transparent_background1));
		listView.setAdapter(adapter);
		buttonDialog = new ButtonDialog(context);
		buttonDialog.setView(listView);
		buttonDialog.setTitle("转移到笔记本");
		buttonDialog.setConfirm(context.getResources().getString(
				R.string.confirm), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The id is turned into a String by concatenation, so a null id becomes "null".
				addToOtherNotes("" + noseInfos.get(index).get("id"));
				buttonDialog.dismiss();
			}
		});
		buttonDialog.setCancel(context.getResources().getString(
				R.string.cancel), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonDialog.dismiss();
			}
		});

		listView.setDivider(mainApp.getDrawable(context,
				R.drawable.rf_dialoglistline));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (parent != null) {
					// Exactly one row gets isChecked 1, the tapped one; all the rest get 0.
					for (int i = 0; i < noseInfos.size(); i++) {
						if (position == i) {
							noseInfos.get(i).put("isChecked", 1);
							index = i;
						} else {
							noseInfos.get(i).put("isChecked", 0);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}

		});
	}

	/**
	 * 获取笔记本列表并显示选择框
	 */
	public void notesChangeStorage() {
		new Thread() {
			public void run() {
				BasicBSONObject basicBSONObject = new BasicBSONObject();
				basicBSONObject.append("opt", mainApp.GETBOOKLIST);
				// groupid 默认为all
				basicBSONObject.append("groupid", "all");
				// sendMsg blocks, so it runs on this worker thread; only the "books" field is
				// handed to the handler.
				byte[] send = BSON.encode(basicBSONObject);
				// 解析服务器返回的笔记本列表
				BasicBSONObject bookListJsonObject = mainApp.sendMsg(send);
				ArrayList<HashMap<String, Object>> books = (ArrayList<HashMap<String, Object>>) bookListJsonObject
						.get("books");
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = books;
				msg.sendToTarget();
			}
		}.start();

	}

	/**
	 * 字符串提示信息
	 * 
	 * @param str
	 *            要提示的信息
	 */
	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}

	/**
	 * new Handler() binds to the looper of the thread that creates this object, so these cases run
	 * there and may touch the views.
	 */
	Handler handler = new Handler() {
		// Overriding dispatchMessage instead of handleMessage routes every message through this
		// switch.
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				DisplayToast(context.getResources().getString(
						R.string.addnotes1));
				break;
			case 2:
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> books = (ArrayList<HashMap<String, Object>>) msg.obj;
				// Emptying the list in place keeps the same instance the adapter was given.
				noseInfos.removeAll(noseInfos);
				if (books != null) {
					for (HashMap<String, Object> map : books) {
						// The break is needed: removing from books inside its for-each loop would
						// make the next iteration throw ConcurrentModificationException.
						if (map.get("id").equals(mainApp.book_id)) {
							books.remove(map);
							break;
						}
					}
					noseInfos.addAll(books);
				}
				adapter.notifyDataSetChanged();
				// With no other book left, message 1 shows a toast and no dialog.
				if (noseInfos.size() < 1) {
					handler.sendEmptyMessage(1);
				} else {
					// More than 3 books fix the list height at 208 dp so it scrolls; 3 or fewer
					// keep the wrap-content params. The 208 dp params stay in use for later calls.
					if (noseInfos.size() > 3) {
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								mainApp.dip2px(context, 208));
						listView.setLayoutParams(params);
					}
					// Restores the radio state from index, since rows arrive from the server
					// without isChecked.
					for (int i = 0; i < noseInfos.size(); i++) {
						if (i == index) {
							noseInfos.get(i).put("isChecked", 1);
						} else {
							noseInfos.get(i).put("isChecked", 0);
						}
					}
					adapter.notifyDataSetChanged();
					buttonDialog.show();
				}
				break;
			case 3:
				DisplayToast(context.getResources().getString(
						R.string.changestoragenotes4));
				break;
			case 4:
				DisplayToast(context.getResources().getString(
						R.string.changestoragesuccess));
				changeStorage.changStorageSuccess();
				break;
			case 6:
				DisplayToast(context.getResources().getString(
						R.string.notesexist));
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 在后台线程中将词条转移到目标笔记本
	 */
	private void addToOtherNotes(final String des_bookid) {
		new Thread() {
			public void run() {
				addToOther(des_bookid);
			}
		}.start();
	}

	/**
	 * 
	 * @param des_bookid
	 *            所选择的目标笔记本ID
	 */
	private void addToOther(final String des_bookid) {
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		basicBSONObject.append("opt", 330);
		// src_bookid 源笔记本ID
		basicBSONObject.append("src_bookid", mainApp.book_id);
		// des_bookid 目标笔记本ID
		basicBSONObject.append("des_bookid", des_bookid);
		// dict_id 词典ID
		basicBSONObject.append("dict_id", dict_id);
		// itemid 词条ID
		basicBSONObject.append("item_id", item_id);
		basicBSONObject.append("force", 1);
		byte[] send = BSON.encode(basicBSONObject);
		// 解析服务器返回结果
		BasicBSONObject object = mainApp.sendMsg(send);
		mainApp.mainLog(5, "object", object.toString());
		// Maps the server's "ok" code: 1 sends message 4 (success and callback), -24 sends 6
		// (notesexist toast), anything else sends 3. For example, -5 gives message 3.
		int ok = object.getInt("ok");
		if (ok == 1) {
			handler.sendEmptyMessage(4);
		} else if (ok == -24) {
			handler.sendEmptyMessage(6);
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	/**
	 * Called from the handler's case 4 after a successful move.
	 */
	public interface onChangeStorageListener {
		public void changStorageSuccess();
	}
}
