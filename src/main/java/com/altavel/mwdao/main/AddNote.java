/*
 * Adds a dictionary entry, or a custom note when isNotes is set, to a notebook through the app's
 * BSON message channel. AddNote(...) stores the entry fields and looks for a default book. If
 * there is one, the entry goes straight there. If not, it fetches the book list and shows a
 * single-choice dialog, or shows a login tip when the reply is -100. add() hides the chooser
 * through the handler and runs addToBook on a new thread. addToBook sends the request, posts the
 * result to the handler as a toast message and then calls the listener's Over. noseInfos and index
 * are shared by the list click handler, the listing code and the confirm button.
 */
package com.altavel.mwdao.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.HTML5WebView;
import com.altavel.mwdao.tools.adapter.RadioButtonAdapter;
import com.altavel.mwdao.ui.dialog.ButtonDialog;
import com.altavel.mwdao.ui.dialog.ProgressBarDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.bson.BSON;
import org.bson.BasicBSONObject;

public class AddNote {

	private String dict_id;
	private String name;
	private String desc;
	private int voice;
	private int online;
	private String bookid;
	private RemwordApp mainApp;
	private HTML5WebView webView;
	private Activity context;
	/**
	 * When true, addToBook sends a custom note whose title is name and whose content is name +
	 * "<br/>" + desc, instead of the dictionary-entry request; set it before any add.
	 */
	public boolean isNotes=false;

	private int index = 0;
	/**
	 * Book rows from the GETBOOKLIST reply; each map is read for "id" and given an "isChecked" 1
	 * or 0 flag. The adapter holds this same list, so it is cleared and refilled, never replaced.
	 */
	private ArrayList<HashMap<String, Object>> noseInfos;
	private LinearLayout.LayoutParams params;
	private ProgressBarDialog barDialog;
	private ButtonDialog buttonDialog;
	private ListView listView;
	private RadioButtonAdapter adapter;

	private onAddListener addListener;
	/**
	 * Only its emptiness matters: a non-empty value makes getDefaultBook try the per-dictionary
	 * default before the system one.
	 */
	private String dId;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds AddNote, so the toasts
	 * and the dismiss posted from the worker thread run there. Message 1 means no books, 2 means
	 * reply -3, 3 means another failure, 4 means success, and 5 hides the chooser.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 1:
				DisplayToast(context.getResources().getString(R.string.addnotes1));
				break;
			case 2:
				DisplayToast(context.getResources().getString(R.string.addnotes2));
				break;
			case 3:
				DisplayToast(context.getResources().getString(R.string.addnotes4));
				break;
			case 4:
				DisplayToast(context.getResources().getString(R.string.addentrysuccess));
				break;
			case 5:
				if (buttonDialog.isShowing()) {
					buttonDialog.dismiss();
				}
				break;
			}
		}
	};

	/**
	 * dialog close or cancel button listener
	 * 
	 * 
	 */
	public interface onAddListener {
		/**
		 * dialog close button click listener
		 */
		public void Back();

		/**
		 * dialog cancel button click listener
		 */
		public void Cancel();

		/**
		 * dialog ok button click listener
		 */
		public void Confirm();

		/**
		 * Called from addToBook on the worker thread once a request completes, whatever its
		 * result; with a webView set, only when its isGoBack is false.
		 */
		public void Over();
	}

	/**
	 * set the dialog close or cancel button listener
	 * 
	 * @param addOverListener
	 */
	public void setOnAddOverListener(onAddListener addOverListener) {
		addListener = addOverListener;
	}

	/**
	 * Builds the list and chooser dialog once; they are reused by every AddNote call on this
	 * instance. A back press reports Back before the default handling closes the dialog.
	 */
	public AddNote(Activity activity) {
		context = activity;
		mainApp = (RemwordApp) activity.getApplication();
		noseInfos = new ArrayList<HashMap<String, Object>>();
		adapter = new RadioButtonAdapter(context, noseInfos);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listView = new ListView(activity);
		listView.setLayoutParams(params);
		listView.setDividerHeight(1);

		listView.setCacheColorHint(context.getResources().getColor(R.color.transparent_background1));

		listView.setAdapter(adapter);

		buttonDialog = new ButtonDialog(activity) {
			@Override
			public void onBackPressed() {
				if (addListener != null) {
					addListener.Back();
				}
				super.onBackPressed();
			}
		};
		buttonDialog.setView(listView);
		buttonDialog.setTitle(activity.getResources().getString(R.string.addnotes5));
		buttonDialog.setConfirm(context.getString(R.string.confirm), new View.OnClickListener() {
			public void onClick(View v) {
				// index is the row last ticked; it starts at 0, and a later listing keeps the
				// earlier choice if that row still exists, else goes back to row 0.
				add(noseInfos.get(index).get("id") + "");
				if (addListener != null) {
					addListener.Confirm();
				}
			}
		});
		buttonDialog.setCancel(context.getString(R.string.cancel), new View.OnClickListener() {
			public void onClick(View v) {
				buttonDialog.dismiss();
				if (addListener != null) {
					addListener.Cancel();
				}
			}
		});
		listView.setDivider(mainApp.getDrawable(context, R.drawable.rf_dialoglistline));
		// Ticks exactly one row and records it in index, which the confirm button reads.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent != null) {
					for (int i = 0; i < noseInfos.size(); i++) {
						if (position == i) {
							noseInfos.get(i).put("isChecked", 1);
							index = i;
						} else
							noseInfos.get(i).put("isChecked", 0);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});

		barDialog = new ProgressBarDialog(activity);
		barDialog.setMessage(mainApp.getString(R.string.waitforDownload));
		barDialog.setCancelable(false);

	}

	public AddNote(Activity activity, HTML5WebView webView) {
		this(activity);
		this.webView = webView;
	}

	/**
	 * The web view's name, when non-empty, overrides the book name, and did switches on the
	 * per-dictionary default lookup.
	 */
	public AddNote(Activity activity, HTML5WebView webView, String did) {
		this(activity);
		this.webView = webView;
		this.dId = did;
	}

	/**
	 * Example: if webView.getName() returns "abc", name becomes "abc" and desc becomes "" whatever
	 * was passed. The fields set here are read later by addToBook, so they must be set before add
	 * runs.
	 */
	public void AddNote(String dictid, String bookname, String desc, int online, int voice) {
		mainApp.mainLog(5, "AddNote", "开始");
		dict_id = dictid;
		String temp = webView == null ? null : webView.getName();
		if (temp == null || "".equals(temp)) {
			name = bookname;
			this.desc = desc;
		} else {
			name = temp;
			this.desc = "";
		}
		this.online = online;
		this.voice = voice;
		// An empty id means no default is configured, so the user picks a book from the list.
		bookid = getDefaultBook();
		if (!TextUtils.isEmpty(bookid))
			add(bookid);
		else {
			BasicBSONObject basicBSONObject = new BasicBSONObject();
			basicBSONObject.append("opt", mainApp.GETBOOKLIST);
			basicBSONObject.append("groupid", "all");
			basicBSONObject = mainApp.sendMsg(BSON.encode(basicBSONObject));
			// A reply of -100 is taken as not logged in; the login tip replaces the chooser.
			if (basicBSONObject.getInt("ok") == -100) {
				Login();
			} else {
				noseInfos.clear();
				ArrayList<HashMap<String, Object>> arrayList = (ArrayList<HashMap<String, Object>>) basicBSONObject.get("books");
				// A reply without "books" leaves the list empty, so the no-books branch runs.
				if (arrayList != null)
					noseInfos.addAll(arrayList);
				adapter.notifyDataSetChanged();
				// No books means only a toast and a cancel; the dialog is not shown.
				if (noseInfos.size() < 1) {
					handler.sendEmptyMessage(1);
					if (addListener != null)
						addListener.Cancel();
				} else {
					// Example: five books cap the list at 208 dp, converted by dip2px, so the
					// dialog does not grow without bound; three or fewer keep wrap_content.
					if (noseInfos.size() > 3) {
						params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mainApp.dip2px(context, 208));
						listView.setLayoutParams(params);
					}
					if (index >= noseInfos.size()) {
						index = 0;
					}
					for (int i = 0; i < noseInfos.size(); i++) {
						if (i == index) {
							noseInfos.get(i).put("isChecked", 1);
						} else
							noseInfos.get(i).put("isChecked", 0);
					}
					adapter.notifyDataSetChanged();
					buttonDialog.show();
				}
			}

		}
		mainApp.mainLog(5, "AddNote", "结束");
	}

	/**
	 * add a note to notebook
	 * 
	 * @param dictid
	 *            the dictionary id
	 * @param bookname
	 *            bookname
	 * @param desc
	 *            the desc of the note
	 */
	public void AddNote(String dictid, String bookname, String desc) {
		AddNote(dictid, bookname, desc, 0, 0);
	}

	/**
	 * 
	 * @param info
	 *            the string of toast
	 */
	private void DisplayToast(String info) {
		mainApp.getToast(info).show();
	}

	/**
	 * 
	 * @return String:the default book id
	 */
	public String getDefaultNoteId() {
		String book_id = "";
		BasicBSONObject basicBSONObject = mainApp.GetSystemSetting();
		if (basicBSONObject != null && basicBSONObject.getString("default_book") != null
				&& !"".equals(basicBSONObject.getString("default_book")))
			book_id = basicBSONObject.getString("default_book");
		return book_id;
	}

	public String getDefaultBook() {
		String id;
		if (TextUtils.isEmpty(dId)) {
			id = getDefaultNoteId();
		} else {
			id = getDefaultDictBook();
			if (TextUtils.isEmpty(id)) {
				id = getDefaultNoteId();
			}
		}
		return id;
	}

	/**
	 * Queries with the current dict_id, so AddNote must set it first. Any reply whose ok is not 1
	 * yields "".
	 */
	public String getDefaultDictBook() {
		String id = "";
		BasicBSONObject basicBSONObject = mainApp.getBNData(411, new String[] { "dict_id" }, new String[] { dict_id }, null,
				null);
		if (basicBSONObject.getInt("ok") == 1) {
			id = basicBSONObject.getString("default_bookid");
		}
		return id;
	}

	/**
	 * add the note to the notebook which have the book_id
	 * 
	 * @param book_id
	 *            the id of the target notebook
	 */
	public void add(final String book_id) {
		handler.sendEmptyMessage(5);
		new Thread() {
			public void run() {
				addToBook(book_id);
			}
		}.start();
	}

	/**
	 * Blocking; reached from add on a worker thread, building its request from the fields AddNote
	 * stored.
	 */
	public void addToBook(String book_id) {
		mainApp.mainLog(5, "a", "开始");
		BasicBSONObject basicBSONObject = new BasicBSONObject();
		if(isNotes){
			basicBSONObject.append("opt", mainApp.ADDCUSTOMZINE);
			basicBSONObject.append("book_id", book_id);
			basicBSONObject.append("title", name);
			basicBSONObject.append("content", name+"<br/>"+desc);
			mainApp.mainLog(5,"=====>>>","自定义笔记");
		}else{
			basicBSONObject.append("opt", mainApp.PACKET_TYPE_DICT_ITEM_ADD_TO_BOOK);
			basicBSONObject.append("dict_id", dict_id);
			basicBSONObject.append("name", name);
			basicBSONObject.append("book_id", book_id);
			basicBSONObject.append("desc", desc);
			basicBSONObject.append("online", online);
			basicBSONObject.append("voice", voice);
		}
		basicBSONObject = mainApp.sendMsg(BSON.encode(basicBSONObject));
		
		mainApp.mainLog(5, "object", basicBSONObject.toString());
		// Example: ok -3 posts message 2, positive values clear mainApp.TaskObject and post 4, and
		// other values up to 0 post 3.
		int ok = Integer.parseInt(basicBSONObject.get("ok") + "");
		if (ok <= 0) {
			if (ok == -3) {
				handler.sendEmptyMessage(2);
			} else if(ok == -10){
				handler.sendEmptyMessage(6);
			}else {
				handler.sendEmptyMessage(3);
			}
		} else {
			mainApp.TaskObject = null;
			handler.sendEmptyMessage(4);
		}

		if (context != null && context.isFinishing()) {
			context.runOnUiThread(new Runnable() {
				public void run() {
					if (barDialog.isShowing())
						barDialog.dismiss();
				}
			});
		}

		if (webView != null) {
			// Example: with a web view whose isGoBack is true, Over is not called, so a listener
			// such as AddNotePlugin stays open.
			if (webView.isGoBack == false && addListener != null)
				addListener.Over();
		} else {
			if (addListener != null)
				addListener.Over();
		}
		mainApp.mainLog(5, "a", "结束");
	}

	/**
	 * login tip dialog
	 */
	public void Login() {
		// A separate tip dialog, not the book chooser; the local name shadows the field, so
		// confirm closes this tip.
		ButtonDialog buttonDialog = new ButtonDialog(context);
		buttonDialog.setTitle(context.getString(R.string.dialogtitle));
		buttonDialog.setContent(context.getString(R.string.logtip));
		buttonDialog.setConfirm(context.getString(R.string.confirm), new View.OnClickListener() {
			public void onClick(View v) {
				buttonDialog.dismiss();
			}
		});
		// However the tip closes, the add ends as cancelled.
		buttonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (addListener != null)
					addListener.Cancel();
			}
		});
		buttonDialog.show();
	}
}
