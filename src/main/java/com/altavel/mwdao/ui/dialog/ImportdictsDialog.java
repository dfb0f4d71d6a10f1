/*
 * Shows a non-cancelable progress dialog while an offline dictionary (actionflag 2) or offline
 * resource package (actionflag 3) is imported through OfflineDownThreadPool, and afterwards offers
 * to delete the source file. importDictCheck checks free storage and the pool's queue, then passes
 * data and importDictHandler to the pool. Progress and results come back as messages on
 * importDictHandler: 11 carries a VoiceData, 43 a BSON item and -74 a BSON error. RefreshImportUI
 * draws these into the views that initDialog builds in the constructor. flagshow lets the progress
 * dialog pop up once, and stays false once the user cancels.
 */
package com.altavel.mwdao.ui.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.bean.VoiceData;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.tools.thread.DownOfflineThread;
import com.altavel.mwdao.tools.thread.OfflineDownThreadPool;

import java.io.File;

import org.bson.BasicBSONObject;

/**
 * 导入词典弹出框
 */
public class ImportdictsDialog {
	private Activity context = null;
	private RemwordApp mainApp = null;
	private VoiceData data = null;
	private ButtonDialog importDialog = null;
	private ButtonDialog deleteFileDialog = null;
	private Handler bookListHandler = null;

	private ProgressBar import_progressbar = null;
	private TextView import_progressbar_status = null;
	private TextView import_progressbar_text = null;
	private TextView import_local_dict_name = null;
	/**
	 * Selects wording and behaviour: 2 is a dictionary, 3 a resource package. Any other value gets
	 * no dialog title and the package wording in the "waiting" toasts.
	 */
	private int actionflag = 2;
	/**
	 * Stays true until message 11 first shows the dialog or the user cancels; while false, message
	 * 43 dismisses the dialog instead of showing it.
	 */
	private boolean flagshow = true;
	/**
	 * Chooses how the cancel button finds its thread: true reads the dialog data as the
	 * DownOfflineThread itself, false as a BSON object whose "id" is looked up in the pool.
	 */
	private boolean setdataflag = false;

	public ImportdictsDialog(Activity context, RemwordApp mainApp,
			VoiceData data, Handler bookListHandler, int actionflag) {
		this.context = context;
		this.mainApp = mainApp;
		this.data = data;
		this.bookListHandler = bookListHandler;
		this.actionflag = actionflag;
		initDialog();
	}

	/**
	 * 检查双导入数据的文件,检查空间是否足够导入,然后再判断是否已经在导入队列中
	 */
	public void importDictCheck() {

		File file = new File(data.path);
		// Set before the checks, so it stays 1 even when the storage check fails or the file is
		// already queued.
		data.importVoice = 1;
		long datasize = file.length();
		// The size is in megabytes rounded up: a 5,767,168-byte file gives 6, and any non-empty
		// file under 1 MB gives 1.
		double limit = Math.ceil(datasize / (1024.0 * 1024));
		// Space is checked in whole megabytes; when it is short, ShiftFile is called and nothing
		// is queued.
		if (!mainApp.IsSDAvailale((int) limit)) {
			mainApp.ShiftFile(context, true);
		} else {
			// state ends as 0 when no queued thread has a path, 1 when some thread has a path but
			// none matches this file, and 2 on a match. For example, a pool holding one import of
			// another file gives 1 and the "不支持多本导入" toast, and nothing is added.
			if (OfflineDownThreadPool.threads.size() > 0) {
				int state = 0;
				for (DownOfflineThread thread : OfflineDownThreadPool.threads) {
					if (thread.data.path != null) {
						state = 1;
						if (data.path.equals(thread.data.path)) {
							state = 2;
							// Step 2 means that thread is already importing; any other step means
							// it is still waiting in the queue.
							if (thread.data.step == 2) {
								if (actionflag == 2) {
									DisplayToast("正在导入该离线词典");
								} else if (actionflag == 3) {
									DisplayToast("正在导入该离线资源包");
								}
							} else {
								if (actionflag == 2) {
									DisplayToast("该离线词典已添加，正等待导入...");
								} else {
									DisplayToast("该离线资源包已添加，正等待导入...");
								}
							}
							break;
						}
					}
				}
				if (state == 0) {
					if (actionflag == 2) {
						DisplayToast("该离线词典已添加，正等待导入...");
					} else if (actionflag == 3) {
						DisplayToast("该离线资源包已添加，正等待导入...");
					}
					OfflineDownThreadPool.downdata(data, importDictHandler,
							mainApp, 3);
				} else if (state == 1) {
					DisplayToast("不支持多本导入");
				}
			} else {
				// An empty pool queues the file at once, with no toast.
				OfflineDownThreadPool.downdata(data, importDictHandler,
						mainApp, 3);
			}
		}

	}

	public Handler importDictHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// 删除失败
				DisplayToast("离线包删除失败");
				break;
			// Posted by RefreshImportUI after it stores the finished VoiceData in
			// deleteFileDialog. The book list is refreshed here whatever actionflag is.
			case 1: {
				// 导入成功,询问是否删除离线包并刷新ui
				VoiceData data = (VoiceData) deleteFileDialog.getData();
				deleteFileDialog.show();
				bookListHandler.sendEmptyMessage(0);
				mainApp.Isdictchecked = false;
				break;
			}
			// Progress update; only the first one shows the dialog, and only while the activity is
			// alive.
			case 11:
				VoiceData dictUI = (VoiceData) msg.obj;
				RefreshImportUI(dictUI);
				if (flagshow) {
					flagshow = false;
					if (context != null && !context.isFinishing()
							&& !importDialog.isShowing()) {
						importDialog.show();
					}
				}
				break;
			// Error report. When arg2 is -13, a string resource replaces the server's error text.
			// The book list is refreshed only for dictionaries.
			case -74:
				BasicBSONObject obj = (BasicBSONObject) msg.obj;
				if (importDialog != null) {
					importDialog.dismiss();
				}
				if (obj.get("error") != null) {
					if (msg.arg2 == -13) {
						DisplayToast(mainApp.getString(R.string.noofflinedicts));
					} else {
						DisplayToast(obj.getString("error"));
					}
				}
				if (actionflag == 2) {
					bookListHandler.sendEmptyMessage(0);
				}
				break;
			// Stores the BSON item as dialog data for the cancel button's id lookup, then redraws
			// the progress views from a fresh VoiceData.
			case 43:
				if (msg.obj != null) {

					BasicBSONObject dictobj = (BasicBSONObject) msg.obj;
					// 修改弹出框数据
					import_local_dict_name.setText(dictobj.getString("name"));
					importDialog.setData(dictobj);
					if (flagshow && context != null && !context.isFinishing()) {

						importDialog.show();
					} else {
						importDialog.dismiss();
					}
					VoiceData data = new VoiceData();
					RefreshImportUI(data);
				}
				break;
			}
		}

	};

	/**
	 * Step 2 draws real progress; any other step resets the bar to "waiting". succes 1 (done) or 0
	 * (failed) ends the import; only success goes on to the delete prompt.
	 */
	private void RefreshImportUI(VoiceData data) {

		if (data.step == 2) {
			import_progressbar.setMax(data.total);
			import_progressbar.setProgress(data.current);
			import_progressbar_status.setText(data.text_status);
			import_progressbar_text.setText(data.down_progress_text);

		} else {
			import_progressbar.setMax(0);
			import_progressbar.setProgress(0);
			import_progressbar_status.setText("等待导入...");
			import_progressbar_text.setText("");
		}
		if (data.succes == 1 || data.succes == 0) {
			// 导入成功。或失败时,去除弹出框,刷新ui

			if (data.succes == 1) {
				deleteFileDialog.setData(data);
				importDictHandler.sendEmptyMessage(1);
			}
			if (actionflag == 2) {
				bookListHandler.sendEmptyMessage(0);
			}
			importDialog.dismiss();
		}
	}

	/** 初始化弹出框 **/
	private void initDialog() {
		View importView = context.getLayoutInflater().inflate(
				R.layout.rf_download_progress, null);
		import_progressbar = (ProgressBar) importView
				.findViewById(R.id.rf_dict_import_progressbar);
		import_local_dict_name = (TextView) importView
				.findViewById(R.id.rf_import_local_offline_name);
		import_progressbar_status = (TextView) importView
				.findViewById(R.id.rf_import_progressbar_status);
		import_progressbar_text = (TextView) importView
				.findViewById(R.id.rf_import_progressbar_text);
		// The title colour list follows the app's light or dark theme.
		import_local_dict_name
				.setTextColor(context.getResources().getColorStateList(
						mainApp.isLight ? R.drawable.rf_listview_item_text_title_status
								: R.drawable.rf_listview_item_text_title_status_dark));

		importDialog = new ButtonDialog(context);
		if (actionflag == 2) {
			importDialog.setTitle("词典导入");
		} else if (actionflag == 3) {
			importDialog.setTitle("词典离线资源包导入");
		}
		importDialog.setCancelable(false);
		// The dialog's only button is the confirm slot, labelled "cancel import".
		importDialog.setConfirm("取消导入", click);
		importDialog.setView(importView);
		deleteFileDialog = new ButtonDialog(context);
		deleteFileDialog.setTitle("系统提示");
		deleteFileDialog
				.setContent("数据已经成功导入，原始离线包已经不需要了。请问是否需要删除？");
		// Both buttons share one listener, which tells them apart by view id.
		deleteFileDialog.setCancel("否", onClickListener);
		deleteFileDialog.setConfirm("是", onClickListener);
	}

	/** 取消导入按钮点击事件 **/
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A thread not yet importing (step not 2) only has its flag cleared; a running one is
			// interrupted with breakDownLoad. Both are then removed from the pool.
			if (setdataflag) {
				DownOfflineThread thread = (DownOfflineThread) importDialog
						.getData();
				if (thread != null) {
					if (thread.data.step != 2) {
						thread.flag = false;
					} else {
						thread.breakDownLoad();
					}
					thread.Remove();
				}
			} else {
				BasicBSONObject temp = (BasicBSONObject) importDialog.getData();
				DownOfflineThread thread = traversingThread(temp
						.getString("id"));
				if (thread != null) {
					if (thread.data.step != 2) {
						thread.flag = false;
					} else {
						thread.breakDownLoad();
					}
					thread.Remove();
				}
			}
			// Clearing flagshow keeps later progress messages from showing the dialog again.
			flagshow = false;
			importDialog.dismiss();
		}
	};

	/** 完成数据导入是否删除离线包（确定或取消）事件 **/
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == deleteFileDialog.confirm.getId()) {
				new Thread() {

					public void run() {
						File file = null;
						try {
							// The file is deleted off the UI thread; a SecurityException or a
							// false result from delete reports back through message 0.
							file = new File(data.path);
							if (!file.delete()) {
								importDictHandler.sendEmptyMessage(0);
							}
						} catch (SecurityException se) {
							importDictHandler.sendEmptyMessage(0);
						}
					}
				}.start();

			}
			// Both "是" and "否" close the prompt; only "是" deletes the file.
			deleteFileDialog.dismiss();
		}
	};

	/** 遍历离线包点击项是否存在于下载队列中 **/
	private DownOfflineThread traversingThread(String id) {
		DownOfflineThread dict_thread = null;
		for (DownOfflineThread thread : OfflineDownThreadPool.threads) {
			if (id.equals(thread.data.voiceid)) {
				dict_thread = thread;
				break;
			}
		}
		return dict_thread;

	}

	/**
	 * String提示信息
	 * 
	 * @param str
	 */
	private void DisplayToast(String str) {
		mainApp.getToast(str).show();
	}
}
