/*
 * Downloads one audio file through SocketClient while a dialog shows progress. The constructor
 * builds the target path in mainApp.audioPath from the MD5 of the URL. If a non-empty file is
 * already there, it skips the download; otherwise it shows the dialog and starts DownLoadRun. The
 * thread sends one request, then reads replies until the other side reports the end or the user
 * presses the pause button, updating the views on the UI thread. Only a successful finish renames
 * the .temp file, sends message 1 to the caller's handler, closes the dialog and shows a toast.
 */
package com.altavel.mwdao.tools;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altavel.mwdao.R;
import com.altavel.mwdao.common.RemwordApp;
import com.altavel.mwdao.database.SocketClient;
import com.altavel.mwdao.ui.dialog.ButtonDialog;

import java.io.File;
import java.text.DecimalFormat;

import org.bson.BSON;
import org.bson.BasicBSONObject;

/**
 * 下载单词音频
 */
public class DownLoadAudio {
	String TAG = "DownLoadAudio";
	RemwordApp mainApp;
	Activity activity;
	String url;
	String filepath;
	TextView percentage;
	ProgressBar progressbar;
	TextView progressbarstatus;
	TextView textview;
	ButtonDialog downloadDialog;
	View view;
	TextView name;
	Handler handler;

	/**
	 * isdownload ends the loop on the final reply. iscancel is set from the UI thread, which is
	 * why it is volatile.
	 */
	boolean isdownload = true;
	volatile boolean iscancel = false;
	boolean issuccess = false;
	/**
	 * Progress state is written by the download thread and read by the runOnUiThread runnables.
	 */
	int totalsize = 0;
	int cursize = 0;
	int progerss = 0;

	/**
	 * 
	 * @param pactivity
	 *            Activity对象
	 * @param purl
	 *            音频下载地址
	 * @param purlname
	 *            显示名称
	 * @param phandler
	 *            完成回调Handler
	 */
	public DownLoadAudio(Activity pactivity, String purl, String purlname, Handler phandler) {
		handler = phandler;
		activity = pactivity;
		mainApp = (RemwordApp) activity.getApplication();
		url = purl;
		// mkdir creates only the last directory, so the parent of audioPath must already exist.
		File file = new File(mainApp.audioPath);
		if (!file.exists()) {
			file.mkdir();
		}
		// An empty or null URL does nothing: no dialog is shown and no thread is started.
		if (!TextUtils.isEmpty(url)) {
			filepath = mainApp.audioPath + "/" + mainApp.getMd5(url);

			File tempfile = new File(filepath);
			// A zero-length file is treated as a leftover and removed, so the word is downloaded
			// again.
			if (tempfile.isFile()) {
				if (tempfile.length() > 0) {
					mainApp.getToast("文件已存在").show();
					return;
				} else {
					tempfile.delete();
				}
			}

			// Data is written under the .temp name, so a partial download never carries the final
			// name that the existing-file check looks for.
			filepath += ".temp";

			view = activity.getLayoutInflater().inflate(R.layout.rf_download_progress, null);
			progressbar = (ProgressBar) view.findViewById(R.id.rf_dict_import_progressbar);
			progressbar.setMax(100);
			name = (TextView) view.findViewById(R.id.rf_import_local_offline_name);
			percentage = (TextView) view.findViewById(R.id.rf_import_progressbar_percentage);
			progressbarstatus = (TextView) view.findViewById(R.id.rf_import_progressbar_status);
			textview = (TextView) view.findViewById(R.id.rf_import_progressbar_text);

			name.setTextColor(activity.getResources().getColorStateList(mainApp.isLight?R.drawable.rf_listview_item_text_title_status:R.drawable.rf_listview_item_text_title_status_dark));
			if (TextUtils.isEmpty(purlname)) {
				name.setVisibility(View.GONE);
			} else {
				name.setVisibility(View.VISIBLE);
				name.setText(purlname);
			}

			downloadDialog = new ButtonDialog(activity);
			downloadDialog.setTitle("语音下载");
			// Back presses and outside taps are disabled, so the button is the only way to stop
			// the download.
			downloadDialog.setCancelable(false);
			downloadDialog.setConfirm("暂停下载",new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					iscancel = true;
					downloadDialog.dismiss();
				}
			});
			downloadDialog.setView(view);
			// The thread starts before the dialog is shown. Its UI updates go through
			// runOnUiThread.
			new DownLoadRun().start();
			downloadDialog.show();
		}
	}

	class DownLoadRun extends Thread {

		@Override
		public void run() {
			SocketClient socket = new SocketClient(mainApp);
			BasicBSONObject obejct = new BasicBSONObject();

			Uri uri = Uri.parse(url);
			// For this one host, the URL is replaced by mainApp.getLinkProtectUrl(url). Every
			// other host is sent unchanged.
			if (uri.getHost().equals("b10.kekenet.com")) {
				obejct.append("url", mainApp.getLinkProtectUrl(url));
			}else {
				obejct.append("url", url);
			}
			obejct.append("opt", mainApp.DOWNUPDATEFILE);
			// The request carries the .temp path as the write target, along with opt
			// DOWNUPDATEFILE.
			obejct.append("path", filepath);
			socket.sendMsg(BSON.encode(obejct));

			long millis = System.currentTimeMillis();
			long costtime = 0;
			long millis1 = millis;
			while (isdownload) {
				// Checked before each read. A cancel closes the socket and leaves issuccess false,
				// so the .temp file is not renamed.
				if (iscancel) {
					socket.closeSocket();
					break;
				}
				BasicBSONObject robject = socket.ReadMessage();
				// Replies with opt 414 carry current and total sizes. Replies with opt 413 end the
				// loop and carry a success flag.
				if (robject.getInt("opt") == 414) {
					cursize = robject.getInt("current");
					totalsize = robject.getInt("total");
					// A total of 0 or less skips the update, which also avoids a division by zero.
					if (totalsize > 0) {
						// Integer percent, for example 300 of 1200 gives 25. cursize*100 is computed
						// as a long so large files do not overflow.
						progerss = (int) ((long) cursize * 100 / totalsize);
						millis1 = System.currentTimeMillis();
						costtime = (millis1 - millis);
						// Views can only be touched on the UI thread. The runnable reads the
						// fields when it runs, so it may show values from a later reply.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Labels use two decimals. 300 of 1200 gives 25.00%, and 1572864
								// bytes shows as 1.50MB.
								percentage.setText(new DecimalFormat("0.00").format(((cursize * 100.00) / totalsize)) + "%");
								progressbar.setProgress(progerss);
								progressbarstatus.setText(new DecimalFormat("0.00").format(cursize / 1024.00 / 1024.00) + "MB");
								textview.setText(new DecimalFormat("0.00").format(totalsize / 1024.00 / 1024.00) + "MB");
							}
						});

						if (costtime > 1000) {
							millis = millis1;
						}
					}
				} else if (robject.getInt("opt") == 413) {
					isdownload = false;
					if (robject.getInt("success") == 1) {
						progerss = 100;
						issuccess = true;
					} else {
						issuccess = false;
					}
					socket.closeSocket();
				}

			}
			if (issuccess) {
				File f = new File(filepath);
				// The final name is the .temp path with that suffix removed, which is the name the
				// constructor checks.
				File f1 = new File(filepath.replaceAll(".temp", ""));
				f.renameTo(f1);
				// UI work is skipped once the activity is finishing.
				if (activity != null && !(activity.isFinishing())) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// what 1 tells the caller's handler that the file is in place.
							handler.sendEmptyMessage(1);
							downloadDialog.dismiss();
							mainApp.getToast("下载完成").show();
						}
					});

				}
			}

		}

	}

}
